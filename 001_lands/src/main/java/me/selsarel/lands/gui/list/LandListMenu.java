/*
 * Paged list of lands, narrowed first by the base class's public filter, then to the LAND type and
 * an optional category. Each slot shows a land's name, owner, category and sorting values. Clicks
 * open the info view, send or revoke a membership request, or spawn the player at the land. The
 * static request helpers only act on lands whose category key is members. A category button cycles
 * through the configured categories, where null means all lands.
 */
package me.selsarel.lands.gui.list;

import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.command.land.TrustCommand;
import me.selsarel.lands.common.LandsLog;
import me.selsarel.lands.common.inventory.TextUtil;
import me.selsarel.lands.common.inventory.element.builder.menu.ButtonFactory;
import me.selsarel.lands.common.inventory.element.builder.menu.ItemFactory;
import me.selsarel.lands.common.inventory.element.builder.menu.MessageSender;
import me.selsarel.lands.common.inventory.menu.paged.Menu;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.gui.admin.relations.ObjectInfoMenu;
import me.selsarel.lands.gui.land.LandMenu;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.LandCategoryData;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.data.model.membership.PlayerMemberShipRequest;
import me.selsarel.lands.sorting.LeaderboardContext;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LandListMenu extends AbstractListMenu<Land> {
    /**
     * Null means no category filter, and the button cycles this value through the category config.
     */
    private LandCategoryData category;

    public LandListMenu(PlayerContext playerContext, PlayerContext landPlayer, @NotNull LeaderboardContext<Land> context, @Nullable LandCategoryData category) {
        super(playerContext, landPlayer, context);
        this.category = category;
        init();
    }

    /**
     * Does nothing when the land is not looking for members; otherwise it removes the request
     * entry for this UUID and sends a confirmation.
     */
    public static void revokeRequest(ClaimedLand claimedLand, Menu menu, InventoryClickEvent event, UUID uuid) {
        if (isLookingForMembers(claimedLand)) {
            claimedLand.removeCaptureFlag(new PlayerMemberShipRequest(uuid, System.currentTimeMillis()));
            MessageSender.sendMessage(menu, "success_membership-request_revoked", event);
        }
    }

    /**
     * Checks run in order: already trusted, then looking for members, then whether requests are
     * accepted automatically.
     */
    public static void sendRequest(ClaimedLand claimedLand, Menu menu, InventoryClickEvent event, UUID uuid) {
        if (claimedLand.isTrusted(uuid)) {
            MessageSender.sendMessage(menu, "failure_player_trusted", event);
            return;
        }

        if (isLookingForMembers(claimedLand)) {
            // With the REQUEST_ACCEPT flag the player is trusted directly in TRUST mode; otherwise
            // TEST mode only checks eligibility, and the request is stored if the check passes.
            if (claimedLand.getDefaultAreaRaw().hasNaturalFlag(Flags.REQUEST_ACCEPT)) {
                MembershipRequestsMenu.handleTrustRequest(menu, event, Lands.getPlugin().getDatabase().getConnection(), uuid, claimedLand, TrustCommand.TrustMode.TRUST, true);
            } else {
                MembershipRequestsMenu.handleTrustRequest(menu, event, Lands.getPlugin().getDatabase().getConnection(), uuid, claimedLand, TrustCommand.TrustMode.TEST, false)
                        .thenAccept(b -> {
                            if (b) {
                                claimedLand.addCaptureFlag(new PlayerMemberShipRequest(uuid, System.currentTimeMillis()));
                                MessageSender.sendMessage(menu, "success_membership-request_sent", event);
                            }
                        })
                        .exceptionally(e -> {
                            LandsLog.error("Failed to add request", e);
                            return null;
                        });
            }
        } else {
            MessageSender.sendMessage(menu, "failure_membership-request_not-looking", event);
        }
    }

    public static boolean isLookingForMembers(ClaimedLand claimedLand) {
        LandCategoryData landCategory = claimedLand.getLandCategory();
        // A land with no category is never looking, and the key comparison ignores case, so
        // MEMBERS also matches.
        return landCategory != null && landCategory.getKey().equalsIgnoreCase("members");
    }

    @Override
    protected void load() {
        // A null category keeps every LAND; otherwise the land's category must equal the selected
        // one.
        items = filterItems(playerContext.getPlayer())
                .filter(land -> land.getLandType() == LandType.LAND && (category == null || Objects.equals(land.getCategory(), category)))
                .collect(Collectors.toList());
    }

    @Override
    protected void addButtons() {
        super.addButtons();
        // Shows the "all" message when no category is selected, and the description line is null
        // in that case.
        ButtonFactory.addButton(this,
                "toggle-category",
                null,
                new String[]{"{category}"},
                () -> new String[]{category == null ? getMessages().getString("all") : category.getName()},
                "{description}",
                () -> category == null ? null : category.getDescription(),
                event -> {
                    cycleCategory();
                    return true;
                });
    }

    @Override
    protected void populateItem(int slot, int index) {
        ClaimedLand claimedLand = (ClaimedLand) items.get(index);

        ItemFactory.addItem(this,
                "land" + (isLookingForMembers(claimedLand) ? "_looking" : ""),
                slot,
                claimedLand.getIcon(),
                concatArrays(new String[]{"{land}", "{owner}", "{category}"}, sorting == null ? null : sorting.getPlaceholders()),
                () -> {
                    LandCategoryData landCategory = claimedLand.getLandCategory();

                    return concatArrays(new String[]{
                                    claimedLand.getColorName(),
                                    LandsLog.getInstance().getPlayerManager().getPlayer(claimedLand.getOwnerUID()).getName(),
                                    landCategory == null ? playerContext.getMessages().getString("value.none") : landCategory.getName()
                            },
                            sorting == null ? null : sorting.handleParseMenuItem(index + 1, claimedLand)[1]);
                },
                "{title}",
                () -> TextUtil.wrapText(claimedLand.getTitleMessage(playerContext.getPlayer()), 50),

                event -> {
                    // Right-click opens info, shift-left sends and shift-right revokes a request
                    // for the viewed player's UID, and any other click goes to the spawn handler.
                    switch (event.getClick()) {
                        case RIGHT:
                            new ObjectInfoMenu(playerContext, landPlayer, claimedLand).open(); // right-click to open object info
                            break;
                        case SHIFT_LEFT:
                            sendRequest(claimedLand, this, event, landPlayer.getUID());
                            break;
                        case SHIFT_RIGHT:
                            revokeRequest(claimedLand, this, event, landPlayer.getUID());
                            break;
                        default:
                            LandMenu.handleSpawn((PlayerLandData) playerContext, this, event, claimedLand);
                            break;
                    }
                    return false;
                }
        );
    }

    private void cycleCategory() {
        // Asks the category config for the category after the current one, and load runs again so
        // the items match at once.
        category = Lands.getPlugin().getCategoryConfig().getNext(category);
        load();
    }
}
