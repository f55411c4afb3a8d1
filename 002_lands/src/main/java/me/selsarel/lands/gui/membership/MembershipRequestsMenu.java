package me.selsarel.lands.gui.membership;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.holder.Changeable;
import me.selsarel.lands.api.memberholder.HolderType;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.command.land.TrustCommand;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiFailureHelper;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.gui.admin.relations.ObjectInfoMenu;
import me.selsarel.lands.gui.area.members.TrustedPlayersMenu;
import me.selsarel.lands.ui.land.settings.LandVariousMenu;
import me.selsarel.lands.bedrock.sync.OwnerHelper;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.impl.membershiprequest.BaseMemberShipRequest;
import me.selsarel.lands.impl.membershiprequest.LandMemberShipRequestImpl;
import me.selsarel.lands.impl.membershiprequest.PlayerMemberShipRequest;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.map.ActionType;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Lists the pending membership requests of one holder, which is either a land or a nation, oldest
 * first. The holder is also reported as this menu's owner.
 */
public class MembershipRequestsMenu extends FlagMenu implements OwnerHelper {

    private AbstractMemberHolder holder;
    private List<BaseMemberShipRequest> members;

    public MembershipRequestsMenu(@NotNull AreaFilter filter, @NotNull AreaFilter secondFilter, AbstractMemberHolder holder) {
        super("membership-requests", filter, secondFilter);
        // The holder is assigned before init() because the overrides below read this.holder
        // without a null check.
        accepts(holder);
        init();
    }

    /**
     * Completes with true only for SUCCESS_TRUSTED and SUCCESS_INVITED. The trusted message is
     * sent only when notify is set, and an invite sends nothing. Failure messages are sent
     * whatever notify says, except PLUGIN, SELF and ALREADY, which stay silent.
     */
    public static CompletableFuture<Boolean> trustPlayer(
            FlagMenu menu,
            InventoryClickEvent event,
            @NotNull LandPlayerBase player,
            UUID uuid,
            ClaimedLand land,
            TrustCommand.TrustMode mode,
            boolean notify
    ) {
        return TrustCommand.trust(player, uuid, land.defaultArea(), mode, false).thenApply(result -> {
            switch (result) {
                case SUCCESS_TRUSTED: {
                    if (notify)
                        GuiFailureHelper.sendFailure(menu, "success_player_trusted", event, new String[]{"{land}"}, () -> new String[]{land.getColorName()}, null, null);

                    return true;
                }
                case SUCCESS_INVITED: {
                    return true;
                }
                case FAILURE_PLUGIN:
                case FAILURE_SELF:
                case FAILURE_ALREADY: {
                    return false;
                }
                case FAILURE_ACCESS: {
                    GuiFailureHelper.sendFailure(menu, "failure_noaccess", event, new String[]{"{object}", "{flag}"}, () -> new String[]{land.getWarName(menu.viewer), Flags.PLAYER_TRUST.getName()}, null, null);
                    return false;
                }
                case FAILURE_WAR: {
                    GuiFailureHelper.sendFailure(menu, "failure_current-war", event, new String[]{"{object}"}, () -> new String[]{land.getColorName()}, null, null);
                    return false;
                }
                case FAILURE_OWN_LAND: {
                    GuiFailureHelper.sendFailure(menu, "failure_player_own-land", event);
                    return false;
                }
                case FAILURE_MAX_MEMBERS: {
                    GuiFailureHelper.sendFailure(menu, "failure_land_max-members", event, new String[]{"{object}"}, () -> new String[]{land.getColorName()}, null, null);
                    return false;
                }
                case FAILURE_BANNED: {
                    GuiFailureHelper.sendFailure(menu, "failure_player_banned", event, new String[]{"{land}"}, () -> new String[]{land.getColorName()}, null, null);
                    return false;
                }
                case FAILURE_PLAYER_MAX_LANDS: {
                    GuiFailureHelper.sendFailure(menu, "failure_player_max-lands", event);
                    return false;
                }
                // The throw happens inside thenApply. The returned future therefore completes
                // exceptionally and the caller does not see the exception directly.
                default: {
                    throw new IllegalStateException("Unhandled trust response for request: " + result);
                }
            }
        });
    }

    @Override
    public boolean accepts(@NotNull AbstractMemberHolder newHolder) {
        this.holder = newHolder;
        return true;
    }

    @NotNull
    public AbstractMemberHolder getHolder() {
        return this.holder;
    }

    @Override
    protected void loadItems() {
        // Sorted ascending by request time, so index 0 is the oldest request and the page order
        // follows it.
        this.members = this.holder.getMembershipRequests().stream().sorted(Comparator.comparing(request -> request.time)).collect(Collectors.toList());
    }

