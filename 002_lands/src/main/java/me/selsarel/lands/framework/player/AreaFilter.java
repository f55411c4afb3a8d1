package me.selsarel.lands.framework.player;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.api.framework.scheduling.task.Task;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.common.message.Message;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.selection.AbstractSelection;
import me.selsarel.lands.tasks.land.SaveTask;
import me.selsarel.lands.teleport.ChatInput;
import me.selsarel.lands.teleport.ChatInputRequest;
import me.selsarel.lands.teleportation.Teleportation;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A player as the plugin's framework sees them: their UUID, the live Bukkit player while they are
 * online, the menu they have open, their running teleportation and the chunk selections shown to
 * them.
 */
public abstract class AreaFilter implements PlayerData {

    protected final UUID playerUUID;
    /**
     * The Bukkit player while online, null otherwise. Set on creation and by {@link #refresh()}.
     */
    @Nullable
    protected Player onlinePlayer;
    private final List<AbstractSelection> selections = new CopyOnWriteArrayList<>();
    /** Draws the selections again while there are any; see {@link #showSelections()}. */
    @Nullable
    private Task selectionTask;
    @Nullable
    private FlagHolder<?, ?, ?, ?> firstHolder;
    @Nullable
    private Teleportation teleportation;
    /** The last teleportation that stopped at an unsafe target, for /lands confirmtp. */
    @Nullable
    private Teleportation unsafeTeleportation;

    protected AreaFilter(@NotNull UUID uuid) {
        this.playerUUID = uuid;
        this.onlinePlayer = Bukkit.getPlayer(uuid);
    }

    @NotNull
    public final UUID getUID() {
        return playerUUID;
    }

    @NotNull
    public final UUID getUUID() {
        return playerUUID;
    }

    @Nullable
    public Player getPlayer() {
        return onlinePlayer;
    }

    /**
     * The messages in the player's language (the default language while offline).
     */
    @NotNull
    public Messages getMessages() {
        return Messages.getMessages(getPlayer());
    }

    /**
     * Shows the message stored under the key in the player's language the way it is configured
     * there (chat, title, action bar or boss bar), with each placeholder replaced by the value at
     * the same index.
     *
     * @return what was shown (the boss bar of a boss bar message), or null while the player is
     *         offline or the key is unknown
     */
    @Nullable
    public Object showMessage(@NotNull String key, @Nullable String[] placeholders, @Nullable String[] values) {
        CommandSender player = getMessageReceiver();

        if (player == null) {
            return null;
        }

        Message message = Messages.getMessages(player).getMessage(key);

        if (message == null) {
            LandsLogger.warning("[Messages] Unknown message key: " + key);
            return null;
        }

        return message.send(player, placeholders, values);
    }

    /**
     * Who the messages of {@link #showMessage} go to: the online player, else nobody.
     */
    @Nullable
    public CommandSender getMessageReceiver() {
        return getPlayer();
    }

    /**
     * Like {@link #showMessage}, without the result. Does nothing while the player is offline.
     */
    public void sendMessage(@NotNull String key, @Nullable String[] placeholders, @Nullable String[] values) {
        showMessage(key, placeholders, values);
    }

    public void sendMessage(@NotNull String key) {
        sendMessage(key, null, null);
    }

    // The same as sendMessage(key), under the names other callers use.

    public void sendMessageKey(@NotNull String key) {
        sendMessage(key);
    }

    public void sendLangMessage(@NotNull String key) {
        sendMessage(key);
    }

    public void sendNotice(@NotNull String key) {
        sendMessage(key);
    }

    public void sendLocalized(@NotNull String key) {
        sendMessage(key);
    }

    /**
     * Shows the message of the key for the given ticks when it is a title (other kinds show as
     * configured). Nothing is sent when show is false or the player is offline.
     */
    public void sendTitleMessage(@NotNull String key, @Nullable String[] placeholders, @Nullable String[] values, int fadeIn, int stay, int fadeOut, boolean show) {
        Player player = getPlayer();

        if (!show || player == null) {
            return;
        }

        Message message = Messages.getMessages(player).getMessage(key);

        if (message != null) {
            message.sendTimed(player, placeholders, values, fadeIn, stay, fadeOut);
        }
    }

    /**
     * Sends the text as it is, not looked up as a message key. Does nothing while the player is
     * offline.
     */
    public void sendRaw(@NotNull String text) {
        Player player = getPlayer();

        if (player != null) {
            player.sendMessage(text);
        }
    }

    /**
     * Takes the Bukkit player object of a player who just joined.
     */
    public void initPlayer(@NotNull Player player) {
        this.onlinePlayer = player;
    }

    /**
     * Looks the Bukkit player up again, e.g. after a join.
     */
    protected void refresh() {
        this.onlinePlayer = Bukkit.getPlayer(playerUUID);
    }

    /**
     * Refreshes the player and what is shown to them on the next tick, so callers may queue many
     * updates at once.
     */
    public void update() {
        LandsLogger.getScheduler().runTask(() -> {
            refresh();
            refreshSelectionView();
        });
    }

