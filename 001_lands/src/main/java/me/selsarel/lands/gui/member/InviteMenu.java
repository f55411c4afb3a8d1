/*
 * Shows one received land invite with an info button, an accept button and a deny button. The
 * title and the info placeholders are filled from the invite's land, sender, send time and target
 * area. Accepting first checks that the land still exists, then runs JoinCheck.accept and then
 * invite.accept(null), turning each failure into a configured click message. Denying, or accepting
 * an invite whose land is gone, denies the invite, drops it from the player's data when that data
 * is not loaded, then refreshes and closes the menu.
 */
package me.selsarel.lands.gui.member;

import java.util.Date;

import me.selsarel.lands.framework.PluginServices;
import me.selsarel.lands.framework.format.MoneyFormat;
import me.selsarel.lands.framework.inventory.button.type.click.ButtonFactory;
import me.selsarel.lands.framework.inventory.button.type.click.ClickMessages;
import me.selsarel.lands.framework.inventory.config.menu.standard.StandardMenuConfig;
import me.selsarel.lands.framework.inventory.menu.base.Menu;
import me.selsarel.lands.framework.user.BaseUser;
import me.selsarel.lands.invite.BaseInvite;
import me.selsarel.lands.invite.LandTrustInvite;
import me.selsarel.lands.impl.objects.land.Land;
import me.selsarel.lands.impl.objects.land.MemberHolder;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.membership.check.JoinCheck;
import me.selsarel.lands.util.TimeUtil;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class InviteMenu extends Menu {

    /**
     * The invite on display; every button reads from it, and the accept and deny handlers act on
     * it.
     */
    private final BaseInvite invite;

    public InviteMenu(BaseUser context, BaseUser parentContext, BaseInvite invite) {
        super("player_invite", context, parentContext);
        this.invite = invite;
        // init() runs only after the invite is stored, because the title and the button suppliers
        // dereference it.
        init();
    }

    @NotNull
    @Override
    public String getTitle() {
        // The title comes from the menu's standard config, with {land} replaced by the inviting
        // land's coloured name.
        return StringUtils.replace(((StandardMenuConfig) this.description).title, "{land}", this.invite.getLandInstance().getColorName());
    }

    @Override
    protected void addButtons() {
        // {area} shows the invited area's name only for a LandTrustInvite that is not for the
        // whole land; every other invite shows "*". {time} treats invite.getTime() as epoch
        // milliseconds and formats it for the viewer.
        ButtonFactory.addButton(this, "info", null, new String[]{"{land}", "{sender}", "{time}", "{area}"}, () -> new String[]{this.invite.getLandInstance().getColorName(), PluginServices.get().getNameResolver().getName(invite.getSender()), TimeUtil.formatInboxDate(viewer, new Date(invite.getTime())), (invite instanceof LandTrustInvite) && !((LandTrustInvite) invite).isWholeLand() ? invite.getInvitedLand().getColorName() : "*"}, null, null, null);

        // The config key includes the invite intent, so each intent has its own accept button.
        // {upkeep} shows the land's upkeep only when the invited holder is a Land, and shows a
        // formatted 0.0 otherwise.
        ButtonFactory.addButton(this, "accept_" + invite.getIntent().toString(), null, new String[]{"{tax}", "{upkeep}"}, () -> {
            MemberHolder holder = invite.getInvitedLand();
            return new String[]{MoneyFormat.format(invite.getInvitedLand().getEstimatedTaxRevenue(saveData.getUID(), true, false)), MoneyFormat.format(holder instanceof Land ? ((Land) holder).getUpkeepCosts() : 0.0)};
        }, null, null, event -> {
            PlayerLandData landPlayer = (PlayerLandData) saveData;

            // The inviting land was deleted while the invite was pending, so the invite is denied
            // rather than accepted.
            if (!invite.getLandInstance().exists()) {
                invite.deny();

                // The invite is removed from the player's data only when that data is not flagged
                // as loaded.
                if (!landPlayer.loaded) {
                    landPlayer.removeInvite(invite);
                }

                refresh();
                closeMenu();
                return false;
            }

            // The max-lands, owner and banned results each send their own message and stop.
            // SUCCESS goes on to accept the invite, and any other result falls to default and does
            // nothing.
            switch (JoinCheck.accept(invite.getInvitedLand(), landPlayer)) {
                case FAILURE_MAX_LANDS: {
                    // {max} is the player's current land limit, and {permission} shows the
                    // permission pattern as plain text.
                    ClickMessages.sendFormattedMessage(this, "failure_lands", event, new String[]{"{max}", "{permission}"}, () -> new String[]{String.valueOf(((PlayerLandData) this.saveData).getLandLimit()), "lands.lands.<number>"}, null, null);
                    return false;
                }
                case FAILURE_OWNER: {
                    ClickMessages.sendMessage(this, "failure_inviteowner", event);
                    return false;
                }
                case FAILURE_BANNED: {
                    ClickMessages.sendFormattedMessage(this, "failure_banned", event, new String[]{"{land}", "{area}"}, () -> new String[]{invite.getLandInstance().getColorName(), invite.getInvitedLand().getArea().getColorName()}, null, null);
                    return false;
                }
                case SUCCESS: {
                    // SUCCESS_INVITED leaves the menu open, while SUCCESS_TRUSTED refreshes and
                    // closes it. Max-members and war failures send messages, and the listed
                    // failures pass silently. Any constant not listed throws, with the menu config
                    // name in the message.
                    switch (invite.accept(null)) {
                        case SUCCESS_INVITED:
                            break;
                        case SUCCESS_TRUSTED:
                            refresh();
                            closeMenu();
                            break;
                        case FAILURE_MAX_MEMBERS:
                            ClickMessages.sendFormattedMessage(this, "failure_members", event, new String[]{"{land}", "{max}"}, () -> {
                                Land land = invite.getLandInstance();
                                // {max} is filled from the land's current member count.
                                return new String[]{land.getColorName(), String.valueOf(land.getMembersAmount())};
                            }, null, null);
                            break;
                        case FAILURE_WAR:
                            ClickMessages.sendFormattedMessage(this, "failure_war", event, new String[]{"{land}"}, () -> new String[]{invite.getLandInstance().getColorName()}, null, null);
                            break;
                        case FAILURE_BANNED:
                        case FAILURE_SELF:
                        case FAILURE_ACCESS:
                        case FAILURE_ALREADY:
                        case FAILURE_ALREADY_INVITED:
                        case FAILURE_OFFLINE:
                        case FAILURE_OWN_LAND:
                        case FAILURE_PLAYER_MAX_LANDS:
                        case FAILURE_PLAYER_FLAG_RECEIVE_INVITES:
                        case FAILURE_PLUGIN:
                            break;
                        default:
                            throw new IllegalStateException("Unhandled trust response: " + ((StandardMenuConfig) description).name);
                    }

                    break;
                }
                default:
                    break;
            }

            return false;
        });

        ButtonFactory.addButton(this, "deny", null, null, null, null, null, event -> {
            invite.deny();
            Player player = viewer.getPlayer();
            // An anvil-hit sound plays at the player's location, at volume 1 and pitch 1.
            player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_HIT, 1f, 1f);
            PlayerLandData landPlayer = (PlayerLandData) saveData;

            if (!landPlayer.loaded) {
                landPlayer.removeInvite(invite);
            }

            refresh();
            closeMenu();
            return false;
        });
    }

    @Override
    protected void onUserInteraction() {
        // Both the invited holder and the player's data are flagged as changed by a user.
        invite.getInvitedLand().setUserInteractionChange();
        ((PlayerLandData) saveData).setUserInteractionChange();
    }
}
