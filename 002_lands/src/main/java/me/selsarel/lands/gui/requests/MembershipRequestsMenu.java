/*
 * Paged menu that lists the membership requests of a land or nation, oldest first. Each request is
 * a slot button. A drop click removes it, and a left click accepts it: a land trusts the
 * requesting player, and a nation accepts the requesting land. Any other click opens a details
 * menu. Land holders also get the request action buttons and a toggle for the REQUEST_ACCEPT flag
 * on the default area. The static trustPlayer is the shared asynchronous path that turns a trust
 * response into a chat message and a boolean.
 */
package me.selsarel.lands.gui.requests;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.memberholder.HolderType;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.commands.nation.NationInviteHandler;
import me.selsarel.lands.commands.trust.TrustHandler;
import me.selsarel.lands.core.PluginUtil;
import me.selsarel.lands.core.gui.item.menu.button.ButtonFactory;
import me.selsarel.lands.core.gui.item.menu.button.MenuMessages;
import me.selsarel.lands.core.gui.item.menu.button.SlotButtonFactory;
import me.selsarel.lands.core.gui.menu.base.GuiMenu;
import me.selsarel.lands.core.player.PlayerFilter;
import me.selsarel.lands.utils.TimeUtils;
import me.selsarel.lands.data.model.holder.MemberHolder;
import me.selsarel.lands.data.model.land.LandAreaImpl;
import me.selsarel.lands.land.impl.LandImpl;
import me.selsarel.lands.data.model.nation.LandNation;
import me.selsarel.lands.player.impl.LandPlayerImpl;
import me.selsarel.lands.data.model.request.LandRequest;
import me.selsarel.lands.data.model.request.MembershipRequest;
import me.selsarel.lands.data.model.request.PlayerRequest;
import me.selsarel.lands.gui.menu.role.PlayerMenu;
import me.selsarel.lands.gui.menu.role.actions.RequestActions;
import me.selsarel.lands.gui.menu.role.request.MemberRequestMenu;

import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.jetbrains.annotations.NotNull;

public class MembershipRequestsMenu extends GuiMenu {
    private final MemberHolder holder;
    private List<MembershipRequest> requests;

    public MembershipRequestsMenu(
            @NotNull PlayerFilter viewer,
            @NotNull PlayerFilter target,
            MemberHolder holder) {
        super("membership-requests", viewer, target);

        this.holder = holder;
        init();
    }

    /**
     * Trusts the player on the land's default area and completes with true only when the caller
     * may treat the request as handled. SUCCESS_INVITED, FAILURE_ALREADY, FAILURE and FAILURE_SELF
     * also give true, with no message. successMessage only controls whether SUCCESS_TRUSTED sends
     * its message.
     */
    public static CompletableFuture<Boolean> trustPlayer(GuiMenu menu, InventoryClickEvent event, @NotNull LandPlayerImpl landPlayer, UUID uuid, LandImpl land, TrustHandler.TrustAction action, boolean successMessage) {
        return TrustHandler.trust(landPlayer, uuid, land.getDefaultArea(), action, false).thenApply(trustResponse -> {
            switch (trustResponse) {
                case FAILURE_PLAYER_MAX_LANDS: {
                    MenuMessages.send(menu, "failure_player_max-lands", event);
                    return false;
                }

                case FAILURE_BANNED: {
                    MenuMessages.send(menu, "failure_player_banned", event, new String[]{"{land}"},
                            () -> new String[]{land.getColorName()}, null, null);
                    return false;
                }

                case SUCCESS_TRUSTED: {
                    if (successMessage)
                        MenuMessages.send(menu, "success_player_trusted", event, new String[]{"{land}"},
                                () -> new String[]{land.getColorName()}, null, null);
                    return true;
                }

                case FAILURE_ACCESS: {
                    MenuMessages.send(menu, "failure_noaccess", event, new String[]{"{object}", "{flag}"},
                            () -> new String[]{land.getColorName(), Flags.PLAYER_TRUST.getName()}, null, null);
                    return false;
                }

                case FAILURE_WAR: {
                    MenuMessages.send(menu, "failure_current-war", event, new String[]{"{object}"},
                            () -> new String[]{land.getColorName()}, null, null);
                    return false;
                }

                case FAILURE_OWN_LAND: {
                    MenuMessages.send(menu, "failure_player_own-land", event);
                    return false;
                }

                case FAILURE_MAX_MEMBERS: {
                    MenuMessages.send(menu, "failure_land_max-members", event, new String[]{"{object}"},
                            () -> new String[]{land.getColorName()}, null, null);
                    return false;
                }

                case SUCCESS_INVITED:
                case FAILURE_ALREADY:
                case FAILURE:
                case FAILURE_SELF: {
                    return true;
                }
            }

            // A response the switch does not list reaches this throw, so the returned future
            // completes exceptionally instead of yielding a value.
            throw new IllegalStateException("Unhandled trust response for request: " + trustResponse);
        });
    }

