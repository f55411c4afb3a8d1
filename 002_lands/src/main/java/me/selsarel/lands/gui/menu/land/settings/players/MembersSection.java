/*
 * Builds the player-management buttons for whichever FlagHolder menu wraps it, each button opening
 * a separate screen for the bound area. Each click callback reads the land field when it runs, so
 * the screen opens for whatever area is bound at click time. readOnly is fixed at construction and
 * passed on to the sub-screens that take it.
 */
package me.selsarel.lands.gui.menu.land.settings.players;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.model.state.FlagState;
import me.selsarel.lands.framework.gui.item.setting.FlagSetting;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.framework.gui.holder.FlagHolderMenu;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.message.sender.MessageSender;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.form.player.AreaPlayersForm;
import me.selsarel.lands.gui.membership.MembershipRequestsMenu;
import me.selsarel.lands.gui.rental.bans.BannedPlayersMenu;
import me.selsarel.lands.gui.area.AreaInvitesMenu;
import me.selsarel.lands.gui.area.members.TrustedPlayersMenu;
import me.selsarel.lands.gui.menus.area.view.members.online.MembersOnlinePage;
import me.selsarel.lands.gui.holder.area.AreaHolder;

import org.jetbrains.annotations.NotNull;

/**
 * Adds the player-management entries to a flag menu. The land field starts as null. accepts must
 * be called before addButtons, because addButtons reads land directly (isDefault, getParent).
 */
public class MembersSection<M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagSetting<V>> extends FlagHolderMenu<M, S, V, T> implements AreaHolder {
    private AbstractArea land;
    /**
     * Passed to the Bedrock form and to the bans and invites screens; the trusted-players menu is
     * opened without it.
     */
    private final boolean readOnly;

    public MembersSection(M menu, boolean readOnly) {
        super(menu);
        this.readOnly = readOnly;
    }

    @Override
    public void addButtons() {
        MessageSender.addItem(holder, "members", null, null, null, null, null, () -> {
            // Bedrock players, as reported by the forms handler, get the form version of the
            // member list; everyone else gets the inventory menu.
            if (LandsLogger.getLands().getFormsHandler().isBedrockPlayer(holder.viewer.getPlayer())) {
                new AreaPlayersForm(holder.viewer, holder.target, land, readOnly).open();
            } else {
                new TrustedPlayersMenu(holder.viewer, holder.target, land).open();
            }

            return false;
        });

        MessageSender.addItem(holder, "banned", null, null, null, null, null, () -> {
            new BannedPlayersMenu(holder.viewer, holder.target, land, readOnly).open();
            return false;
        });

        MessageSender.addItem(holder, "invites", null, null, null, null, null, () -> {
            new AreaInvitesMenu(holder.viewer, holder.target, land, readOnly).open();
            return false;
        });

        // The online-members page is offered only when the wrapping holder is a FlagMenu.
        if (holder instanceof FlagMenu) {
            MessageSender.addItem(holder, "members_online", null, null, null, null, null, () -> {
                new MembersOnlinePage(holder.viewer, land).open();
                return false;
            });
        }

        // Membership requests are opened for the parent land, and the button is offered only when
        // the bound area is the default one.
        if (land.isDefault()) {
            MessageSender.addItem(holder, "membership-requests", null, null, null, null, null, () -> {
                new MembershipRequestsMenu(holder.viewer, holder.target, land.getParent()).open();
                return false;
            });
        }
    }

    @Override
    public boolean accepts(@NotNull AbstractArea land) {
        // Always returns true. Calling it again changes which area the existing button callbacks
        // open, without rebuilding the buttons.
        this.land = land;
        return true;
    }

    @NotNull
    public AbstractArea getLand() {
        return land;
    }

    @Override
    @NotNull
    public AbstractArea getOwner() {
        return getLand();
    }
}
