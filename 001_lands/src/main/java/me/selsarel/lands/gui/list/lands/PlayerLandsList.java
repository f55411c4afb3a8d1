/*
 * Lists a player's lands and camps in an inventory menu and sends clicks to the land, relations or
 * edit-land actions. Loading and counting are handed to a LandList section, and renderItem reads
 * that section's lands by position. A shift-left click stores the chosen land as saveData's edit
 * land and refreshes the menu, which re-renders the entries with their edit keys.
 */
package me.selsarel.lands.gui.list.lands;

import me.selsarel.lands.utils.MessageHelper;
import me.selsarel.lands.framework.gui.item.button.inventory.AreaHolder;
import me.selsarel.lands.framework.gui.item.button.inventory.ownershipStatus;
import me.selsarel.lands.framework.gui.model.entry.inventory.LandEntry;
import me.selsarel.lands.framework.gui.model.state.inventory.MenuStateImpl;
import me.selsarel.lands.framework.gui.menu.inventory.ListMenu;
import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.gui.inventory.member.relations.RelationMenu;
import me.selsarel.lands.gui.land.LandMenu;
import me.selsarel.lands.visualization.camp.Camp;

import org.bukkit.event.inventory.ClickType;

public class PlayerLandsList extends ListMenu {

    private final LandList<ListMenu, MenuStateImpl, LandEntry, AreaHolder> landList;

    public PlayerLandsList(PlayerLandData player, PlayerLandData saveData) {
        super("player_lands", player, saveData);
        // saveData goes in as the LandList's player, so its owned lands are loaded and its UID
        // drives the sort, matching the ownership checks in renderItem. player becomes
        // landsManager.
        this.landList = new LandList<>(this, saveData, player);
        build();
    }

    @Override
    protected void load() {
        this.landList.load();
    }

    @Override
    protected int count() {
        return landList.count();
    }

    @Override
    protected void addFooter() {
    }

    @Override
    protected void renderItem(int slot, int position) {
        ClaimedLand land = landList.lands.get(position);
        // When no edit land is set, land.equals returns false for every entry, so the key falls
        // through to the own or plain variant.
        ClaimedLand editLand = ((PlayerLandData) saveData).editLand;

        // Camps get their own keys and a {time} placeholder. The cast to Camp relies on every
        // CAMP-type land being a Camp instance.
        if (land.getLandType() == LandType.CAMP) {
            ownershipStatus.addButton(this, land.equals(editLand) ? "camp_edit" : land.isOwner(saveData.getUID()) ? "camp_own" : "camp", slot, land.getIconOrDefault(),
                    new String[]{"{land}", "{chunks}", "{max-chunks}", "{time}"},
                    () -> new String[]{land.getColorName(), String.valueOf(land.getClaimedChunks()), MessageHelper.formatLimit(land.getMaxChunks(), getConfig()),
                            ((Camp) land).getTimeLeft((PlayerData) player)}, null, null, response -> handleClick(response.getClick(), land));
        } else {
            // For ordinary lands, {nation} shows the configured value.none text when the land has
            // no nation.
            ownershipStatus.addButton(this, land.equals(editLand) ? "land_edit" : land.isOwner(saveData.getUID()) ? "land_own" : "land", slot, land.getIconOrDefault(),
                    new String[]{"{land}", "{chunks}", "{max-chunks}", "{nation}"},
                    () -> new String[]{land.getColorName(), String.valueOf(land.getClaimedChunks()), MessageHelper.formatLimit(land.getMaxChunks(), getConfig()),
                            land.nation == null ? getConfig().getString("value.none") : land.nation.getColorName()}, null, null, response -> handleClick(response.getClick(), land));
        }
    }

    public boolean handleClick(ClickType type, ClaimedLand land) {
        if (type == ClickType.RIGHT) {
            new RelationMenu(player, saveData, land).open();
        } else {
            if (type == ClickType.SHIFT_LEFT) {
                ((PlayerLandData) saveData).setEditLand(land);
                // The refresh re-renders the entries so the edit key moves to the chosen land; for
                // example, a camp now shows camp_edit. This is the only path that returns true.
                refresh();
                return true;
            } else {
                new LandMenu(player, saveData, land, false).open();
            }
        }

        return false;
    }

    @Override
    protected void onInteraction() {
        ((PlayerLandData) player).setUserInteractionChange();
    }
}
