/*
 * Holds a sorted list of one player's lands as a menu section that other menus can reuse. load
 * takes the player's owned lands and puts those for which isOwner(uid) holds first. count reads
 * the list, so load must run before it, since lands is null until then.
 */
package me.selsarel.lands.gui.list.lands;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import me.selsarel.lands.framework.gui.item.button.Button;
import me.selsarel.lands.framework.gui.model.entry.MenuEntry;
import me.selsarel.lands.framework.gui.model.state.MenuState;
import me.selsarel.lands.framework.gui.menu.MenuSection;
import me.selsarel.lands.framework.gui.menu.BaseMenu;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.command.map.user.PlayerLandData;

public class LandList<M extends BaseMenu<M, S, V, T>, S extends MenuState<V, T>, V extends MenuEntry, T extends Button<V>>
    extends MenuSection<M, S, V, T> {

  public final PlayerLandData player, landsManager;
  public List<ClaimedLand> lands;

  public LandList(M menu, PlayerLandData player, PlayerLandData landsManager) {
    super(menu);
    this.player = player;
    this.landsManager = landsManager;
  }

  @Override
  public int count() {
    return lands.size();
  }

  @Override
  public void load() {
    final UUID uid = player.getUID();

    // Lands owned by the player come first, the rest is ordered by name (descending)
    this.lands = player.getOwnedLands().stream().sorted((first, second) -> {
      boolean firstOwner = first.isOwner(uid);
      boolean secondOwner = second.isOwner(uid);

      if (secondOwner == firstOwner) {
        return second.getName().compareTo(first.getName());
      } else {
        // If first is not owned and second is owned, this returns 1, so second sorts before first.
        return secondOwner ? 1 : -1;
      }
    }).collect(Collectors.toList());
  }

  @Override
  public void addFooter() {
  }
}
