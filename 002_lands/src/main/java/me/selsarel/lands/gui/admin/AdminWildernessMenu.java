/*
 * Opens per-world wilderness flag editors: two buttons build filtered lists of land-module role
 * flags, for action and for management, and the third opens the land-flag editor. Each list is
 * read from the flag registry when its button is clicked, not when the menu is built. Flags with
 * the SYSTEM target are never offered, and only flags marked for wilderness display appear.
 */
package me.selsarel.lands.gui.admin;

import java.util.List;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.enums.FlagModule;
import me.selsarel.lands.api.flags.enums.FlagTarget;
import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.admin.gui.AdminWildernessLandFlagsMenu;
import me.selsarel.lands.admin.gui.AdminWildernessRoleFlagsMenu;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.settings.LandsConfig;

import org.jetbrains.annotations.NotNull;

public class AdminWildernessMenu extends FlagMenu {

    /**
     * The world whose wilderness flags are edited; the same instance is handed to each sub-menu.
     */
    private final LandWorldImpl land;

    public AdminWildernessMenu(@NotNull AreaFilter menu, @NotNull AreaFilter back, @NotNull LandWorldImpl land) {
        super("admin_wilderness", menu, back);
        this.land = land;

        initialize();
    }

    @Override
    protected void addButtons() {
        GuiItemHelper.addItem(this, "action", (event) -> {
            // Filter order: SYSTEM-target flags are dropped first. The flag named fly, matched
            // case-insensitively, is kept only if land.fly.enabled is true and it is marked for
            // wilderness display. Any other flag needs only the wilderness display mark. For
            // example, fly with wilderness display on but land.fly.enabled false is left out.
            List<RoleFlag> flags = Lands.getPlugin().getFlagRegistry().getRoleFlags(RoleFlagCategory.ACTION, FlagModule.LAND).stream().filter(flag -> {
                if (flag.getTarget() == FlagTarget.SYSTEM) return false;
                if (flag.getName().equalsIgnoreCase("fly"))
                    return LandsConfig.getInstance().getBoolean("land.fly.enabled") && flag.isDisplayInWilderness();
                return flag.isDisplayInWilderness();
            }).collect(Collectors.toList());

            new AdminWildernessRoleFlagsMenu(this.viewer, this.target, land, flags).open();
            return false;
        });

        GuiItemHelper.addItem(this, "management", (event) -> {
            // Same filter as the action list, minus the fly-specific config check.
            List<RoleFlag> flags = Lands.getPlugin().getFlagRegistry().getRoleFlags(RoleFlagCategory.MANAGEMENT, FlagModule.LAND).stream().filter(flag -> flag.isDisplayInWilderness() && flag.getTarget() != FlagTarget.SYSTEM).collect(Collectors.toList());
            new AdminWildernessRoleFlagsMenu(this.viewer, this.target, land, flags).open();
            return false;
        });

        GuiItemHelper.addItem(this, "landflags", (event) -> {
            new AdminWildernessLandFlagsMenu(this.viewer, this.target, land).open();
            return false;
        });
    }


}
