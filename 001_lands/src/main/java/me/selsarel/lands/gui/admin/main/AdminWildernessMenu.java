/*
 * Admin menu for one world's wilderness settings, built from the "admin_wilderness" key. Two
 * buttons take the land-module role flags of the action or management category from the plugin's
 * flag registry, filter them and open a role flag menu for the held world. A third button opens
 * the land flags menu for the same world. The flag lists are rebuilt on each click, so registry or
 * config changes show on the next click.
 */
package me.selsarel.lands.gui.admin.main;

import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.enums.FlagModule;
import me.selsarel.lands.api.flags.enums.FlagTarget;
import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.framework.gui.button.config.util.ButtonFactory;
import me.selsarel.lands.framework.gui.menu.base.ConfigMenu;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.gui.admin.WildernessLandFlagsMenu;
import me.selsarel.lands.gui.admin.WildernessRoleFlagsMenu;

public class AdminWildernessMenu extends ConfigMenu {

    /**
     * Claim data of the world whose wilderness is edited; it is passed unchanged to every submenu.
     */
    private final ClaimedWorld world;

    public AdminWildernessMenu(PlayerContext playerContext, PlayerContext saveData, ClaimedWorld world) {
        super("admin_wilderness", playerContext, saveData);

        this.world = world;
        initialize();
    }

    @Override
    protected void addButtons() {
        ButtonFactory.addButton(this, "action", event -> {
            new WildernessRoleFlagsMenu(
                    playerContext,
                    saveData,
                    world,
                    Lands.getPlugin().getFlagRegistry().getRoleFlags(RoleFlagCategory.ACTION, FlagModule.LAND)
                            .stream().filter(flag -> {
                                // Flags with a SYSTEM target never appear. A flag named "fly" in
                                // any letter case also needs "land.fly.enabled" set in the config,
                                // so when that setting is false a FLY flag marked for wilderness
                                // display is still left out.
                                if (flag.getTarget() == FlagTarget.SYSTEM) return false;

                                if (flag.getName().equalsIgnoreCase("fly")) {
                                    return LandsConfig.getInstance().getBoolean("land.fly.enabled") && flag.isDisplayInWilderness();
                                } else {
                                    return flag.isDisplayInWilderness();
                                }
                            }).collect(Collectors.toList())
            ).open();

            return false;
        });

        ButtonFactory.addButton(this, "management", event -> {
            new WildernessRoleFlagsMenu(
                    playerContext,
                    saveData,
                    world,
                    Lands.getPlugin().getFlagRegistry().getRoleFlags(RoleFlagCategory.MANAGEMENT, FlagModule.LAND)
                            .stream().filter(flag -> flag.isDisplayInWilderness() && flag.getTarget() != FlagTarget.SYSTEM)
                            .collect(Collectors.toList())
            ).open();

            return false;
        });

        ButtonFactory.addButton(this, "landflags", event -> {
            new WildernessLandFlagsMenu(playerContext, saveData, world).open();
            return false;
        });
    }
}