    @Override
    protected void loadObjects() {
        // Takes a sorted snapshot ordered by ascending getTime. For example, times 300, 100 and
        // 200 become 100, 200, 300. addObject indexes into this list, so the indexes refer to this
        // snapshot and not to the holder's live collection.
        this.requests = holder.getRequests().stream()
                .sorted(Comparator.comparingLong(MembershipRequest::getTime))
                .collect(Collectors.toList());
    }

    @Override
    protected int getObjectCount() {
        // requests stays null until loadObjects has run, so this count relies on that call having
        // happened first.
        return requests.size();
    }

    @Override
    protected void addButtons() {
        // A holder of type LAND is cast to LandImpl. Nation holders get no extra buttons here.
        if (holder.getType() == HolderType.LAND) {
            LandImpl land = (LandImpl) this.holder;
            RequestActions.addButtons(land, this);

            ButtonFactory.addButton(this, "membership_accept", null, new String[]{"{status}", "{role}"}, () -> {
                LandAreaImpl area = land.getDefaultArea();
                // Status comes from the default area's REQUEST_ACCEPT flag, read as the "enabled"
                // or "disabled" language string. The role shown is the entry role, and
                // requireNonNull throws with the given message if the area has none.
                return new String[]{this.getLanguage().getString(area.hasNaturalFlag(Flags.REQUEST_ACCEPT) ? "enabled" : "disabled"), Objects.requireNonNull(area.getRole(RoleType.ENTRY), "entry role can't be null").getColorName()};
            }, null, null, event -> {
                // A failed access check returns false before the flag is touched, so the toggle
                // only happens for permitted players.
                if (!RequestActions.checkAccess(land, this, (LandPlayerImpl) this.player, event))
                    return false;

                land.getDefaultArea().toggleFlag(Flags.REQUEST_ACCEPT);
                return true;
            });
        }
    }

    @Override
    protected void addObject(int slot, int index) {
        MembershipRequest request = this.requests.get(index);

        SlotButtonFactory.addButton(this, "object", slot, request.getIcon(), new String[]{"{name}", "{time}"}, () -> {
            // The displayed time is request.timestamp passed through parseSeconds and then
            // formatSeconds.
            return new String[]{request.getName(), TimeUtils.formatSeconds(TimeUtils.parseSeconds(request.timestamp))};
        }, null, null, (event) -> {
            // drop declines, left click accepts, any other click shows details
            if (event.getClick() == ClickType.DROP) {
                // Declining only removes the request. Unlike the land accept path, this branch
                // does not call refresh().
                this.holder.removeRequest(request);
            } else if (event.getClick() == ClickType.LEFT) {
                if (this.holder instanceof LandImpl) {
                    // For land holders the request is cast to PlayerRequest to get the requester's
                    // UUID.
                    UUID uid = ((PlayerRequest) request).getUID();
                    // Trust runs asynchronously with the success message turned off. The request
                    // is removed and the menu refreshed only when the result is true. An
                    // exceptional completion, including the unhandled-response throw, is logged.
                    trustPlayer(this, event, (LandPlayerImpl) this.player, uid, (LandImpl) this.holder, TrustHandler.TrustAction.TRUST, false).thenAccept(b -> {
                        if (b) {
                            this.holder.removeRequest(request);
                            this.refresh();
                        }
                    }).exceptionally(e -> {
                        PluginUtil.logError("Failed to remove request", e);
                        return null;
                    });
                } else {
                    // For nations the request is cast to LandRequest. It is accepted through
                    // NationInviteHandler and removed at once, without waiting on any result.
                    NationInviteHandler.accept((LandNation) this.holder, (LandImpl) ((LandRequest) request).getLand(), (LandPlayerImpl) this.player);
                    this.holder.removeRequest(request);
                }
            } else {
                if (request instanceof PlayerRequest) {
                    // Player requests load the requester from the database. The PlayerMenu is then
                    // opened through a scheduler task tied to the viewer's entity instead of
                    // directly inside the database callback.
                    Lands.getPlugin().getDatabase().loadPlayer(((PlayerRequest) request).getUID()).thenAccept(requester -> {
                        PluginUtil.getScheduler().runTaskAtEntity(this.player.getPlayer(), () -> {
                            new PlayerMenu(this.player, requester, null).open();
                        }, null);
                    }).exceptionally(e -> {
                        PluginUtil.logDebugInfo();
                        PluginUtil.logError("Failed player retrieval for membership", e);
                        return null;
                    });
                } else {
                    // Requests that are not player requests open MemberRequestMenu for the whole
                    // holder instead of a single requester.
                    new MemberRequestMenu(this.player, this.target, this.holder).open();
                }
            }

            // Every click path returns true, whichever branch ran.
            return true;
        });
    }

}
