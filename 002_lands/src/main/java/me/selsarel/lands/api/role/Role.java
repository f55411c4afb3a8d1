package me.selsarel.lands.api.role;

import me.selsarel.lands.api.applicationframework.util.ULID;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.framework.events.ExpressionEntity;
import me.selsarel.lands.api.memberholder.CMDTarget;
import me.selsarel.lands.api.role.enums.RoleType;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A role of an area: a name, a rank among the area's roles, and the flags its players have.
 */
public interface Role extends ExpressionEntity, CMDTarget {

    ULID getULID();

    RoleType getType();

    String getName();

    void setName(@NotNull String name);

    String getColorName();

    ItemStack getIcon();

    void setIcon(@NotNull ItemStack icon);

    /**
     * The rank among the area's roles; higher ranks may edit lower ones.
     */
    int getPriority();

    /**
     * Swaps ranks with the other role.
     */
    void swapPriority(@NotNull Role from);

    /**
     * The role ranked next above, or null; visitor or owner roles can be passed over.
     */
    @Nullable Role getHigherPriorityRole(boolean filterVisitor, boolean filterOwner);

    @Nullable Role getLowerPriorityRole(boolean filterVisitor, boolean filterOwner);

    boolean hasFlag(@NotNull RoleFlag flag);

    /**
     * Sets the flag if it was not set and the other way round; returns the new state.
     */
    boolean toggleFlag(@NotNull RoleFlag flag);

    boolean isDeleteable();

    boolean isVisitorRole();
}
