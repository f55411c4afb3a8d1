package me.selsarel.lands.api.flags.type;

import java.util.function.Predicate;

import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.flags.type.parent.Flag;
import me.selsarel.lands.api.land.Area;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.role.Role;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A flag of a role: what the role's players may do in a land.
 */
public interface RoleFlag extends Flag<RoleFlag> {

    @NotNull RoleFlagCategory getCategory();

    /**
     * The permission that lets a player do it in any land.
     */
    @NotNull String getBypassPermission();

    /**
     * The permission that lets a player do it in the wilderness.
     */
    @NotNull String getBypassPermissionWilderness();

    /**
     * Decides for which roles (null for the wilderness) the flag is set when it is new.
     */
    @NotNull Predicate<Role> getUpdatePredicate();

    /**
     * Whether a nation may switch the flag for its lands.
     */
    boolean isToggleableByNation();

    @NotNull RoleFlag setToggleableByNation(boolean toggleableByNation);

    /**
     * Tells the player they may not do it here.
     */
    void sendDenied(@NotNull LandPlayer player, @Nullable Area area);

    /**
     * Tells the player they may not do it in this land while it is at war.
     */
    void sendDeniedInWar(@NotNull LandPlayer player, @NotNull Land land);
}
