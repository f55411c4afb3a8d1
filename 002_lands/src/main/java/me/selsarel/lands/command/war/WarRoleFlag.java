/*
 * Abstract base for nation commands that act under one role flag. Its constructor registers one
 * caller-supplied argument followed by an area argument. getTargetArea reads that area from
 * args[1]; when no area is given, it falls back to the land's default area. The target is returned
 * only if the player's edit land exists, the named area exists and the role flag check on the
 * target passes, and null is returned otherwise. Two static helpers handle self-targeting checks
 * and list area names.
 */
package me.selsarel.lands.command.war;

import java.util.UUID;

import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.framework.command.base.argument.CommandArgument;
import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.command.argument.InputArguments;
import me.selsarel.lands.land.cache.LandHolder;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.api.flags.type.RoleFlag;

public abstract class WarRoleFlag extends NationCommandBase {
    protected final RoleFlag roleFlag;

    public WarRoleFlag(String name, boolean playerOnly, RoleFlag roleFlag, CommandArgument argument) {
        // Delegates with areaRequired false, so the area argument is optional.
        this(name, playerOnly, roleFlag, false, argument);
    }

    public WarRoleFlag(String name, boolean playerOnly, RoleFlag roleFlag, boolean areaRequired, CommandArgument argument) {
        super(name, playerOnly);
        this.roleFlag = roleFlag;

        // Order matters: the supplied argument comes first and the area second, which is why
        // getTargetArea treats args[1] as the area name.
        addArguments(new ArgumentRegistry(argument), new ArgumentRegistry(InputArguments.AREA).setRequired(areaRequired));
    }

    /**
     * Returns false only when uuid is the player's own UID and the player lacks the flag's bypass
     * permission; every other case returns true.
     */
    public static boolean checkNotSelf(LandPlayerBase player, UUID uuid, RoleFlag roleFlag, boolean sendMessages) {
        if (player.getUID().equals(uuid)) {
            if (!player.checkPermission(roleFlag.getBypassPermission())) {
                if (sendMessages) {
                    player.sendMessage("general.player-self");
                }

                return false;
            }
        }

        return true;
    }

    public static String[] getAreaNames(ClaimedLand land) {
        // One name per area, in the order getAreas yields them.
        return land.getAreas().stream().map(AbstractArea::getName).toArray(String[]::new);
    }

    /**
     * Uses the roleFlag parameter rather than the field, so callers choose which flag is checked.
     */
    protected LandHolder getTargetArea(LandPlayerBase player, String[] args, RoleFlag roleFlag) {
        ClaimedLand land = player.getEditLandOrNull();

        if (land == null) {
            return null;
        }

        land.defaultArea();
        LandHolder target;

        // an optional second argument selects an area, otherwise the land itself is used
        if (args.length > 1) {
            target = land.getAreaByName(args[1]);

            // An unknown area name gets a message with the name and the land's colour name, and
            // then stops.
            if (target == null) {
                player.sendMessage("area.not-exist", new String[]{"{area}", "{land}"}, new String[]{args[1], land.getColorName()});
                return null;
            }
        } else {
            target = land.defaultArea();
        }

        // If the role flag check on the chosen land or area fails, null is returned here and no
        // target is used.
        if (!target.hasRoleFlag2(player, roleFlag, true)) {
            return null;
        }

        return target;
    }
}
