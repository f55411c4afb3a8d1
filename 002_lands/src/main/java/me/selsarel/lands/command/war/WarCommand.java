/*
 * Base for the war subcommands, with helpers that find the player's side and its war. getWarHolder
 * looks up the player's land through resolveLand and passes it to resolveHolder, so a land in a
 * nation acts as that nation. getWarState sends the no-war message itself and returns null, so
 * callers only need to stop on null.
 */
package me.selsarel.lands.command.war;

import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.player.LandPlayerBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class WarCommand extends NationCommandBase {

    public WarCommand(@NotNull String command, boolean needsEdit) {
        super(command, needsEdit);
    }

    public WarCommand(@NotNull String command, @Nullable String permission, boolean needsEdit) {
        super(command, permission, needsEdit);
    }

    protected AbstractMemberHolder getWarHolder(@NotNull LandPlayerBase player) {
        ClaimedLand land = resolveLand(player, null, null, true);
        // A null land gives null, and callers such as SpawnCommand stop at once without a message
        // from here.
        return land == null ? null : resolveHolder(land);
    }

    protected WarState getWarState(@NotNull LandPlayerBase player, AbstractMemberHolder holder) {
        WarState war = holder.getWarState();
        if (war == null) {
            player.sendMessage("wars.general.no-war", new String[]{"{object}"}, new String[]{holder.getWarName()});
            return null;
        } else {
            return war;
        }
    }

    /**
     * Returns the nation of the land if it has one, otherwise the land itself.
     */
    public static AbstractMemberHolder resolveHolder(@Nullable ClaimedLand in) {
        // A null land yields null, so callers can pass getEditLandOrNull results directly and test
        // only the returned holder.
        if (in == null) {
            return null;
        } else {
            return in.getNationHolder() != null ? in.getNationHolder() : in;
        }
    }
}
