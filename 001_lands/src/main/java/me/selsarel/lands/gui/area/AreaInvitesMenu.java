/*
 * Lists pending invites tied to an area as menu entries, oldest first, and lets a player with
 * untrust rights deny one by dropping its item. loadItems rebuilds the invite list, and
 * getItemCount and addEntry index into it. The entry click handler changes that same list in
 * place. When the menu closes, the area is marked as changed.
 */
package me.selsarel.lands.gui.area;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.gui.value.state.info.AreaInfo;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiFailureHelper;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.invites.TrustInviteImpl;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.invites.AbstractInvite;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.util.DateUtils;

import org.apache.commons.lang.StringUtils;
import org.bukkit.event.inventory.ClickType;
import org.jetbrains.annotations.NotNull;

public class AreaInvitesMenu extends FlagMenu {

    private final AbstractArea area;
    private List<AbstractInvite> invites;
    private final boolean nationWide;

    public AreaInvitesMenu(AreaFilter landPlayer1, AreaFilter landPlayer2, AbstractArea area, boolean nationWide) {
        super("area_invites", landPlayer1, landPlayer2);
        this.nationWide = nationWide;
        this.area = area;
        init();
    }

    @Override
    protected void onClose() {
        // Marks the area for saving, because invites may have been denied while the menu was open.
        area.setSaveChange();
    }

    @Override
    @NotNull
    public String getTitle() {
        return StringUtils.replace(super.getTitle(), "{area}", area.getColorName());
    }

    @Override
    protected void loadItems() {
        invites = new ArrayList<>();

        // Nation-wide mode gathers every invite of every area in the land, of any kind.
        if (nationWide) {
            for (AbstractArea landArea : area.getLand().getAreas()) {
                invites.addAll(landArea.getInvites());
            }
        } else {
            // Otherwise only trust invites that do not cover the whole land are kept. Invites of
            // other types on this area are left out.
            invites.addAll(area.getInvites().stream().filter(invite -> invite instanceof TrustInviteImpl && !invite.isWholeLand()).collect(Collectors.toList()));
        }

        // The list is sorted with AbstractInvite.compareByTime.
        invites.sort(AbstractInvite::compareByTime);
    }

    @Override
    protected int getItemCount() {
        return invites.size();
    }

    @Override
    protected void addButtons() {}

    @Override
    protected void addEntry(int slot, int index) {
        AbstractInvite invite = invites.get(index);
        // The config item key is object_ plus the invite intent. Trust invites also get _land or
        // _area, depending on whether they cover the whole land.
        String def = "object_" + invite.getIntent().toString();

        if (invite instanceof TrustInviteImpl) {
            def += "_" + (((TrustInviteImpl) invite).isWholeLand() ? "land" : "area");
        }

        GuiItemHelper.addItem(this, def, slot, LandsLogger.getInstance().getNameCache().getHead(invite.getReceiver()), new String[]{"{player}", "{land}", "{sender}", "{time}", "{area}"}, () -> {
            return new String[]{LandsLogger.getInstance().getNameCache().getName(invite.getReceiver()), area.getLand().getColorName(), LandsLogger.getInstance().getNameCache().getName(invite.getSender()), DateUtils.formatDate(viewer, new Date(invite.getTime())), invite.getLandRecord().getColorName()};
        }, null, null, event -> {
            // Only the drop click does anything. Every other click, and a drop without access,
            // returns false.
            if (event.getClick() == ClickType.DROP) {
                // The viewer needs the PLAYER_UNTRUST flag on this area, checked with false as the
                // last argument. Without it, failure_access is sent.
                if (area.hasFlag((LandPlayerBase) viewer, Flags.PLAYER_UNTRUST, false)) {
                    invites.get(index).deny();
                    // The invite is removed from the cached list after deny, so the refresh draws
                    // one entry fewer without a reload.
                    invites.remove(index);

                    refresh();
                    return true;
                } else {
                    GuiFailureHelper.sendFailure(this, "failure_access", event);
                }
            }
            return false;
        });
    }
}
