package me.selsarel.lands.gui.list;

import java.util.ArrayList;
import java.util.List;

import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.api.player.invite.Invite;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.gui.player.InviteMenu;
import me.selsarel.lands.invites.AbstractInvite;
import me.selsarel.lands.framework.player.AreaFilter;

public class InvitesList extends FlagMenu {

    private List<? extends Invite> invites;

    public InvitesList(AreaFilter player, AreaFilter saveData) {
        super("player_invites", player, saveData);
        init();
    }

    @Override
    protected void loadItems() {
        // Copies the invites into a new list so that count() and renderItem() index the same
        // snapshot. The viewer must be a LandPlayerBase, or the cast throws.
        this.invites = new ArrayList<>(((LandPlayerBase) viewer).getInvites());
    }

    @Override
    protected void addButtons() {

    }

    @Override
    protected int getItemCount() {
        return invites.size();
    }

    @Override
    protected void addEntry(int slot, int position) {
        // Every listed invite must be an AbstractInvite, or this cast throws ClassCastException.
        AbstractInvite invite = (AbstractInvite) invites.get(position);

        // The button key is "object_" followed by the invite's intent, so each intent needs its
        // own entry.
        GuiItemHelper.addItem(this, "object_" + invite.getIntent().toString(), slot, invite.getLandImpl().getIconOrOwnerHead(), new String[]{"{land}"},
                () -> new String[]{invite.getLandImpl().getColorName()}, null, null, response -> {
                    new InviteMenu(viewer, target, invite).open();
                    return false;
                });
    }
}
