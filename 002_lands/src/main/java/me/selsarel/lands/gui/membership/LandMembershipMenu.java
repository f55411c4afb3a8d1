/*
 * Lists claimed lands of type LAND that the viewer can browse, optionally narrowed to one
 * category, so the viewer can join or inspect them. Each entry maps clicks to land info, sending a
 * membership request, revoking one, or the spawn click handler. The static helpers sendRequest,
 * revokeRequest and isLookingForMembers take any FlagMenu, so other menus can use them too. A land
 * counts as looking for members only when its category key is "members". sendRequest either trusts
 * the player at once or stores a request, depending on the land's REQUEST_ACCEPT flag.
 */
package me.selsarel.lands.gui.membership;

import java.sql.Timestamp;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.command.land.TrustCommand;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.common.gui.ItemFactory;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiFailureHelper;
import me.selsarel.lands.gui.list.AbstractListMenu;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.area.LandCategoryData;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.impl.membershiprequest.PlayerMemberShipRequest;
import me.selsarel.lands.map.ActionType;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.gui.admin.relations.ObjectInfoMenu;
import me.selsarel.lands.ui.land.settings.LandSettingsMenu;
import me.selsarel.lands.sorting.SortingContextBase;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LandMembershipMenu extends AbstractListMenu<Land> {
    /**
     * A null category means lands of every category are listed.
     */
    private LandCategoryData category;

    public LandMembershipMenu(AreaFilter filter, AreaFilter secondFilter, @NotNull SortingContextBase<Land> sorting, @Nullable LandCategoryData category) {
        super(filter, secondFilter, sorting);
        this.category = category;
        refresh();
    }

    public static void revokeRequest(ClaimedLand land, FlagMenu menu, InventoryClickEvent event, UUID uuid) {
        // Revoking only works on lands looking for members, and the success message appears only
        // when removeMembershipRequest returns true.
        if (isLookingForMembers(land)) {
            if (land.removeMembershipRequest(new PlayerMemberShipRequest(uuid, new Timestamp(System.currentTimeMillis())))) {
                menu.markChanged(land);
                GuiFailureHelper.sendFailure(menu, "success_membership-request_revoked", event);
            }
        }
    }

    public static void sendRequest(ClaimedLand land, FlagMenu menu, InventoryClickEvent event, UUID uuid) {
        // Players already trusted on the land cannot send a request.
        if (land.isTrusted(uuid)) {
            GuiFailureHelper.sendFailure(menu, "failure_player_trusted", event);
            return;
        }

        if (isLookingForMembers(land)) {
            LandPlayerBase landPlayer = (LandPlayerBase) menu.viewer;
            // If the PLAYER_TRUST action cannot be started, the method stops without sending
            // anything.
            if (landPlayer.tryStartAction(ActionType.PLAYER_TRUST).failed(landPlayer)) {
                return;
            }

            // Lands with auto-accept trust the player directly, others only store a request
            CompletableFuture<Boolean> future;
            // Lands whose default area has the natural REQUEST_ACCEPT flag trust the player at
            // once, through the console player, in auto-accept mode.
            if (land.defaultArea().hasNaturalFlag(Flags.REQUEST_ACCEPT)) {
                future = MembershipRequestsMenu.trustPlayer(menu, event, Lands.getPlugin().getDatabase().getConsolePlayer(),
                        uuid, land, TrustCommand.TrustMode.MEMBERSHIP_REQUEST_AUTO_ACCEPT, true);
            } else {
                // Otherwise trustPlayer runs in TEST mode, and the request is stored, the land
                // marked changed and a success message sent only when the future yields true.
                future = MembershipRequestsMenu.trustPlayer(menu, event, Lands.getPlugin().getDatabase().getConsolePlayer(),
                        uuid, land, TrustCommand.TrustMode.TEST, false).thenApply((b) -> {
                    if (b) {
                        land.addMembershipRequest(new PlayerMemberShipRequest(uuid, new Timestamp(System.currentTimeMillis())));
                        menu.markChanged(land);
                        GuiFailureHelper.sendFailure(menu, "success_membership-request_sent", event);
                    }

                    return b;
                });
            }

            // handle runs after both normal and exceptional completion. It logs any error and then
            // calls setCurrentAction with PLAYER_TRUST in both cases.
            future.handle((b, e) -> {
                if (e != null) {
                    LandsLogger.logError("Failed to handle trust", e);
                }

                landPlayer.setCurrentAction(ActionType.PLAYER_TRUST);
                return null;
            });
        } else {
            GuiFailureHelper.sendFailure(menu, "failure_membership-request_not-looking", event);
        }
    }

    public static boolean isLookingForMembers(ClaimedLand land) {
        // The category key is compared case-insensitively, so "Members" matches. A land with no
        // category is never counted as looking.
        LandCategoryData landCategory = land.getCategoryOrNull();
        return landCategory != null && landCategory.getKey().equalsIgnoreCase("members");
    }

    @Override
    protected void loadItems() {
        // Keeps only lands of type LAND and, when a category is selected, only lands whose
        // category equals it.
        this.items = filterItems(viewer.getPlayer()).filter(land -> land.getLandType() == LandType.LAND && (category == null || Objects.equals(land.getCategory(), category))).collect(Collectors.toList());
    }

    @Override
    protected void addButtons() {
        super.addButtons();
        GuiItemHelper.addItem(this, "toggle-category", null, new String[]{"{category}"}, () -> {
            // Shows the "all" message when no category is selected.
            return new String[]{this.category == null ? this.getMessages().getString("all") : this.category.getName()};
        }, "{description}", () -> {
            // No description is shown while all categories are listed.
            return this.category == null ? null : this.category.getDescription();
        }, (event) -> {
            this.nextCategory();
            return true;
        });
    }

    @Override
    protected void addEntry(int slot, int index) {
        ClaimedLand land = (ClaimedLand) this.items.get(index);

        // Lands looking for members use the "land_looking" item config instead of "land". Sorting
        // placeholders are appended when a sorting context is present.
        GuiItemHelper.addItem(this, "land" + (isLookingForMembers(land) ? "_looking" : ""), slot, land.getIconOrOwnerHead(), concatArrays(new String[]{"{land}", "{owner}", "{category}"}, sorting == null ? null : sorting.getPlaceholders()), () -> {
            LandCategoryData category = land.getCategoryOrNull();
            // The sort values use the 1-based rank index + 1 and the second row ([1]) of
            // handleParseMenuItem. The category shows "value.none" when the land has none.
            return concatArrays(new String[]{land.getColorName(), LandsLogger.getLands().getNameCache().getOfflineData(land.getOwnerUID()).getName(), category == null ? getMessages().getString("value.none") : category.getName()}, this.sorting == null ? null : this.sorting.handleParseMenuItem(index + 1, land)[1]);
        }, "{title}", () -> {
            return ItemFactory.splitLore(land.getTitleMessage((LandPlayer) viewer), 50);
        }, (event) -> {
            // Right click opens land info, shift-left sends a request, shift-right revokes it, and
            // any other click goes to the spawn handler.
            switch (event.getClick()) {
                case RIGHT:
                    (new ObjectInfoMenu(this.viewer, target, land)).open();
                    break;
                case SHIFT_LEFT:
                    sendRequest(land, this, event, target.getUID());
                    break;
                case SHIFT_RIGHT:
                    revokeRequest(land, this, event, target.getUID());
                    break;
                default:
                    LandSettingsMenu.handleSpawnClick((LandPlayerBase) viewer, this, event, land);
            }

            // Every click returns false, whatever branch was taken.
            return false;
        });
    }

    private void nextCategory() {
        // The category config supplies the next category after the current one, and the list is
        // reloaded to match.
        this.category = Lands.getPlugin().getCategoryConfig().getNextCategory(this.category);
        loadItems();
    }
}
