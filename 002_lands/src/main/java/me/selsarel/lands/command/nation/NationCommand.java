package me.selsarel.lands.command.nation;

import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.Lands;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the "nations" sub-commands: resolves the nation a command acts on.
 */
public abstract class NationCommand extends NationCommandBase {

    public NationCommand(@NotNull String key, boolean allowConsole) {
        super(key, allowConsole);
    }

    /**
     * The nation of the land the player edits, if the player is a member of it. Null, with the
     * player told why, otherwise.
     */
    @Nullable
    public static NationImpl getNation(@NotNull LandPlayerBase player) {
        return getNation(player, null, null, true);
    }

    @Nullable
    public static NationImpl getNation(@NotNull LandPlayerBase player, @Nullable RoleFlag flag, @Nullable String name) {
        return getNation(player, flag, name, true);
    }

    /**
     * Resolves a nation by name, or the nation of the land the player edits when name is null,
     * then checks the player's access: with a role flag, that flag must be held; without one,
     * membership is enough. Returns null on any failure, and tells the player only when message is
     * true.
     */
    @Nullable
    public static NationImpl getNation(@NotNull LandPlayerBase player, @Nullable RoleFlag flag, @Nullable String name, boolean message) {
        NationImpl nation;

        if (name == null) {
            ClaimedLand land = player.getEditLandFor(message);

            if (land == null) {
                return null;
            }

            nation = land.getNation();

            if (nation == null) {
                if (message) {
                    player.sendMessage("nations.general.none", new String[]{"{land}", "{cmd}"}, new String[]{land.getColorName(), "nations create"});
                }

                return null;
            }
        } else {
            nation = Lands.getPlugin().getDatabase().getNationByName(name);

            if (nation == null) {
                if (message) {
                    player.sendMessage("general.input.nation", new String[]{"{input}"}, new String[]{name});
                }

                return null;
            }
        }

        if (flag != null) {
            if (!nation.hasRoleFlag2(player, flag, message)) {
                return null;
            }
        } else if (!nation.isTrusted(player)) {
            if (message) {
                player.sendMessage("nations.general.no-member", new String[]{"{nation}"}, new String[]{nation.getColorName()});
            }

            return null;
        }

        return nation;
    }

    /**
     * Whether the player owns the nation, that is its capital land.
     */
    public static boolean isOwner(@NotNull LandPlayerBase player, @NotNull NationImpl nation) {
        return player.getUID().equals(nation.getOwnerUID());
    }
}
