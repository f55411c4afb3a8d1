/*
 * Menu listing the lands of the player passed to the constructor, one item per land. Clicks open
 * the info menu, set the edit land, or open the land settings. A LandList loads and counts the
 * lands, putting owned lands first and ordering each group by name in reverse. addEntry looks
 * lands up in that list by position.
 */
package me.selsarel.lands.gui.menu.lands.list.player;

import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.camp.Camp;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.framework.gui.item.setting.impl.FlagSettingImpl;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.value.state.info.AreaInfo;
import me.selsarel.lands.gui.admin.relations.ObjectInfoMenu;
import me.selsarel.lands.ui.land.settings.LandSettingsMenu;
import me.selsarel.lands.util.MessageUtils;

import org.bukkit.event.inventory.ClickType;

public class PlayerLandsForm extends FlagMenu {

    private final LandList<FlagMenu, AreaInfo, FlagValue, FlagSettingImpl> landList;

    public PlayerLandsForm(LandPlayerBase landsPlugin, LandPlayerBase player) {
        super("player_lands", landsPlugin, player);

        // Assigned before init(), because loadItems() and getItemCount() both read landList.
        this.landList = new LandList<>(this, player, landsPlugin);

        this.init();
    }

    @Override
    protected void loadItems() {
        landList.loadItems();
    }

    @Override
    protected int getItemCount() {
        return landList.getItemCount();
    }

    @Override
    protected void addButtons() {
    }

    @Override
    protected void addEntry(int index, int buttonIndex) {
        // buttonIndex is a position in landList.lands, so loadItems must have run before entries
        // are added.
        final ClaimedLand land = landList.lands.get(buttonIndex);
        // Edit land and ownership are read from the target, while the camp's remaining-time text
        // is built for the viewer.
        final ClaimedLand editLand = ((LandPlayerBase) target).getEditLandOrNull();

        // The item key is picked in the order edit, then own, then plain. A land that is both the
        // target's edit land and owned by the target uses the edit key, such as camp_edit or
        // land_edit.
        if (land.getLandType() == LandType.CAMP) {
            GuiItemHelper.addItem(this, land.equals(editLand) ? "camp_edit" : (land.isOwner(target.getUID()) ? "camp_own" : "camp"), index, land.getIcon(), new String[]{"{land}", "{chunks}", "{max-chunks}", "{time}"}, () -> new String[]{land.getColorName(), String.valueOf(land.getChunkCountNoFlags()), MessageUtils.formatLimit(land.getMaxChunks(), getMessages()), ((Camp) land).getRemainingText((PlayerData) viewer)}, null, null, (response) -> {
                return handleClick(response.getClick(), land);
            });
        } else {
            GuiItemHelper.addItem(this, land.equals(editLand) ? "land_edit" : (land.isOwner(target.getUID()) ? "land_own" : "land"), index, land.getIcon(), new String[]{"{land}", "{chunks}", "{max-chunks}", "{nation}"}, () -> {
                // A land without a nation shows the value.none message for {nation}.
                final NationImpl nation = land.getNation();
                return new String[]{land.getColorName(), String.valueOf(land.getChunkCountNoFlags()), MessageUtils.formatLimit(land.getMaxChunks(), getMessages()), nation == null ? getMessages().getString("value.none") : nation.getColorName()};
            }, null, null, (response) -> {
                return handleClick(response.getClick(), land);
            });
        }
    }

    /**
     * A right click opens the info menu. A shift-left click makes this land the target's edit land
     * and reopens the menu so the edit key shows. Every other click opens LandSettingsMenu with
     * false as its last argument.
     */
    public boolean handleClick(ClickType click, ClaimedLand land) {
        if (click == ClickType.RIGHT) {
            new ObjectInfoMenu(viewer, target, land).open();
            return false;
        } else if (click == ClickType.SHIFT_LEFT) {
            final LandPlayerBase landPlayer = (LandPlayerBase) target;
            landPlayer.setEditLand(land);
            reopen();
            // Only the shift-left branch returns true; every other click returns false.
            return true;
        } else {
            new LandSettingsMenu(viewer, target, land, false).open();
        }

        return false;
    }
}
