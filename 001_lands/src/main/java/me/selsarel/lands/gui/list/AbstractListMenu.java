/*
 * Shared base for paged menus that list member holders under a sorting the viewer can change. The
 * constructor reads the gui.list-only-public setting, picks the first sorting from the context and
 * initialises the menu. Subclasses fill items in their load step, usually from filterItems, and
 * the item count is the size of that list. Two buttons toggle the public filter and move to the
 * next sorting, and each one changes state that the next load reads.
 */
package me.selsarel.lands.gui.list;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.sorting.Sorting;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.sorting.SortingContextBase;
import me.selsarel.lands.util.SpawnUtil;

import org.apache.commons.lang.ArrayUtils;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractListMenu<T extends MemberHolder> extends FlagMenu {
    protected final SortingContextBase<T> context;
    protected List<T> items;
    protected boolean onlyPublic;
    protected List<T> cachedItems;
    protected Sorting<T> sorting;

    public AbstractListMenu(AreaFilter playerContext, AreaFilter landPlayer, @NotNull SortingContextBase<T> context) {
        super("all", playerContext, landPlayer);
        Objects.requireNonNull(context, "Sorting context can't be null.");
        this.onlyPublic = LandsConfig.getInstance().getBoolean("gui.list-only-public");
        this.context = context;
        // Passing null asks the context for its first sorting, and the sorting button later passes
        // the current one to get the next.
        this.sorting = context.getNext(null);
        init();
    }

    /**
     * Results come straight from the current sorting, so replacing the sorting field changes what
     * the next filterItems call sees.
     */
    protected final List<T> getSortedItems() {
        return sorting.get();
    }

    @Override
    protected int getItemCount() {
        return items.size();
    }

    /**
     * Commons-lang addAll returns a copy of the other array when one side is null, so subclasses
     * can pass a null placeholder array when there is no sorting.
     */
    protected static String[] concatArrays(String[] first, String[] second) {
        return (String[]) ArrayUtils.addAll(first, second);
    }

    /**
     * With onlyPublic set, only holders whose spawn the target may reach are kept.
     */
    protected final Stream<T> filterItems(Player player) {
        // When the flag is on, each holder's spawn status is checked for the menu's target, and
        // only SUCCESS keeps it.
        return onlyPublic ? getSortedItems().stream()
                .filter(holder -> ((AbstractMemberHolder) holder).getLandPlayerInfo((LandPlayer) target, false, false) == SpawnUtil.SpawnStatus.SUCCESS) :
                getSortedItems().stream();
    }

    @Override
    protected void addButtons() {
        GuiItemHelper.addItem(this, "toggle-allowed", null, new String[]{"{only-allowed}"}, () -> new String[]{getMessages().getString(onlyPublic ? "enabled" : "disabled")}, null, null, event -> {
            // Only the flag flips here, and the listed items follow it once the subclass load runs
            // again.
            this.onlyPublic = !onlyPublic;
            return true;
        });

        GuiItemHelper.addItem(this, "sorting", null, new String[]{"{current}"}, () -> new String[]{sorting.getDisplayName((LandPlayer) viewer)}, null, null, event -> {
            this.sorting = context.getNext(sorting);
            return true;
        });
    }
}
