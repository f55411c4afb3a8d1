/*
 * Lists the pending membership requests of a land or nation, oldest first, and lets the viewer
 * reject, accept or inspect each one. load reads the requests from the holder and sorts them by
 * time, and populateItem acts on the click type: drop rejects, left click accepts, and any other
 * click opens details. For lands, acceptance goes through handleTrustRequest, which turns the
 * trust command's asynchronous result into a success flag plus a feedback message. Land holders
 * also get a button that toggles automatic acceptance, and changes are reported to the holder
 * through onInteractionChange.
 */
package me.selsarel.lands.gui.list;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.command.land.TrustCommand;
import me.selsarel.lands.command.NationTrustCommand;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.holder.AbstractMemberHolder;
import me.selsarel.lands.data.model.membership.MemberShipRequestBase;
import me.selsarel.lands.data.model.membership.PlayerMemberShipRequest;
import me.selsarel.lands.data.model.membership.NationMemberShipRequestImpl;
import me.selsarel.lands.core.nation.NationImpl;
import me.selsarel.lands.gui.playerinfo.PlayerInfoMenu;
import me.selsarel.lands.menus.inventory.single.relations.RelationsMenu;
import me.selsarel.lands.gui.land.VariousSettingsButton;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.memberholder.HolderType;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.utils.LandsLog;
import me.selsarel.lands.utils.time.TimeUtil;
import me.selsarel.lands.utils.gui.menu.paged.PagedMenu;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.utils.gui.buttons.types.simple.ActionButtons;
import me.selsarel.lands.utils.gui.buttons.types.simple.MenuButtons;
import me.selsarel.lands.utils.gui.buttons.types.simple.FeedbackMessages;

import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.jetbrains.annotations.NotNull;

public class MembershipRequestsMenu extends PagedMenu {

    private final AbstractMemberHolder holder;
    /**
     * Snapshot of the holder's requests taken by load, ordered by request time.
     */
    private List<MemberShipRequestBase> requests;

    public MembershipRequestsMenu(@NotNull PlayerContext context, @NotNull PlayerContext parentContext, AbstractMemberHolder holder) {
        super("membership-requests", context, parentContext);

        this.holder = holder;
        init();
    }

    /**
     * Trusts the player into the land's default area and maps each result to a boolean. A new
     * trust returns true, with a success message only when notifySuccess is set. SUCCESS_INVITED,
     * FAILURE_PLUGIN, FAILURE_SELF and FAILURE_ALREADY also return true. The remaining results
     * send their failure message and return false. An unlisted result throws inside thenApply, so
     * the returned future completes exceptionally.
     */
    public static CompletableFuture<Boolean> handleTrustRequest(PagedMenu menu, InventoryClickEvent event, @NotNull PlayerLandData player, UUID uuid, ClaimedLand land, TrustCommand.TrustMode mode, boolean notifySuccess) {
        return TrustCommand.trust(player, uuid, land.getDefaultAreaRaw(), mode, false).thenApply(result -> {
            switch (result) {
                case SUCCESS_TRUSTED:
                    if (notifySuccess) {
                        FeedbackMessages.send(menu, "success_player_trusted", event, new String[]{"{land}"}, () -> new String[]{land.getColorName()}, null, null);
                    }

                    return true;
                case SUCCESS_INVITED:
                case FAILURE_PLUGIN:
                case FAILURE_SELF:
                case FAILURE_ALREADY:
                    // handled without sending a message
                    return true;

                case FAILURE_ACCESS: {
                    FeedbackMessages.send(menu, "failure_noaccess", event, new String[]{"{object}", "{flag}"}, () -> new String[]{land.getWarName((LandPlayer) menu.player), Flags.PLAYER_TRUST.getName()}, null, null);
                    return false;
                }
                case FAILURE_WAR: {
                    FeedbackMessages.send(menu, "failure_current-war", event, new String[]{"{object}"}, () -> new String[]{land.getColorName()}, null, null);
                    return false;
                }
                case FAILURE_OWN_LAND: {
                    FeedbackMessages.send(menu, "failure_player_own-land", event);
                    return false;
                }
                case FAILURE_MAX_MEMBERS: {
                    FeedbackMessages.send(menu, "failure_land_max-members", event, new String[]{"{object}"}, () -> new String[]{land.getColorName()}, null, null);
                    return false;
                }
                case FAILURE_BANNED:
                    FeedbackMessages.send(menu, "failure_player_banned", event, new String[]{"{land}"}, () -> new String[]{land.getColorName()}, null, null);
                    return false;
                case FAILURE_PLAYER_MAX_LANDS: {
                    FeedbackMessages.send(menu, "failure_player_max-lands", event);
                    return false;
                }
                default:
                    throw new IllegalStateException("Unhandled trust response for request: " + result);
            }
        });
    }

