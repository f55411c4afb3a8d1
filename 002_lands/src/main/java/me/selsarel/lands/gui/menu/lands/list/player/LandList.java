package me.selsarel.lands.gui.menu.lands.list.player;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.framework.gui.button.impl.FlagSetting;
import me.selsarel.lands.framework.gui.menu.FlagHolder;
import me.selsarel.lands.framework.gui.menu.ListController;
import me.selsarel.lands.framework.gui.model.item.FlagValue;
import me.selsarel.lands.framework.gui.model.state.FlagState;

/**
 * Backing list for the player lands menu. lands stays null until load() runs, so load() must come
 * before getSize().
 */
public class LandList<M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagSetting<V>> extends ListController<M, S, V, T> {

    /**
     * Replaced by a new list on every load(), never updated in place.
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
    public int getSize() {
        // Throws NullPointerException if load() has not run yet.
        return lands.size();
    }

    @Override
    public void load() {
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
    public void clear() {
    }
}
