package me.selsarel.lands.gui.menu.land.settings.players;

import me.selsarel.lands.framework.LandsLogger;
import me.selsarel.lands.framework.gui.value.type.FlagValue;
import me.selsarel.lands.framework.gui.value.state.FlagState;
import me.selsarel.lands.framework.gui.item.setting.FlagSetting;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.framework.gui.holder.FlagHolderMenu;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.message.sender.MessageSender;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.form.player.AreaPlayersForm;
import me.selsarel.lands.gui.membership.MembershipRequestsMenu;
import me.selsarel.lands.gui.rental.bans.BannedPlayersMenu;
import me.selsarel.lands.gui.menu.lists.players.members.InvitesListMenu;
import me.selsarel.lands.gui.menu.lists.players.members.MembersListMenu;
import me.selsarel.lands.gui.menus.area.view.members.online.MembersOnlinePage;
import me.selsarel.lands.gui.holder.area.AreaHolder;

import org.jetbrains.annotations.NotNull;

/**
 * Adds the player-management entries to a flag menu. The land field starts as null. setLand must
 * be called before addEntries, because addEntries reads land directly (isDefault, getParent).
 */
public class MembersSection<M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagSetting<V>> extends FlagHolderMenu<M, S, V, T> implements AreaHolder {
    private AbstractArea land;
    /**
     * Passed to every sub-menu opened here except the online-members page and the membership
     * requests.
     */
    private final boolean readOnly;

    public MembersSection(M menu, boolean readOnly) {
        super(menu);
        this.readOnly = readOnly;
    }

    @Override
    public void addEntries() {
        // Players handled by the form handler get AreaPlayersForm. Everyone else gets the
        // inventory-based members list.
        MessageSender.addEntry(menu, "members", null, null, null, null, null, () -> {
            if (LandsLogger.getLands().getFormHandler().isFormPlayer(menu.playerData.getPlayer())) {
                new AreaPlayersForm(menu.playerData, menu.holder, land, readOnly).open();
            } else {
                new MembersListMenu(menu.playerData, menu.holder, land, readOnly).open();
            }

            return false;
        });

        MessageSender.addEntry(menu, "banned", null, null, null, null, null, () -> {
            new BannedPlayersMenu(menu.playerData, menu.holder, land, readOnly).open();
            return false;
        });

        MessageSender.addEntry(menu, "invites", null, null, null, null, null, () -> {
            new InvitesListMenu(menu.playerData, menu.holder, land, readOnly).open();
            return false;
        });

        // The online-members entry is added only when the owning menu is a FlagMenu.
        if (menu instanceof FlagMenu) {
            MessageSender.addEntry(menu, "members_online", null, null, null, null, null, () -> {
                new MembersOnlinePage(menu.playerData, land).open();
                return false;
            });
        }

        // Membership requests are shown only for the default area, and they are opened for its
        // parent rather than for the area itself.
        if (land.isDefault()) {
            MessageSender.addEntry(menu, "membership-requests", null, null, null, null, null, () -> {
                new MembershipRequestsMenu(menu.playerData, menu.holder, land.getParent()).open();
                return false;
            });
        }
    }

    @Override
    public boolean setLand(@NotNull AbstractArea land) {
        this.land = land;
        return true;
    }

    @NotNull
    public AbstractArea getLand() {
        return land;
    }

    @Override
    @NotNull
    public Object getHolder() {
        return getLand();
    }
}