    @Override
    protected void load() {
        // Ascending by getTime, so the earliest request fills the first slot; requests with times
        // 300, 100 and 200 are shown as 100, 200, 300.
        this.requests = holder.getCaptureFlags().stream()
                .sorted(Comparator.comparingLong(MemberShipRequestBase::getTime))
                .collect(Collectors.toList());
    }

    @Override
    protected int size() {
        return requests.size();
    }

    @Override
    protected void addButtons() {
        // The category and accept-setting buttons only exist for land holders; a nation holder
        // gets no extra buttons here.
        if (holder.getType() == HolderType.LAND) {
            final ClaimedLand land = (ClaimedLand) holder;

            VariousSettingsButton.addCategoryButton(land, this);
            ActionButtons.addButton(this, "membership_accept", null,
                    new String[]{"{status}", "{role}"}, () -> {
                        final AbstractArea area = land.getDefaultAreaRaw();
                        // {status} shows whether REQUEST_ACCEPT is set on the default area and
                        // {role} shows the entry role's colored name. A missing entry role throws
                        // a NullPointerException while rendering.
                        return new String[]{getFactory().getString(area.hasNaturalFlag(Flags.REQUEST_ACCEPT) ? "enabled" : "disabled"),
                                Objects.requireNonNull(area.getRoleByType(RoleType.ENTRY), "entry role can't be null").getColorName()};
                    }, null, null, event -> {
                        // The toggle is refused, returning false, unless the viewer passes the
                        // land's edit-permission check.
                        if (!VariousSettingsButton.checkEditPermission(land, this, (PlayerLandData) player, event)) {
                            return false;
                        }

                        land.getDefaultAreaRaw().toggleNaturalFlag(Flags.REQUEST_ACCEPT);
                        refresh();
                        return true;
                    });
        }
    }

    @Override
    protected void populateItem(int slot, int index) {
        final MemberShipRequestBase request = requests.get(index);

        MenuButtons.addButton(this, "object", slot, request.getItem(), new String[]{"{name}", "{time}"}, () ->
                new String[]{request.getName(), TimeUtil.format(player, TimeUtil.format(request.timestamp))}, null, null, event -> {
            // Drop rejects the request by removing it from the holder, with no further checks.
            if (event.getClick() == ClickType.DROP) {
                holder.removeCaptureFlag(request);
                refresh();
            } else if (event.getClick() == ClickType.LEFT) {
                // For a land, the request is treated as a player request and is removed only after
                // the trust future yields true. A failure anywhere in that chain, including an
                // unlisted trust result, is logged.
                if (holder instanceof ClaimedLand) {
                    final UUID uid = ((PlayerMemberShipRequest) request).getUID();
                    handleTrustRequest(this, event, (PlayerLandData) player, uid, (ClaimedLand) holder, TrustCommand.TrustMode.TRUST, false).thenAccept(b -> {
                        if (b) {
                            holder.removeCaptureFlag(request);
                            refresh();
                            reload();
                        }
                    }).exceptionally(e -> {
                        LandsLog.error("Failed to remove request", e);
                        return null;
                    });
                } else {
                    // For a nation, the request is treated as coming from a land, which is trusted
                    // into the nation synchronously and then removed from the holder right away.
                    NationTrustCommand.trust((NationImpl) holder, (ClaimedLand) ((NationMemberShipRequestImpl) request).getLand(), (PlayerLandData) player);
                    holder.removeCaptureFlag(request);
                    refresh();
                }
            } else if (request instanceof PlayerMemberShipRequest) {
                // Other clicks on a player request load that player's data asynchronously and open
                // the info menu via the scheduler at the viewer's entity; load errors are logged.
                Lands.getPlugin().getDatabase().loadPlayer(((PlayerMemberShipRequest) request).getUID())
                        .thenAccept(x -> LandsLog.getScheduler().runTaskAtEntity(player.getPlayer(), () -> new PlayerInfoMenu(player, x, null).open(), null))
                        .exceptionally(e -> {
                            LandsLog.error("Failed player retrieval for membership", e);
                            return null;
                        });
            } else {
                // Other clicks on any other request type open the holder's relations menu.
                new RelationsMenu(player, saveData, holder).open();
            }

            return true;
        });
    }

    @Override
    protected void onInteractionChange() {
        holder.setUserInteractionChange();
    }
}
