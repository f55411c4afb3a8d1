/*
 * Shows a member holder's inbox as a paged menu, keeping only messages that match the current
 * category and listing them newest first. The constructor stores the holder through accepts before
 * calling refresh, so the holder and category are set before the menu first loads. The filter
 * button steps to the next category and reloads the message list. Clearing the inbox and removing
 * a single message both go through checkOwner and then mark the holder as changed. The post button
 * opens a text input for a new message.
 */
package me.selsarel.lands.gui.membership;

import java.util.List;
import java.util.stream.Collectors;

import me.selsarel.lands.api.framework.holder.Changeable;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.api.inbox.InboxMessage;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.common.gui.ItemFactory;
import me.selsarel.lands.framework.gui.value.state.info.AreaInfo;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiFailureHelper;
import me.selsarel.lands.api.framework.holder.Changeable;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.bedrock.sync.OwnerHelper;

import org.apache.commons.lang.StringUtils;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.jetbrains.annotations.NotNull;

public class InboxMenu extends FlagMenu implements OwnerHelper {
    AbstractMemberHolder holder;
    private List<InboxMessage> messages;
    InboxCategory category;
    private static final int MENU_SIZE = 225;

    public InboxMenu(AreaFilter filter, AreaFilter secondFilter, AbstractMemberHolder holder) {
        this(filter, secondFilter, holder, InboxCategory.ALL);
    }

    public InboxMenu(AreaFilter filter, AreaFilter secondFilter, AbstractMemberHolder holder, InboxCategory category) {
        super("inbox", filter, secondFilter);
        this.category = category;
        // accepts only assigns the holder field; it has to run before refresh because loadItems
        // reads holder.getInbox().
        accepts(holder);
        refresh();
    }

    @Override
    @NotNull
    public String getTitle() {
        // Fills the {object} placeholder of the configured title with the holder's coloured name.
        return StringUtils.replace(super.getTitle(), "{object}", holder.getColorName());
    }

    /**
     * Keeps messages whose appliesToFilter(category) is true and sorts them by time, descending.
     * For example, times 100, 300 and 200 come out as 300, 200, 100. The result is a new list, so
     * removing entries from it leaves the source list as it was.
     */
    public static List<InboxMessage> filterMessages(InboxCategory category, List<? extends InboxMessage> list) {
        return list.stream().filter((message) -> {
            return message.appliesToFilter(category);
        }).sorted((message, message1) -> {
            // The arguments are swapped on purpose (message1 before message), which makes the
            // order newest first.
            return Long.compare(message1.getTime(), message.getTime());
        }).collect(Collectors.toList());
    }

    @Override
    public boolean accepts(@NotNull AbstractMemberHolder holder) {
        this.holder = holder;
        // Any holder is accepted; the method always returns true.
        return true;
    }

    @NotNull
    public AbstractMemberHolder getHolder() {
        return this.holder;
    }

    @Override
    protected void loadItems() {
        // Replaces the cached list on each load, so a category change or external inbox edits show
        // up only after this runs.
        this.messages = filterMessages(this.category, holder.getInbox());
    }

    @Override
    protected int getItemCount() {
        return this.messages.size();
    }

    @Override
    public boolean isValid() {
        // The menu stays valid only while the holder still exists.
        return holder.exists();
    }

    @Override
    protected void addButtons() {
        GuiItemHelper.addItem(this, "filter", null, new String[]{"{type}"}, () -> {
            return new String[]{this.getCategory().getName()};
        }, null, null, (event) -> {
            // Cycles to the next category and refilters right away, so the entries match the new
            // category label.
            this.category = this.category.getNext();
            this.loadItems();
            return true;
        });

        GuiItemHelper.addItem(this, "clear", (event) -> {
            if (!this.checkOwner(event)) {
                return false;
            } else {
                this.holder.clearInbox();
                this.markChanged((Changeable) holder);
                return true;
            }
        });

        GuiItemHelper.addItem(this, "post", (event) -> {
            // Returns false once the input is open, leaving the menu unchanged.
            viewer.openInput(new InboxMessageInput(this, viewer));
            return false;
        });
    }

    @Override
    protected void addEntry(int slot, int index) {
        InboxMessage message = this.messages.get(index);
        GuiItemHelper.addItem(this, "object", slot, null, new String[]{"{id}", "{date}"}, () -> {
            // Message ids count down from the list size. With 5 messages, index 0 (the newest)
            // shows id 5 and index 4 (the oldest) shows id 1.
            return new String[]{String.valueOf(this.messages.size() - index), message.getDateString(viewer)};
        }, "{message}", () -> {
            // Message text is wrapped into lore lines of 40 characters.
            return ItemFactory.splitLore(message.getText(viewer), 40);
        }, (event) -> {
            if (!this.checkOwner(event)) {
                return false;
            } else {
                // Removes the message from both the local list and the holder's inbox, so the
                // display and the stored data stay in step.
                this.messages.remove(message);
                this.holder.removeInboxMessage(message);
                this.markChanged((Changeable) holder);
                return true;
            }
        });
    }

    private boolean checkOwner(InventoryClickEvent event) {
        // The viewer is cast to LandPlayerBase to check manage rights; if the check fails, the
        // viewer gets the "failure_owner" message and the click is rejected.
        if (!this.holder.canManage((LandPlayerBase) viewer)) {
            GuiFailureHelper.sendFailure(this, "failure_owner", event);
            return false;
        } else {
            return true;
        }
    }

    private InboxCategory getCategory() {
        return this.category;
    }

    @Override
    @NotNull
    public AbstractMemberHolder getOwner() {
        return getHolder();
    }
}
