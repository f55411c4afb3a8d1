package me.selsarel.lands.gui.area2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.gui.config.menu.paged.PagedMenuConfig;
import me.selsarel.lands.framework.gui.item.menu.paged.ItemMessages;
import me.selsarel.lands.framework.gui.item.menu.paged.ownershipStatus;
import me.selsarel.lands.framework.gui.menu.paged.PagedMenu;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.invite.LandTrustInvite;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.invite.BaseInvite;
import me.selsarel.lands.core.objects.player.land.LandPlayerImpl;
import me.selsarel.lands.utils.DateUtils;

import org.apache.commons.lang.StringUtils;
import org.bukkit.event.inventory.ClickType;
import org.jetbrains.annotations.NotNull;

public class AreaInvitesMenu extends PagedMenu {

    private final AbstractArea area;
    private List<BaseInvite> invites;
    private final boolean nationWide;

    public AreaInvitesMenu(PlayerContext landPlayer1, PlayerContext landPlayer2, AbstractArea area, boolean nationWide) {
        super("area_invites", landPlayer1, landPlayer2);
        this.nationWide = nationWide;
        this.area = area;
        init();
    }

    @Override
    protected void onChange() {
        area.setUserInteractionChange();
    }

    @Override
    @NotNull
    public String getTitle() {
        return StringUtils.replace(((PagedMenuConfig) config).title, "{area}", area.getColorName());
    }

    @Override
    protected void load() {
        invites = new ArrayList<>();

        // With nationWide, gathers every invite from all areas of this area's land, without
        // filtering.
        if (nationWide) {
            for (AbstractArea landArea : area.getLand().getAreas()) {
                invites.addAll(landArea.getInvites());
            }
        } else {
            // Otherwise keeps only trust invites scoped to an area, dropping whole-land trust
            // invites.
            invites.addAll(area.getInvites().stream().filter(invite -> invite instanceof LandTrustInvite && !((LandTrustInvite) invite).isWholeLand()).collect(Collectors.toList()));
        }

        invites.sort(BaseInvite::compare);
    }

    @Override
    protected int getSize() {
        return invites.size();
    }

    @Override
    protected void setStaticItems() {}

    @Override
    protected void setItem(int slot, int index) {
        BaseInvite invite = invites.get(index);
        // Item key is built from the invite's intent, and for trust invites a "_land" or "_area"
        // suffix, e.g. "object_<intent>_area".
        String def = "object_" + invite.getIntent().toString();

        if (invite instanceof LandTrustInvite) {
            def += "_" + (((LandTrustInvite) invite).isWholeLand() ? "land" : "area");
        }

        ownershipStatus.set(this, def, slot, LandsLogger.getInstance().getPlayerCache().getHead(invite.getReceiver()), new String[]{"{player}", "{land}", "{sender}", "{time}", "{area}"}, () -> {
            // {area} uses the invite's own area, which differs from this menu's area when invites
            // are gathered land-wide.
            return new String[]{LandsLogger.getInstance().getPlayerCache().getName(invite.getReceiver()), area.getLand().getColorName(), LandsLogger.getInstance().getPlayerCache().getName(invite.getSender()), DateUtils.formatDate(player, new Date(invite.getTime())), invite.getArea().getColorName()};
        }, null, null, event -> {
            // Only the drop key acts. Denying needs PLAYER_UNTRUST on this menu's area.
            if (event.getClick() == ClickType.DROP) {
                if (area.hasFlag((LandPlayerImpl) player, Flags.PLAYER_UNTRUST, false)) {
                    // Denied first, then removed from the local list, so the refresh shows the
                    // change without reloading.
                    invites.get(index).deny();
                    invites.remove(index);

                    refresh();
                    return true;
                } else {
                    ItemMessages.sendFailure(this, "failure_access", event);
                }
            }
            return false;
        });
    }
}
