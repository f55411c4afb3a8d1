/*
 * Paged inbox view over one member holder's messages, filtered by a category and shown newest
 * first. load rebuilds the local messages list from the holder's inbox, and each page slot shows
 * one entry with a reverse-order id. Buttons cycle the category, clear the inbox, or start a chat
 * prompt whose text is posted as a POSTS message. Clearing and deleting a single message both
 * require the viewer to pass the holder's canManage check.
 */
package me.selsarel.lands.gui.list;

import java.util.List;
import java.util.stream.Collectors;

import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.api.inbox.InboxMessage;
import me.selsarel.lands.common.LandsLog;
import me.selsarel.lands.common.inventory.TextUtil;
import me.selsarel.lands.common.inventory.config.menu.description.MenuDescription;
import me.selsarel.lands.common.inventory.element.builder.menu.ButtonFactory;
import me.selsarel.lands.common.inventory.element.builder.menu.ItemFactory;
import me.selsarel.lands.common.inventory.element.builder.menu.MessageSender;
import me.selsarel.lands.common.inventory.menu.paged.Menu;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.teleport.ChatInputRequest;
import me.selsarel.lands.common.text.ColorUtil;
import me.selsarel.lands.holder.AbstractMemberHolder;
import me.selsarel.lands.core.inbox.StoredInboxMessage;
import me.selsarel.lands.command.map.user.PlayerLandData;

import org.apache.commons.lang.StringUtils;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.jetbrains.annotations.NotNull;

public class InboxMenu extends Menu {
    private final AbstractMemberHolder messageHolder;
    private List<InboxMessage> messages;
    private InboxCategory category;
    /**
     * Posted text longer than this many characters is cut to this length after colour codes are
     * stripped.
     */
    private static final int MAX_POST_LENGTH = 225;

    public InboxMenu(PlayerContext context, PlayerContext landPlayer, AbstractMemberHolder messageHolder) {
        this(context, landPlayer, messageHolder, InboxCategory.ALL);
    }

    public InboxMenu(PlayerContext playerContext, PlayerContext landPlayer, AbstractMemberHolder messageHolder, InboxCategory category) {
        super("inbox", playerContext, landPlayer);
        this.messageHolder = messageHolder;
        this.category = category;
        init();
    }

    @Override
    @NotNull
    public String getDescription() {
        // The configured description text has its {object} placeholder replaced by the holder's
        // coloured name.
        return StringUtils.replace(((MenuDescription) description).text, "{object}", messageHolder.getColorName());
    }

    /**
     * Returns a new list of the messages that match the category, ordered by time descending; for
     * example, times 100, 300 and 200 come out as 300, 200, 100.
     */
    public static List<InboxMessage> filterMessages(InboxCategory category, List<? extends InboxMessage> list) {
        return list.stream()
                .filter(message -> message.appliesToFilter(category))
                .sorted((message, message1) -> Long.compare(message1.getTime(), message.getTime()))
                .collect(Collectors.toList());
    }

    @Override
    protected void load() {
        this.messages = filterMessages(category, messageHolder.getInbox());
    }

    @Override
    protected int size() {
        return messages.size();
    }

    @Override
    protected void addButtons() {
        // The label shows the current category's name, and a click moves to the next category and
        // reloads so the page matches it.
        ButtonFactory.addButton(this, "filter", null, new String[]{"{type}"}, () -> new String[]{getCategory().getName()}, null, null, event -> {
            this.category = category.getNext();
            load();
            return true;
        });
        ButtonFactory.addButton(this, "clear", event -> {
            if (!checkOwner(event)) {
                return false;
            }

            // This clears the holder's own inbox list, while the local messages field is a
            // separate filtered copy built by filterMessages.
            messageHolder.getInbox().clear();
            refresh();
            return true;
        });

        ButtonFactory.addButton(this, "post", event -> {
            // The reply arrives later through the chat callback, which strips colours, truncates,
            // posts the text, then switches the view to POSTS and reopens.
            LandsLog.getInstance().getChatInput().requestInput(playerContext, ChatInputRequest.InputType.STRING, this, 1200L, "text", request -> {
                String s = ColorUtil.stripColors(request.getValueString(true));

                // Example: a 300-character message keeps only its first 225 characters.
                if (s.length() > MAX_POST_LENGTH) {
                    s = s.substring(0, MAX_POST_LENGTH);
                }

                Player player = playerContext.getPlayer();
                // The post stores the sender's name and the text as the {0} and {1} arguments of
                // the general.post message.
                messageHolder.addInboxMessage(new StoredInboxMessage(InboxCategory.POSTS, "general.post", new String[]{"{0}", "{1}"}, new String[]{player.getName(), s}, true), true, player);
                // Switching to POSTS before reopening puts the new post in view.
                this.category = InboxCategory.POSTS;
                reopen();
                return true;
            });

            return false;
        });
    }

    @Override
    protected void populateItem(int slot, int index) {
        InboxMessage message = messages.get(index);

        // Ids count down from the list size, so the newest entry gets the highest number; with 3
        // messages, index 0 shows 3 and index 2 shows 1.
        ItemFactory.addItem(this, "object", slot, null,
                new String[]{"{id}"},
                () -> new String[]{String.valueOf(messages.size() - index)},
                "{message}",
                () -> TextUtil.wrapText(message.getTextWithDate(playerContext), 40),
                event -> {
                    if (!checkOwner(event)) {
                        return false;
                    }

                    // Removing the message from both the local list and the holder keeps the page
                    // and the stored inbox in step before refresh redraws.
                    messages.remove(message);
                    messageHolder.removeInboxMessage((StoredInboxMessage) message);
                    refresh();
                    return true;
                });
    }

    @Override
    protected void onInteractionChange() {
        messageHolder.setUserInteractionChange();
    }

    /**
     * Sends failure_owner and returns false when the viewer cannot manage the holder, and callers
     * return early so nothing is changed.
     */
    private boolean checkOwner(InventoryClickEvent event) {
        if (!messageHolder.canManage((PlayerLandData) playerContext)) {
            MessageSender.sendMessage(this, "failure_owner", event);
            return false;
        }

        return true;
    }

    private InboxCategory getCategory() {
        return category;
    }
}
