package me.selsarel.lands.gui.menu.lands.list.player;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.framework.gui.item.setting.FlagSetting;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.framework.gui.holder.FlagHolderMenu;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.model.state.FlagState;

/**
 * Backing list for the player lands menu. lands stays null until loadItems() runs, so it must come
 * before getItemCount().
 */
public class LandList<M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagSetting<V>> extends FlagHolderMenu<M, S, V, T> {

    /**
     * Replaced by a new list on every loadItems(), never updated in place.
     */
    public List<ClaimedLand> lands;
    public final LandPlayerBase landsPlugin;
    public final LandPlayerBase player;

    public LandList(final M md, LandPlayerBase player, LandPlayerBase landsPlugin) {
        super(md);
        this.player = player;
        this.landsPlugin = landsPlugin;
    }

    @Override
    public int getItemCount() {
        // Throws NullPointerException if loadItems() has not run yet.
        return lands.size();
    }

    @Override
    public void loadItems() {
        // lands owned by the player come first, the rest is ordered by name in reverse
        final UUID uuid = player.getUID();
        // Owned lands go before others. Inside each group names run in reverse, so "b" comes
        // before "a".
        this.lands = player.getLandSet().stream().sorted((one, two) -> {
            final boolean cOwner = two.isOwner(uuid);
            final boolean pOwner = one.isOwner(uuid);

            if (cOwner == pOwner) {
                return two.getName().compareTo(one.getName());
            } else {
                // Here exactly one of the two is owned. The owned one sorts earlier.
                return cOwner ? 1 : -1;
            }
        }).collect(Collectors.toList());
    }

    @Override
    public void onClose() {
    }
}
