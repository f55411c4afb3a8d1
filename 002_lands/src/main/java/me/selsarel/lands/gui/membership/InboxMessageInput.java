package me.selsarel.lands.gui.membership;

import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.impl.inbox.LandsInboxMessage;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.player.input.text.TextInput;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * The text of a post to the inbox shown by an inbox menu, typed in chat. The post is stored under
 * POSTS with the sender's name and the text, and the menu then shows the posts.
 */
public class InboxMessageInput extends TextInput {

    /** Longest text of a post; longer ones are cut. */
    public static final int MAX_POST_LENGTH = 224;

    private final InboxMenu menu;

    public InboxMessageInput(@NotNull InboxMenu menu, @NotNull AreaFilter player) {
        super(player);
        this.menu = menu;
    }

    @Override
    public String format(@NotNull String input, boolean chat) {
        // Colours are stripped before the length check, so colour codes do not count.
        String text = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', input)).trim();

        if (text.isEmpty()) {
            return null;
        }

        return text.length() > MAX_POST_LENGTH ? text.substring(0, MAX_POST_LENGTH) : text;
    }

    @Override
    protected @NotNull CompletableFuture<Boolean> onInput(@NotNull String text, boolean chat) {
        Player online = player.getPlayer();
        String name = online == null ? String.valueOf(player.getUID()) : online.getName();

        menu.holder.addInboxMessage(new LandsInboxMessage(InboxCategory.POSTS, "general.post", new String[]{"{0}", "{1}"}, new String[]{name, text}, true), true,
                player instanceof LandPlayer ? (LandPlayer) player : null);
        // The view switches to the posts, so the new one is shown when the menu comes back.
        menu.category = InboxCategory.POSTS;
        menu.markChanged(menu.holder);
        return CompletableFuture.completedFuture(true);
    }
}
