/*
 * Base for war-related actions: createMenu hands off to resolveTarget, which subclasses override
 * and which by default yields a completed future holding null. Static helpers look up a player's
 * land data through the plugin database. From that data they reach the player's nation, the land
 * being edited and that land's current war state.
 */
package me.selsarel.lands.gui.flag;

import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.framework.gui.action.ActionBase;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.Lands;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.command.nation.NationCommand;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class WarAwareAction extends ActionBase {

    public WarAwareAction(@NotNull String name, @NotNull String information) {
        super(name, information);
    }

    public WarAwareAction(@NotNull String information) {
        // With one argument the information text doubles as the name.
        super(information, information);
    }

    @Override
    public @NotNull CompletableFuture<? extends FlagHolder<?, ?, ?, ?>> createMenu(@NotNull Player player, @NotNull String[] args, boolean sendMessages) {
        return resolveTarget(player, args, sendMessages);
    }

    /**
     * The menu of this action, as the wars root names it; the other roots override createMenu.
     */
    public @NotNull CompletableFuture<? extends FlagHolder<?, ?, ?, ?>> resolveTarget(@NotNull Player player, @NotNull String[] args, boolean sendMessages) {
        return CompletableFuture.completedFuture(null);
    }

    @Nullable
    protected static WarState getWarState(Player player, boolean send) {
        // No edit land ends the lookup with null; any message for that case is left to
        // getEditLandFor.
        ClaimedLand land = getWar(player, send);

        if (land == null) {
            return null;
        }

        WarState war = land.getWarState();

        // A land without a war also gives null, with wars.general.no-war sent only when send is
        // true.
        if (war == null) {
            if (send) {
                getPlayerData(player).sendMessage("wars.general.no-war",
                        new String[]{"{object}"}, new String[]{land.getWarName()});
            }

            return null;
        }

        return war;
    }

    @NotNull
    protected static LandPlayerBase getPlayerData(Player player) {
        return Lands.getPlugin().getDatabase().getLandPlayer(player);
    }

    @Nullable
    protected static NationImpl getLand(Player player, boolean send) {
        // Looks up the nation for the player's land data; the result may be null, as annotated.
        return NationCommand.getNation(Lands.getPlugin().getDatabase().getLandPlayer(player));
    }

    @Nullable
    protected static ClaimedLand getWar(Player player, boolean send) {
        // send is passed through so the lookup itself decides whether to message the player.
        return Lands.getPlugin().getDatabase().getLandPlayer(player).getEditLandFor(send);
    }
}
