package me.selsarel.lands.core.player.select.menu;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.cache.NameCache;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.player.CachedPlayer;
import me.selsarel.lands.teleport.ChatInput;
import me.selsarel.lands.teleport.ChatInputRequest;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Lets the viewer pick a player: one of the online players they can see, or any player by the
 * name typed in chat after clicking the "input" item. Made as an anonymous class that handles the
 * choice; when it was taken, the menu before comes back.
 */
public abstract class PlayerSelectMenu extends FlagMenu {

    private List<CachedPlayer> players;

    public PlayerSelectMenu(@NotNull AreaFilter viewer) {
        super("player_select", viewer);
        init();
    }

    /**
     * Handles the chosen player; the future tells whether the choice was taken. silent is true
     * when no messages should be sent.
     */
    @NotNull
    protected abstract CompletableFuture<Boolean> onSelect(@NotNull CachedPlayer player, boolean silent);

    @Override
    protected void loadItems() {
        Player self = viewer.getPlayer();
        NameCache cache = LandsLogger.getInstance().getNameCache();

        players = Bukkit.getOnlinePlayers().stream()
                .filter(p -> self == null || self.canSee(p))
                .map(p -> cache.getOfflineData(p.getUniqueId()))
                .sorted(Comparator.comparing(CachedPlayer::getName, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
    }

    @Override
    protected int getItemCount() {
        return players.size();
    }

    @Override
    protected void addButtons() {
        GuiItemHelper.addItem(this, "input", event -> {
            ChatInput.request(viewer, ChatInputRequest.InputType.UUID, this, request -> {
                UUID uuid = request.getUuid();
                select(LandsLogger.getInstance().getNameCache().getOfflineData(uuid));
                return true;
            });

            return false;
        });
    }

    @Override
    protected void addEntry(int slot, int index) {
        CachedPlayer player = players.get(index);

        GuiItemHelper.addItem(this, "player", slot, player.getHead(), new String[]{"{player}"}, () -> new String[]{player.getName()}, null, null, event -> {
            select(player);
            return false;
        });
    }

    private void select(@NotNull CachedPlayer player) {
        onSelect(player, false).thenAccept(taken -> {
            if (Boolean.TRUE.equals(taken)) {
                LandsLogger.getScheduler().runTask(this::goBack);
            }
        });
    }
}
