/*
 * Info menu for one land or nation, built from the "object_info" key, with {object} in the title
 * replaced by its colored name. It adds a creation date item and then branches on the holder type.
 * A land gets a member count, a role-sorted member list and a membership request button; any other
 * holder is cast to a nation and gets its member lands. Both kinds then get a relations item and a
 * war stats item, and their text comes from suppliers passed to GuiItemHelper.
 */
package me.selsarel.lands.gui.admin.relations;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import me.selsarel.lands.api.role.enums.RoleType;
import java.util.stream.Collectors;

import me.selsarel.lands.api.memberholder.HolderType;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.role.impl.AbstractRole;
import me.selsarel.lands.stats.war.LandWarStats;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.value.state.info.AreaInfo;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.gui.flag.FlagActions;
import me.selsarel.lands.gui.membership.LandMembershipMenu;
import me.selsarel.lands.gui.nation.NationLandsMenu;
import me.selsarel.lands.util.DateUtils;

import org.apache.commons.lang.StringUtils;
import org.bukkit.ChatColor;
import org.bukkit.event.inventory.ClickType;
import org.jetbrains.annotations.NotNull;

public class ObjectInfoMenu extends FlagMenu {

    private final AbstractMemberHolder holder;

    public ObjectInfoMenu(AreaFilter playerContext, AreaFilter saveData, AbstractMemberHolder holder) {
        super("object_info", playerContext, saveData);
        this.holder = holder;
        initialize();
    }

    @Override
    @NotNull
    public String getTitle() {
        return StringUtils.replace(super.getTitle(), "{object}", holder.getColorName());
    }

    @Override
    protected void addButtons() {
        // The creation time is taken as epoch milliseconds and formatted for the viewer, who is
        // cast to LandPlayer.
        GuiItemHelper.addItem(this, "created", null, new String[]{"{date}"}, () -> new String[]{DateUtils.formatDate((LandPlayer) viewer, new Date(holder.getCreationTime()))}, null, null, null);

        // Any holder that is not LAND must be a NationImpl, because the else branch casts it
        // without a check.
        if (holder.getType() == HolderType.LAND) {
            ClaimedLand land = (ClaimedLand) holder;

            GuiItemHelper.addItem(this, "players", null, new String[]{"{amount}"}, () -> new String[]{String.valueOf(land.getMembersAmount())}, "{players}", () -> {
                List<String> list = new ArrayList<>();
                // Copies the ids so the sort below works on a list of its own.
                List<UUID> members = new ArrayList<>(land.getMemberIds());

                // Members are ordered by comparing their roles with compareRole.
                members.sort((o1, o2) -> land.getRole(o1).compareRole(land.getRole(o2)));

                int i = 0;

                for (UUID uuid : members) {
                    // At most 24 names are listed. With 30 members, the 25th finds i == 24, adds
                    // "..." and stops; with exactly 24 members the loop ends without an ellipsis.
                    if (i == 24) {
                        list.add(ChatColor.DARK_GRAY + "- " + ChatColor.GRAY + "...");
                        break;
                    }

                    AbstractRole role = land.getRole(uuid);

                    // Visitors are shown under the default area's entry role instead of the
                    // visitor role.
                    if (role.getType() == RoleType.VISITOR) {
                        role = land.defaultArea().getEntryRole2();
                    }

                    list.add(ChatColor.DARK_GRAY + "- " + ChatColor.GRAY + role.getColorName() + " " + ChatColor.GRAY + LandsLogger.getInstance().getNameCache().getName(uuid));
                    i++;
                }

                return list;
            }, null);

            // The item key gets "_not-looking" when the land is not looking for members, so a
            // different configured item is shown. A right click revokes the target's request and
            // any other click sends one.
            GuiItemHelper.addItem(this, "membership-request" + (LandMembershipMenu.isLookingForMembers(land) ? "" : "_not-looking"), null, null, null, null, null, event -> {
                if (event.getClick() == ClickType.RIGHT) {
                    LandMembershipMenu.revokeRequest(land, this, event, target.getUID());
                } else {
                    LandMembershipMenu.sendRequest(land, this, event, target.getUID());
                }

                return false;
            });
        } else {
            NationImpl nation = (NationImpl) holder;

            GuiItemHelper.addItem(this, "lands", null, new String[]{"{amount}"}, () -> new String[]{String.valueOf(nation.getMemberCount())}, "{lands}", () -> {
                ClaimedLand capitalLand = nation.getCapitalLand();
                // Member lands are sorted by compareLands with the capital passed in and cut to
                // 24. Each line shows the land's level name for plain LAND members, or the role's
                // display name otherwise.
                List<String> list = nation.getMemberRoles().entrySet().stream()
                        .sorted((land1, land2) -> NationLandsMenu.compareLands(capitalLand, land1.getKey(), land2.getKey()))
                        .limit(24)
                        .map(land -> {
                            NationImpl.NationRole role = land.getValue();
                            return ChatColor.DARK_GRAY + "- " + ChatColor.GRAY + (role == NationImpl.NationRole.LAND ? land.getKey().getLevelRaw().getName() : role.displayName) + " " + ChatColor.GRAY + land.getKey().getColorName();
                        }).collect(Collectors.toList());

                // An ellipsis is added only when the member count exceeds the lines shown; for
                // example, 30 lands give 24 lines plus "...".
                if (list.size() < nation.getMemberCount()) {
                    list.add(ChatColor.DARK_GRAY + "- " + ChatColor.GRAY + "...");
                }

                return list;
            }, null);
        }

        FlagActions.addRelationsItem(this, viewer, holder);

        // The seven placeholders map by position to the seven values returned below, so both
        // arrays must keep the same order.
        GuiItemHelper.addItem(this, "war", null, new String[]{
                "{won}", "{lost}", "{wlr}", "{kills}", "{deaths}", "{kdr}", "{captures}"}, () -> {
            LandWarStats stats = holder.getStatsData();
            return new String[]{String.valueOf(stats.wins), String.valueOf(stats.defeats), String.valueOf(stats.getWLRatio()), String.valueOf(stats.kills), String.valueOf(stats.deaths), String.valueOf(stats.getKDRatio()), String.valueOf(stats.captures)};
        }, null, null, null);
    }
}
