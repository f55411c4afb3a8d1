/*
 * Lists admin-type lands in a paged menu and lets the viewer turn an existing land into an admin
 * land, turn one back into a normal land, or delete one. load filters the full land set from the
 * database down to admin lands, and size and populateItem page over that cached list. Each entry
 * opens the land's own management menu. The add, convert and delete buttons all prompt for a land
 * name through chat input and look it up by name before acting.
 */
package me.selsarel.lands.gui.admin;

import java.util.List;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.command.manage.LandMenuFactory;
import me.selsarel.lands.utils.LandsLog;
import me.selsarel.lands.utils.gui.SkinHeadFactory;
import me.selsarel.lands.utils.gui.menu.paged.PagedMenu;
import me.selsarel.lands.utils.message.Messages2;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.teleport.ChatInputRequest;
import me.selsarel.lands.utils.gui.buttons.types.simple.ActionButtons;
import me.selsarel.lands.utils.gui.buttons.types.simple.MenuButtons;
import me.selsarel.lands.api.events.land.DeleteReason;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.area.ClaimedLand;

import org.bukkit.ChatColor;

public class AdminLandsMenu extends PagedMenu {

    /**
     * Cached admin lands, filled by load and shrunk in place by selectAdminLand after a successful
     * delete or convert; the indices passed to populateItem refer to this list.
     */
    private List<ClaimedLand> lands;

    public AdminLandsMenu(PlayerContext context, PlayerContext parentContext) {
        super("admin_lands", context, parentContext);
        init();
    }

    @Override
    protected void load() {
        // Scans every land the database returns and keeps only those whose type is ADMIN; with
        // five lands of which two are admin, size() reports 2.
        this.lands = Lands.getPlugin().getDatabase().getAllLands().stream().filter(land -> land.getLandType() == LandType.ADMIN).collect(Collectors.toList());
    }

    @Override
    protected int size() {
        return lands.size();
    }

    @Override
    protected void addButtons() {
        ActionButtons.addButton(this, "add", event -> {
            // The chat callback looks up the typed name and reports an unknown name in red.
            // Otherwise it converts the land to ADMIN with the viewer as actor, and saves only
            // when the conversion reports success.
            LandsLog.getManagers().getChatInputs().request(player, ChatInputRequest.InputType.STRING, this, input -> {
                final String s = input.getValueString(true);

                final ClaimedLand land = Lands.getPlugin().getDatabase().getLandByName(s);
                if (land == null) {
                    Messages2.getInstance().send(player.getPlayer(), ChatColor.RED + "A land with the name " + ChatColor.DARK_RED + s + ChatColor.RED + " does not exist. " + ChatColor.GRAY + "Typo?");
                    return false;
                }

                if (land.convertTo(LandType.ADMIN, (PlayerLandData) player)) {
                    land.save();
                    return true;
                }

                return false;
            });

            return false;
        });

        ActionButtons.addButton(this, "convert", event -> {
            selectAdminLand(false);
            return false;
        });

        ActionButtons.addButton(this, "delete", event -> {
            selectAdminLand(true);
            return false;
        });
    }

    @Override
    protected void populateItem(int slot, int index) {
        final ClaimedLand land = lands.get(index);

        MenuButtons.addButton(this, "object", slot, land.getIcon(), new String[]{"{land}"}, () -> new String[]{land.getColorName()},
                "{title}", () -> SkinHeadFactory.createTitle(land.getTitleMessage(null), 50), event -> {
                    LandMenuFactory.create(player, saveData, land, false).open();
                    return false;
                });
    }

    /**
     * Shared by the convert and delete buttons: the typed name must resolve to a land whose type
     * is ADMIN, otherwise a red message is sent and the callback returns false.
     */
    private void selectAdminLand(boolean deleteLand) {
        LandsLog.getManagers().getChatInputs().request(player, ChatInputRequest.InputType.STRING, this, input -> {
            final String s = input.getValueString(true);

            final ClaimedLand land = Lands.getPlugin().getDatabase().getLandByName(s);
            if (land == null) {
                Messages2.getInstance().send(player.getPlayer(), ChatColor.RED + "A land with the name " + ChatColor.DARK_RED + s + ChatColor.RED + " does not exist. " + ChatColor.GRAY + "Typo?");
                return false;
            }

            if (land.landType != LandType.ADMIN) {
                Messages2.getInstance().send(player.getPlayer(), ChatColor.RED + "The land " + land.getColorName() + ChatColor.RED + " is not a admin land.");
                return false;
            }

            if (deleteLand) {
                // Deletion completes asynchronously, and the land leaves the cached list only when
                // the future yields true. The callback itself already returns true once the delete
                // has been started.
                land.delete((LandPlayer) player, DeleteReason.ADMIN).thenAccept(b -> {
                    if (b) {
                        lands.remove(land);
                    }
                });
            } else {
                // Conversion back to LAND type is synchronous, so a refused conversion returns
                // false before the list or the interaction flag is touched.
                if (!land.convertTo(LandType.LAND, (PlayerLandData) player)) {
                    return false;
                }

                lands.remove(land);
                land.setUserInteractionChange();
            }

            return true;
        });
    }
}