    @Override
    protected int getItemCount() {
        return this.members.size();
    }

    @Override
    protected void addButtons() {
        // Only lands get the auto-accept toggle. A nation holder gets no static items.
        if (this.holder.getType() == HolderType.LAND) {
            ClaimedLand land = (ClaimedLand) holder;
            LandVariousMenu.setupCategory(land, this);
            GuiItemHelper.addItem(this, "membership_accept", null, new String[]{"{status}", "{role}"}, () -> {
                AbstractArea area = land.defaultArea();
                // Throws NullPointerException with this message if the default area has no entry
                // role.
                return new String[]{this.getMessages().getString(area.hasNaturalFlag(Flags.REQUEST_ACCEPT) ? "enabled" : "disabled"), Objects.requireNonNull(area.getRole(RoleType.ENTRY), "entry role can't be null").getColorName()};
            }, null, null, event -> {
                // Without edit permission the click is refused and the flag stays unchanged.
                if (!LandVariousMenu.checkEditPermission(land, this, (LandPlayerBase) this.viewer, event)) {
                    return false;
                }

                AbstractArea area = land.defaultArea();
                area.toggleNaturalFlag(Flags.REQUEST_ACCEPT);
                // The toggled area is marked changed.
                markChanged(area);
                return true;
            });
        }
    }

    @Override
    protected void addEntry(int slot, int index) {
        BaseMemberShipRequest request = this.members.get(index);
        GuiItemHelper.addItem(this, "object", slot, request.getItem(), new String[]{"{name}", "{time}"}, () -> new String[]{request.getName(), TimeFormatter.format(this.viewer, TimeFormatter.elapsedSince(request.time.getTime()))}, null, null, event -> {
            // Drop declines the request. The holder is marked changed only if a request was
            // actually removed.
            if (event.getClick() == ClickType.DROP) {
                if (this.holder.removeMembershipRequest(request)) {
                    this.markChanged((Changeable) this.holder);
                }
            } else if (event.getClick() == ClickType.LEFT) {
                if (this.holder instanceof ClaimedLand) {
                    LandPlayerBase player = (LandPlayerBase) this.viewer;

                    // While a trust action is already in progress for this player, the click is
                    // ignored.
                    if (player.tryStartAction(ActionType.PLAYER_TRUST).failed(player)) {
                        return false;
                    }

                    // On a land, every request is cast to PlayerMemberShipRequest; any other type
                    // throws ClassCastException.
                    UUID playerUUID = (((PlayerMemberShipRequest) request).getPlayerUUID());

                    // Notify is false, so a successful trust shows no chat message. The list is
                    // rebuilt only when the result is true.
                    trustPlayer(this, event, (LandPlayerBase) this.viewer, playerUUID, (ClaimedLand) this.holder, TrustCommand.TrustMode.TRUST, false).handle((b, e) -> {
                        if (e == null) {
                            if (b) {
                                this.holder.removeMembershipRequest(request);
                                this.markChanged((Changeable) this.holder);
                                refresh();
                            }
                        } else {
                            LandsLogger.error("Failed to trust", e);
                        }

                        // handle runs on both success and failure, so the trust action is always
                        // finished, even after an exception.
                        player.setCurrentAction(ActionType.PLAYER_TRUST);
                        return null;
                    });
                    return false;
                } else {
                    // In a nation menu, requests must be land requests and the holder must be a
                    // NationImpl.
                    LandMemberShipRequestImpl landRequest = (LandMemberShipRequestImpl) request;
                    NationImpl nation = (NationImpl) this.holder;
                    if (me.selsarel.lands.command.nation.TrustCommand.trust(nation, landRequest.getLandData(), (LandPlayerBase) this.viewer) == me.selsarel.lands.command.nation.TrustCommand.TrustResult.SUCCESS_TRUSTED) {
                        // The land data is saved and published only after the nation save
                        // completes.
                        nation.save().thenCompose(v -> landRequest.getLandData().saveAndPublishToRedis());
                    }
                }
            } else {
                // Any other click type only opens details. A player request opens that player's
                // info, and anything else opens this holder's overview.
                if (request instanceof PlayerMemberShipRequest) {
                    // The player data is loaded asynchronously; the info menu opens once it is in.
                    TrustedPlayersMenu.openPlayer(this.viewer, null, ((PlayerMemberShipRequest) request).getPlayerUUID());
                } else {
                    new ObjectInfoMenu(this.viewer, this.target, this.holder).open();
                }
            }

            return true;
        });
    }

    @Override
    public @NotNull AbstractMemberHolder getOwner() {
        return getHolder();
    }
}
