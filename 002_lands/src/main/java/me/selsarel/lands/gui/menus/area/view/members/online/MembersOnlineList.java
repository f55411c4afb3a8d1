/*
 * Collects the trusted members of an area who are online and visible to the viewer, for a holder
 * menu to render. loadItems walks the area's trusted UUIDs and drops anyone offline or hidden from
 * the viewer. It stores each remaining player's cached data and then sorts the result by priority.
 * onlyArea decides whether that priority comes from the area itself or from its parent's default
 * area. The holder reads members directly by index and flips onlyArea itself.
 */
package me.selsarel.lands.gui.menus.area.view.members.online;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.cache.NameCache;
import me.selsarel.lands.player.CachedPlayer;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.framework.gui.holder.FlagHolderMenu;
import me.selsarel.lands.framework.gui.item.setting.FlagSetting;
import me.selsarel.lands.framework.gui.model.state.FlagState;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.core.util.player.Visibility;
import me.selsarel.lands.gui.holder.area.AreaHolder;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.util.PlayerSorter;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class MembersOnlineList<M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagSetting<V>>
        extends FlagHolderMenu<M, S, V, T> implements AreaHolder {
    protected AbstractArea area;
    protected List<CachedPlayer> members;
    /**
     * Starts false, which sorts by the parent's default area. The page's toggle button flips it.
     */
    public boolean onlyArea;

    public MembersOnlineList(M holder) {
        super(holder);
    }

    @Override
    public void addButtons() {
    }

    @Override
    public void loadItems() {
        // Rebuilt from scratch on every load. getItemCount() needs loadItems() to have run first,
        // since members starts as null.
        this.members = new ArrayList<>();

        final Player player = this.holder.viewer.getPlayer();
        final NameCache cache = LandsLogger.getInstance().getNameCache();

        for (UUID uuid : this.area.getTrustedUIDs()) {
            final Player online = Bukkit.getPlayer(uuid);
            // A trusted player who is offline, or whom the viewer cannot see, is left out
            // entirely, so the count can be lower than the number of trusted players.
            if (online == null || !Visibility.canSee(player, online)) continue;

            // Entries are the name cache's data for the UUID, not the live Player object.
            members.add(cache.getOfflineData(uuid));
        }

        // Sort by the area itself or by its parent
        PlayerSorter.sortByPriority(this.onlyArea ? this.area : this.area.getParent().defaultArea(), this.members);
    }

    @Override
    public int getItemCount() {
        // Counts only the online, visible members kept by the last load.
        return members.size();
    }

    @Override
    public boolean accepts(@NotNull AbstractArea newArea) {
        // Only rebinds the area. members keeps the old area's entries until the next loadItems().
        this.area = newArea;
        return true;
    }

    @NotNull
    public AbstractArea getArea() {
        return area;
    }

    @Override
    @NotNull
    public AbstractArea getOwner() {
        return getArea();
    }
}
