package me.selsarel.lands.gui.menu.lands.list.player;

import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.camp.Camp;
import me.selsarel.lands.UhzX.RLHXh.invite.NationImpl;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.framework.gui.button.impl.inventory.InventoryButton;
import me.selsarel.lands.framework.gui.button.impl.inventory.InventoryButtons;
import me.selsarel.lands.framework.gui.menu.inventory.FlagMenu;
import me.selsarel.lands.framework.gui.model.item.inventory.InventoryItem;
import me.selsarel.lands.framework.gui.model.state.inventory.AreaInfo;
import me.selsarel.lands.gui.menu.land.info.LandInfoMenu;
import me.selsarel.lands.ui.land.settings.LandSettingsMenu;
import me.selsarel.lands.util.MessageUtils;

import org.bukkit.event.inventory.ClickType;

public class PlayerLandsForm extends FlagMenu {

    private final LandList<FlagMenu, AreaInfo, InventoryItem, InventoryButton> landList;

    public PlayerLandsForm(LandPlayerBase landsPlugin, LandPlayerBase player) {
        super("player_lands", landsPlugin, player);

        // Assigned before init(), because load() and getElementCount() both read landList.
        this.landList = new LandList<>(this, player, landsPlugin);

        this.init();
    }

    @Override
    protected void load() {
        landList.load();
    }

    @Override
    protected int getElementCount() {
        return landList.getSize();
    }

    @Override
    protected void setupButtons() {
    }

    @Override
    protected void addElement(int index, int buttonIndex) {
        // buttonIndex picks the land from the sorted list, while index is the slot the button goes
        // into.
        final ClaimedLand land = landList.lands.get(buttonIndex);
        final ClaimedLand editLand = ((LandPlayerBase) player).getEditLand();

        if (land.getLandType() == LandType.CAMP) {
            // The edit-land key wins over the owner key. The cast to Camp holds because the type
            // is CAMP.
            InventoryButtons.set(this, land.equals(editLand) ? "camp_edit" : (land.isOwner(player.getUID()) ? "camp_own" : "camp"), index, land.getIcon(), new String[]{"{land}", "{chunks}", "{max-chunks}", "{time}"}, () -> new String[]{land.getColorName(), String.valueOf(land.getChunkCountNoFlags()), MessageUtils.formatLimit(land.getMaxChunks(), getMessages()), ((Camp) land).getRemainingTime((PlayerData) viewer)}, null, null, (response) -> {
                return handleClick(response.getClick(), land);
            });
        } else {
            InventoryButtons.set(this, land.equals(editLand) ? "land_edit" : (land.isOwner(player.getUID()) ? "land_own" : "land"), index, land.getIcon(), new String[]{"{land}", "{chunks}", "{max-chunks}", "{nation}"}, () -> {
                final NationImpl nation = land.getNation();
                // A land with no nation shows the "value.none" message instead of a name.
                return new String[]{land.getColorName(), String.valueOf(land.getChunkCountNoFlags()), MessageUtils.formatLimit(land.getMaxChunks(), getMessages()), nation == null ? getMessages().getString("value.none") : nation.getColorName()};
            }, null, null, (response) -> {
                return handleClick(response.getClick(), land);
            });
        }
    }

    /**
     * Right click opens the info menu. Shift-left makes this the edit land and reopens the menu.
     * Any other click opens settings. Only shift-left returns true.
     */
    public boolean handleClick(ClickType click, ClaimedLand land) {
        if (click == ClickType.RIGHT) {
            new LandInfoMenu(viewer, player, land).open();
            return false;
        } else if (click == ClickType.SHIFT_LEFT) {
            final LandPlayerBase landPlayer = (LandPlayerBase) player;
            landPlayer.setEditLand(land);
            // Reopening rebuilds the buttons, so the "_edit" key moves to the newly chosen land.
            reopen(landPlayer);
            return true;
        } else {
            new LandSettingsMenu(viewer, player, land, false).open();
        }

        return false;
    }
}
