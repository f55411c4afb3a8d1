/*
 * Shows one pending invite to its receiver, with info, accept and deny buttons. Accept first
 * checks that the inviting land still exists and then runs AcceptCommand.checkAccept as a
 * pre-check. Only on SUCCESS does it call invite.accept, mapping each result to a failure message,
 * a silent refusal, or a save. Deny, like the vanished-land path, denies the invite, removes it
 * from the player's list unless flying is set, refreshes and closes. The sound goes to viewer,
 * while the invite list and land limits come from target.
 */
package me.selsarel.lands.gui.player;

import java.util.Date;

import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiFailureHelper;
import me.selsarel.lands.framework.gui.value.state.info.AreaInfo;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.command.AcceptCommand;
import me.selsarel.lands.invites.AbstractInvite;
import me.selsarel.lands.invites.TrustInviteImpl;
import me.selsarel.lands.land.cache.LandHolder;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.util.DateUtils;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class InviteMenu extends FlagMenu {
    private final AbstractInvite invite;

    public InviteMenu(AreaFilter menu, AreaFilter previous, AbstractInvite invite) {
        super("player_invite", menu, previous);
        this.invite = invite;

        init();
    }

    @Override
    @NotNull
    public String getTitle() {
        // The {land} placeholder in the configured title becomes the inviting land's coloured
        // name.
        return StringUtils.replace(super.getTitle(), "{land}", invite.getLandImpl().getColorName());
    }

    @Override
    protected void addButtons() {
        GuiItemHelper.addItem(this, "info", null, new String[]{
                "{land}", "{sender}", "{time}", "{area}"
        }, () -> {
            // {area} names the specific area only for a trust invite that does not cover the whole
            // land; any other invite shows "*".
            return new String[]{
                    invite.getLandImpl().getColorName(),
                    LandsLogger.getLands().getNameCache().getName(invite.getSender()),
                    DateUtils.formatDate(viewer, new Date(invite.getTime())),
                    (invite instanceof TrustInviteImpl && !((TrustInviteImpl) invite).isWholeLand()) ? invite.getLandRecord().getColorName() : "*"
            };
        }, null, null, null);

        // The item key is built from the invite's intent, so each intent needs its own accept_
        // entry. Upkeep shows 0.0 when the land record is not a ClaimedLand.
        GuiItemHelper.addItem(this, "accept_" + invite.getIntent().toString(), null, new String[]{"{tax}", "{upkeep}"}, () -> {
            LandHolder landHolder = invite.getLandRecord();

            return new String[]{
                    NumberFormatter.format(invite.getLandRecord().getEstimatedTaxRevenue(target.getUID(), true, false)),
                    NumberFormatter.format(landHolder instanceof ClaimedLand ? ((ClaimedLand) landHolder).getUpkeepCosts() : 0.0)
            };
        }, null, null, event -> {
            LandPlayerBase landPlayer = ((LandPlayerBase) target);

            if (!invite.getLandImpl().exists()) {
                invite.deny();

                // The player's own invite list is updated only when flying is false. The menu is
                // refreshed in either case.
                if (!landPlayer.flying) {
                    landPlayer.removeInvite(invite);
                }

                refresh();
                close();
                return false;
            }

            // SUCCESS falls through past this switch to the actual accept. Owner, banned and
            // max-lands results show a message, and any other result refuses the click without
            // one.
            switch (AcceptCommand.checkAccept(invite.getLandRecord(), ((LandPlayerBase) target))) {
                case FAILURE_OWNER -> {
                    GuiFailureHelper.sendFailure(this, "failure_inviteowner", event);
                    return false;
                }
                case FAILURE_BANNED -> {
                    GuiFailureHelper.sendFailure(this, "failure_banned", event, new String[]{
                            "{land}", "{area}"
                    }, () -> {
                        return new String[]{invite.getLandImpl().getColorName(), invite.getLandRecord().getSettings().getColorName()};
                    }, null, null);
                    return false;
                }
                case FAILURE_MAX_LANDS -> {
                    GuiFailureHelper.sendFailure(this, "failure_lands", event, new String[]{
                            "{max}", "{permission}"
                    }, () -> {
                        return new String[]{
                                String.valueOf(((LandPlayerBase) target).getMaxLands()), "lands.lands.<number>"
                        };
                    }, null, null);

                    return false;
                }
                case SUCCESS -> {
                }
                default -> {
                    return false;
                }
            }

            // Read before accept() so it records whether the receiver was trusted beforehand,
            // which decides the save path below.
            boolean trusted = invite.getLandImpl().isTrusted(invite.getReceiver());

            switch (invite.accept(null)) {
                // These results refuse the click without showing a message here.
                case FAILURE_SELF,
                        FAILURE_BANNED,
                        FAILURE_ALREADY_INVITED,
                        FAILURE_ALREADY,
                        FAILURE_OWN_LAND,
                        FAILURE_PLAYER_FLAG_RECEIVE_INVITES,
                        FAILURE_PLAYER_MAX_LANDS,
                        FAILURE_OFFLINE,
                        FAILURE_ACCESS,
                        FAILURE_PLUGIN,
                        SUCCESS_INVITED -> {
                    return false;
                }
                case FAILURE_WAR -> {
                    GuiFailureHelper.sendFailure(this, "failure_war", event, new String[]{
                            "{land}"
                    }, () -> {
                        return new String[]{invite.getLandImpl().getColorName()};
                    }, null, null);
                    return false;
                }
                case FAILURE_MAX_MEMBERS -> {
                    GuiFailureHelper.sendFailure(this, "failure_members", event, new String[]{
                            "{land}", "{max}"
                    }, () -> {
                        ClaimedLand land = invite.getLandImpl();
                        return new String[]{land.getColorName(), String.valueOf(land.getMembersAmount())};
                    }, null, null);
                    return false;
                }
                case SUCCESS_TRUSTED -> {
                    // For a newly trusted receiver, the land is saved and then, once that
                    // completes, saveAndPublishToRedis runs. The future is not waited on, so the
                    // menu closes at once. If the receiver was already trusted, the menu is only
                    // refreshed before closing.
                    if (!trusted) {
                        invite.getLandImpl().save().thenCompose(result -> invite.saveAndPublishToRedis());
                    } else {
                        refresh();
                    }

                    close();
                }
                default -> {
                    // Any result not listed above throws rather than being ignored.
                    throw new IllegalStateException("Unhandled trust response: " + layout.name);
                }
            }

            return false;
        });

        GuiItemHelper.addItem(this, "deny", null, null, null, null, null, event -> {
            invite.deny();

            Player player = this.viewer.getPlayer();
            // The sound goes to the viewer, while the invite is removed from the target's list.
            player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_HIT, 1, 1);

            LandPlayerBase landPlayer = (LandPlayerBase) target;
            // Same flying rule as the vanished-land path in the accept handler.
            if (!landPlayer.flying) {
                landPlayer.removeInvite(invite);
            }

            refresh();
            close();

            return false;
        });
    }
}
