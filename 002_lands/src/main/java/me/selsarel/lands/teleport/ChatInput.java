package me.selsarel.lands.teleport;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import me.selsarel.lands.Lands;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.framework.player.AreaFilter;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The chat input requests players have open: a menu item asks for a text, the menu closes, the
 * prompt title is shown, and the next chat message of the player (which nobody else sees) is the
 * answer. Once the request has handled it, the menu that asked is shown again. A player has at
 * most one request; a new one ends the one before.
 */
public final class ChatInput implements Listener {

    /** How long a request waits for the answer when the caller gives no time, in ticks. */
    public static final long DEFAULT_TIMEOUT = 1200L;

    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();
    private static Plugin registeredFor;

    private ChatInput() {
    }

    /**
     * Asks the viewer for an input of the type; the action gets the request once the answer is in
     * and tells whether it was accepted. The menu, if given, is closed meanwhile and shown again
     * afterwards.
     */
    public static ChatInputRequest request(@NotNull AreaFilter viewer, @NotNull ChatInputRequest.InputType type, @Nullable FlagHolder<?, ?, ?, ?> menu,
                                           @NotNull Function<ChatInputRequest, Boolean> action) {
        return request(viewer, type, menu, DEFAULT_TIMEOUT, null, action);
    }

    /**
     * As {@link #request(AreaFilter, ChatInputRequest.InputType, FlagHolder, Function)}, waiting
     * the given ticks, with the prompt title under "chat-input.&lt;prompt&gt;" (null for the
     * type's own).
     */
    public static ChatInputRequest request(@NotNull AreaFilter viewer, @NotNull ChatInputRequest.InputType type, @Nullable FlagHolder<?, ?, ?, ?> menu,
                                           long timeout, @Nullable String prompt, @NotNull Function<ChatInputRequest, Boolean> action) {
        ChatInputRequest request = new ChatInputRequest(type, null, action, timeout);
        open(viewer, request, menu, prompt);
        return request;
    }

    /**
     * Starts a request made by the caller, e.g. a {@link me.selsarel.lands.framework.player.input.text.TextInput}.
     */
    public static void open(@NotNull AreaFilter viewer, @NotNull ChatInputRequest request, @Nullable FlagHolder<?, ?, ?, ?> menu, @Nullable String prompt) {
        register();
        Player player = viewer.getPlayer();

        if (player == null) {
            request.finishAfter(0);
            return;
        }

        Pending previous = PENDING.put(viewer.getUID(), new Pending(viewer, request, menu));

        if (previous != null && previous.request != request) {
            previous.request.finishAfter(0);
        }

        Function<ChatInputRequest, Boolean> action = request.action;
        request.action = r -> {
            try {
                return action != null && Boolean.TRUE.equals(action.apply(r));
            } finally {
                reopen(menu);
            }
        };

        player.closeInventory();
        request.sendPrompt(player, prompt);
    }

    /**
     * Ends the viewer's open request, if any, without an answer.
     */
    public static void cancel(@NotNull AreaFilter viewer) {
        Pending pending = PENDING.remove(viewer.getUID());

        if (pending != null) {
            pending.request.finishAfter(0);
        }
    }

    private static void reopen(@Nullable FlagHolder<?, ?, ?, ?> menu) {
        if (menu != null && menu.viewer.getPlayer() != null) {
            menu.reopen();
        }
    }

    private static synchronized void register() {
        Plugin plugin = Lands.getPlugin();

        if (registeredFor != plugin) {
            Bukkit.getPluginManager().registerEvents(new ChatInput(), plugin);
            registeredFor = plugin;
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Pending pending = PENDING.remove(event.getPlayer().getUniqueId());

        if (pending == null || pending.request.finished) {
            return;
        }

        // The answer is for the request only.
        event.setCancelled(true);
        String message = event.getMessage();

        LandsLogger.getScheduler().runTask(() -> {
            pending.request.cancelTask();
            ChatInputRequest.handleInput(pending.request, pending.viewer, message);

            // An answer that gave no value (e.g. an unknown player) ends the request; the menu
            // comes back so the player can try again.
            if (pending.request.value == null) {
                reopen(pending.menu);
            }
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Pending pending = PENDING.remove(event.getPlayer().getUniqueId());

        if (pending != null) {
            pending.request.finishAfter(0);
        }
    }

    private static final class Pending {
        final AreaFilter viewer;
        final ChatInputRequest request;
        final FlagHolder<?, ?, ?, ?> menu;

        Pending(AreaFilter viewer, ChatInputRequest request, FlagHolder<?, ?, ?, ?> menu) {
            this.viewer = viewer;
            this.request = request;
            this.menu = menu;
        }
    }
}
