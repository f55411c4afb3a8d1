/*
 * Base for nation subcommands, giving each one the plugin's data manager and two static checks
 * that decide which land a player may act on. resolveLand turns an optional land name into a land,
 * sends failure messages only when asked, and returns null on any failure.
 */
package me.selsarel.lands.command.base;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.framework.command.base.ArgumentContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class NationCommandBase extends ArgumentContext {

    /**
     * Read once when each command object is built, so the plugin's database must already exist
     * before any subclass is constructed.
     */
    public final LandsDataManager database = Lands.getPlugin().getDatabase();

    public NationCommandBase(@NotNull String key, boolean forplayer) {
        super(key, forplayer);
    }

    public NationCommandBase(@NotNull String key, @Nullable String alias, boolean forplayer) {
        super(key, alias, forplayer);
    }

    /**
     * True only when all three hold: the player is trusted in the land, the land is not of ADMIN
     * type, and the player object is non-null.
     */
    protected static boolean canAccess(LandPlayerBase player, ClaimedLand land) {
        return land.isTrusted(player.getUID()) && land.getLandType() != LandType.ADMIN && player.getPlayer() != null;
    }

    /**
     * With no name, the player's current edit land is used; with a name, the land is looked up. A
     * non-null permission is checked as a role flag, and otherwise plain access is required. For
     * example, an untrusted player with no permission given gets the untrusted message (when
     * message is true) and a null result.
     */
    public static ClaimedLand resolveLand(LandPlayerBase player, @Nullable RoleFlag permission, @Nullable String name, boolean message) {
        ClaimedLand land;
        if (name == null) {
            land = player.getEditLandFor(message);
            if (land == null) {
                return null;
            }
        } else {
            land = Lands.getPlugin().getDatabase().getLandByName(name);
            if (land == null) {
                if (message) {
                    player.sendMessage("general.land-not-exist", new String[]{"{land}"}, new String[]{name});
                }

                return null;
            }
        }

        if (permission != null) {
            if (!land.hasRoleFlag(player, permission, message)) {
                return null;
            }
        } else {
            if (!land.hasAccess(player)) {
                if (message) {
                    player.sendMessage("general.noaccess.untrusted", new String[]{"{land}", "{bypass}"}, new String[]{land.getColorName(), "lands.admin.land_edit"});
                }

                return null;
            }
        }

        return land;
    }

}
