/*
 * Menu that lists the flags of one role flag category for a land role. Building the title, loading
 * the list, counting entries and drawing each entry are all handed to a FlagMenuHelper. That
 * helper is built from the role, the chosen flag list, the nation-access switch and the category.
 * The menu adds no fixed buttons, so its slots hold only the helper's flag entries.
 */
package me.selsarel.lands.gui.flags;

import java.util.List;

import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.core.gui.data.ref.role.RoleRef;
import me.selsarel.lands.core.gui.data.view.role.RoleMenuData;
import me.selsarel.lands.core.gui.item.menu.button.ContainerRef;
import me.selsarel.lands.core.gui.menu.base.GuiMenu;
import me.selsarel.lands.core.player.PlayerFilter;
import me.selsarel.lands.data.model.role.LandRoleType;

import org.jetbrains.annotations.NotNull;

public class FlagSettingsMenu extends GuiMenu {
    private final FlagMenuHelper<GuiMenu, RoleRef, RoleMenuData, ContainerRef> holder;

    public FlagSettingsMenu(PlayerFilter viewer, PlayerFilter target, LandRoleType role, RoleFlagCategory category,
                            List<RoleFlag> selection, boolean nationAccess) {
        super("role_settings", viewer, target);

        // The overrides below all dereference holder, so it is assigned before init() runs.
        this.holder = new FlagMenuHelper<>(this, role, selection, nationAccess, category);
        init();
    }

    @Override
    @NotNull
    public String getTitle() {
        return holder.getTitle();
    }

    /**
     * Left empty on purpose: every slot used by this menu comes from the paged flag objects.
     */
    @Override
    protected void addButtons() {

    }

    @Override
    protected void loadObjects() {
        holder.load();
    }

    @Override
    protected int getObjectCount() {
        return holder.size();
    }

    @Override
    protected void addObject(int slot, int index) {
        holder.addObject(slot, index);
    }
}
