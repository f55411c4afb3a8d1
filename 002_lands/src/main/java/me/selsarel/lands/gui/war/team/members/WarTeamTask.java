/*
 * Menu listing the claimed lands of one side of a war, sorted by name. Each entry shows a land's
 * colored name, member count and online player count, and a click opens that land's info menu. The
 * side is picked from the war state by team. The title's {object} placeholder is filled with that
 * side's colored name. loadItems fills the list that getItemCount and addEntry read, so it must
 * run before either of them.
 */
package me.selsarel.lands.gui.war.team.members;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.api.war.enums.WarTeam;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.gui.admin.relations.ObjectInfoMenu;
import me.selsarel.lands.memberholder.AbstractMemberHolder;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Lists the lands that fight on one side of a war (key "war_lands"); a click shows a land's info.
 */
public class WarTeamTask extends FlagMenu {

    private final WarState state;
    private final WarTeam team;
    /**
     * Null until loadItems runs; the indexes passed to addEntry point into this sorted copy.
     */
    private List<ClaimedLand> lands;

    public WarTeamTask(@NotNull AreaFilter viewer, @NotNull AreaFilter target, @NotNull WarState state, @NotNull WarTeam team) {
        super("war_lands", viewer, target);
        this.state = state;
        this.team = team;
        // State and team are assigned before init(), so any call it makes to getSide sees both
        // set.
        init();
    }

    private AbstractMemberHolder getSide() {
        // Any team other than ATTACKER gets the defender. The side is cast to AbstractMemberHolder
        // for its colored name and claimed lands.
        return (AbstractMemberHolder) (team == WarTeam.ATTACKER ? state.getAttacker() : state.getDefender());
    }

    @Override
    @NotNull
    public String getTitle() {
        return StringUtils.replace(super.getTitle(), "{object}", getSide().getColorName());
    }

    @Override
    protected void loadItems() {
        // A nation fights with all its lands, a land alone; sorted by name.
        lands = new ArrayList<>(getSide().getClaimedLands());
        // Sorting a fresh copy leaves the holder's own collection untouched.
        lands.sort(Comparator.comparing(ClaimedLand::getName));
    }

    @Override
    protected int getItemCount() {
        return lands.size();
    }

    @Override
    protected void addEntry(int slot, int index) {
        ClaimedLand land = lands.get(index);

        // The values are given through a supplier, so member and online counts are read when the
        // item asks for them, not here.
        GuiItemHelper.addItem(this, "object", slot, land.getIcon(), new String[]{"{land}", "{members}", "{online}"},
                () -> new String[]{land.getColorName(), String.valueOf(land.getMembersAmount()), String.valueOf(land.getOnlineLandPlayers().size())},
                null, null, event -> {
                    // The info menu gets the same viewer and target as this menu.
                    new ObjectInfoMenu(viewer, target, land).open();
                    return false;
                });
    }
}