    /**
     * Releases what the player holds while online: the selections, the open menu and a running
     * teleportation.
     */
    public void unload() {
        for (AbstractSelection selection : new ArrayList<>(selections)) {
            removeSelection(selection, true);
        }

        if (firstHolder != null) {
            firstHolder.onClosedByViewer();
            firstHolder = null;
        }

        if (teleportation != null) {
            teleportation.finish(false);
            teleportation = null;
        }
    }

    // menus

    @Nullable
    public FlagHolder<?, ?, ?, ?> getFirstHolder() {
        return firstHolder;
    }

    public void setFirstHolder(@Nullable FlagHolder<?, ?, ?, ?> holder) {
        this.firstHolder = holder;
    }

    /**
     * Asks the player for a chat input; the menu they have open is closed meanwhile and shown
     * again once the input is handled.
     */
    public void openInput(@NotNull ChatInputRequest input) {
        ChatInput.open(this, input, firstHolder, null);
    }

    // teleportation

    @Nullable
    public Teleportation getTeleportation() {
        return teleportation;
    }

    /**
     * Sets or, with null, clears the running teleportation. The teleportation tells the player
     * itself why it ended (moved, unsafe) and its caller what came of it, so nothing is sent here,
     * whether messages are on or not.
     */
    public void setTeleportation(@Nullable Teleportation teleportation, boolean messages) {
        this.teleportation = teleportation;
    }

    @Nullable
    public Teleportation getUnsafeTeleportation() {
        return unsafeTeleportation;
    }

    public void setUnsafeTeleportation(@Nullable Teleportation teleportation) {
        this.unsafeTeleportation = teleportation;
    }

    // selections

    @NotNull
    public Collection<AbstractSelection> getSelections() {
        return Collections.unmodifiableList(selections);
    }

    /**
     * Shows a selection to the player. With safe, a selection of the same type that is already
     * shown is stopped first.
     */
    public void startSelection(@NotNull AbstractSelection selection, boolean safe) {
        if (selections.contains(selection)) {
            return;
        }

        if (safe) {
            for (AbstractSelection other : new ArrayList<>(selections)) {
                if (other.getType() == selection.getType()) {
                    removeSelection(other, true);
                }
            }
        }

        selections.add(selection);
        // Shown by the task from its next run on, a second later at most: a selection is started
        // from its own constructor, before the subclass fields are set, and its first update runs
        // asynchronously. onToggle is the stop hook (see removeSelection), not called here.
        if (selectionTask == null) {
            selectionTask = LandsLogger.getScheduler().runTaskTimer(this::showSelections, 1L, 1L, TimeUnit.SECONDS);
        }
    }

    /**
     * Once a second, draws again each selection whose interval has passed (one without an interval
     * each time), and counts the drawing: a selection drawn as often as its limit allows stops.
     * The task ends with the last selection, or when the player is offline.
     */
    private void showSelections() {
        if (selections.isEmpty() || getPlayer() == null) {
            selectionTask.cancel();
            selectionTask = null;
            return;
        }

        for (AbstractSelection selection : selections) {
            if (selection.isExpired()) {
                selection.updatePosition();
                selection.refresh();
                selection.addUsage(1);
            }
        }
    }

    /**
     * Stops showing a selection. With message, the player is told that a selection of their own
     * ended, unless it is silent; a view (of lands, the wilderness, a capture) ends without one.
     */
    public void stopSelection(@NotNull AbstractSelection selection, boolean message) {
        if (removeSelection(selection, true) && message && selection.getType() == AbstractSelection.Mode.SELECTION && !selection.isSilent()) {
            sendMessage("selection.stopped");
        }
    }

    /**
     * Removes a selection and clears what it showed.
     *
     * @param safe whether errors while clearing are caught and logged
     * @return true if the selection was shown
     */
    public boolean removeSelection(@NotNull AbstractSelection selection, boolean safe) {
        if (!selections.remove(selection)) {
            return false;
        }

        try {
            selection.onToggle(false);
        } catch (RuntimeException e) {
            if (!safe) {
                throw e;
            }

            LandsLogger.error("Failed to stop selection of " + playerUUID, e);
        }

        return true;
    }

    /**
     * Stops every running selection of the kind, e.g. the capture view of a player who left a
     * capture flag.
     */
    public void stopSelections(@NotNull AbstractSelection.Mode mode) {
        for (AbstractSelection selection : new ArrayList<>(selections)) {
            if (selection.getType() == mode) {
                stopSelection(selection, false);
            }
        }
    }

    /**
     * Redraws the selections shown to the player at their current position.
     */
    public void refreshSelectionView() {
        for (AbstractSelection selection : selections) {
            selection.updatePosition();
            selection.refresh();
        }
    }

    /**
     * Save tasks that still have to run for this player before they may be unloaded.
     */
    protected abstract Collection<? extends SaveTask> getSaveTasks();
}
