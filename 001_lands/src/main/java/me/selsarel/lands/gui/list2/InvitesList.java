package me.selsarel.lands.gui.list2;

import java.util.ArrayList;
import java.util.List;

import me.selsarel.lands.framework.gui.item.button.inventory.ownershipStatus;
import me.selsarel.lands.framework.gui.menu.inventory.ListMenu;
import me.selsarel.lands.api.player.invite.Invite;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.gui.member.InviteMenu;
import me.selsarel.lands.invite.BaseInvite;
import me.selsarel.lands.player.PlayerContext;

public class InvitesList extends ListMenu {

    private List<? extends Invite> invites;

    public InvitesList(PlayerContext player, PlayerContext saveData) {
        super("player_invites", player, saveData);
        build();
    }

    @Override
    protected void load() {
        // Copies the invites into a new list so that count() and renderItem() index the same
        // snapshot. player must be a PlayerLandData, or the cast throws.
        this.invites = new ArrayList<>(((PlayerLandData) player).getInvites());
    }

    @Override
    protected void addFooter() {

    }

    @Override
    protected int count() {
        return invites.size();
    }

    @Override
    protected void renderItem(int slot, int position) {
        // Every listed invite must be a BaseInvite, or this cast throws ClassCastException.
        BaseInvite invite = (BaseInvite) invites.get(position);

        // The button key is "object_" followed by the invite's intent, so each intent needs its
        // own entry.
        ownershipStatus.addButton(this, "object_" + invite.getIntent().toString(), slot, invite.getLandInstance().getIconOrDefault(), new String[]{"{land}"},
                () -> new String[]{invite.getLandInstance().getColorName()}, null, null, response -> {
                    new InviteMenu(player, saveData, invite).open();
                    return false;
                });
    }
}
