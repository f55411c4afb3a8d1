package me.selsarel.lands.gui.admin.relations;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import me.selsarel.lands.api.memberholder.HolderType;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.holder.AbstractMemberHolder;
import me.selsarel.lands.core.nation.NationImpl;
import me.selsarel.lands.common.core.role.RoleImpl;
import me.selsarel.lands.war.captureflag.LandWarStats;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.gui.button.config.util.ButtonFactory;
import me.selsarel.lands.framework.gui.config.section.menu.MenuDescription;
import me.selsarel.lands.framework.gui.menu.base.ConfigMenu;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.menu.MenuActions;
import me.selsarel.lands.gui.list.LandListMenu;
import me.selsarel.lands.gui.nation2.NationLandsMenu;
import me.selsarel.lands.utils.DateUtils;

import org.apache.commons.lang.StringUtils;
import org.bukkit.ChatColor;
import org.bukkit.event.inventory.ClickType;
import org.jetbrains.annotations.NotNull;

public class ObjectInfoMenu extends ConfigMenu {

    private final AbstractMemberHolder holder;

    public ObjectInfoMenu(PlayerContext playerContext, PlayerContext saveData, AbstractMemberHolder holder) {
        super("object_info", saveData, playerContext);
        this.holder = holder;
        initialize();
    }

    @Override
    @NotNull
    public String getTitle() {
        return StringUtils.replace(((MenuDescription) description).title, "{object}", holder.getColorName());
    }

    @Override
    protected void addButtons() {
        ButtonFactory.addDynamicButton(this, "created", null, new String[]{"{date}"}, () -> new String[]{DateUtils.formatDateWith(new Date(holder.getCreationTime()), LandsConfig.getInstance().getConfigString("general.date-format.general"))}, null, null, null);

        if (holder.getType() == HolderType.LAND) {
            ClaimedLand land = (ClaimedLand) holder;

            ButtonFactory.addDynamicButton(this, "players", null, new String[]{"{amount}"}, () -> new String[]{String.valueOf(land.getMembersAmount())}, "{players}", () -> {
                List<String> list = new ArrayList<>();
                List<UUID> members = new ArrayList<>(land.getMemberIds());

                members.sort((o1, o2) -> land.getRole(o1).comparePriority(land.getRole(o2)));

                int i = 0;

                for (UUID uuid : members) {
                    if (i == 24) {
                        list.add(ChatColor.DARK_GRAY + "- " + ChatColor.GRAY + "...");
                        break;
                    }

                    RoleImpl role = land.getRole(uuid);

                    if (role.isVisitor()) {
                        role = land.getRoleManager().getDefaultRole();
                    }

                    list.add(ChatColor.DARK_GRAY + "- " + ChatColor.GRAY + role.getColorName() + " " + ChatColor.GRAY + LandsLogger.getInstance().getPlayerCache().getName(uuid));
                    i++;
                }

                return list;
            }, null);

            ButtonFactory.addDynamicButton(this, "membership-request" + (LandListMenu.isLookingForMembers(land) ? "" : "_not-looking"), null, null, null, null, null, event -> {
                if (event.getClick() == ClickType.RIGHT) {
                    LandListMenu.revokeRequest(land, this, event, saveData.getUID());
                } else {
                    LandListMenu.sendRequest(land, this, event, saveData.getUID());
                }

                return false;
            });
        } else {
            NationImpl nation = (NationImpl) holder;

            ButtonFactory.addDynamicButton(this, "lands", null, new String[]{"{amount}"}, () -> new String[]{String.valueOf(nation.getLandsAmount())}, "{lands}", () -> {
                ClaimedLand capitalLand = nation.getCapitalLand();
                List<String> list = nation.getLandRoles().entrySet().stream()
                        .sorted((land1, land2) -> NationLandsMenu.compareLands(capitalLand, land1.getKey(), land2.getKey()))
                        .limit(24)
                        .map(land -> {
                            NationImpl.NationRole role = land.getValue();
                            return ChatColor.DARK_GRAY + "- " + ChatColor.GRAY + (role == NationImpl.NationRole.LAND ? ((ClaimedLand) land.getKey()).getLevelRaw().getName() : role.displayName) + " " + ChatColor.GRAY + ((ClaimedLand) land.getKey()).getColorName();
                        }).collect(Collectors.toList());

                if (list.size() < nation.getLandsAmount()) {
                    list.add(ChatColor.DARK_GRAY + "- " + ChatColor.GRAY + "...");
                }

                return list;
            }, null);
        }

        MenuActions.addHolderButtons(this, playerContext, holder);

        ButtonFactory.addDynamicButton(this, "war", null, new String[]{
                "{won}", "{lost}", "{wlr}", "{kills}", "{deaths}", "{kdr}", "{captures}"}, () -> {
            LandWarStats stats = holder.getStatsHolder();
            return new String[]{String.valueOf(stats.wins), String.valueOf(stats.defeats), String.valueOf(stats.getWLRatio()), String.valueOf(stats.kills), String.valueOf(stats.deaths), String.valueOf(stats.getKDRatio()), String.valueOf(stats.captures)};
        }, null, null, null);
    }
}
