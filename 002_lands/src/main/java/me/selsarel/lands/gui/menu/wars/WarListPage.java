/*
 * Builds one menu item per stored war, showing both sides, the leading side's points and progress
 * bar, the points to win and the time left. Clicking an item opens WarInfoMenu for that war. Items
 * are added to the holder menu, and viewer data comes from holder.viewer.
 */
package me.selsarel.lands.gui.menu.wars;

import java.util.List;
import java.util.stream.Collectors;

import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.model.state.FlagState;
import me.selsarel.lands.framework.gui.item.setting.FlagSetting;
import me.selsarel.lands.framework.gui.holder.FlagHolderMenu;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.framework.message.sender.MessageSender;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.war.menu.info.WarInfoMenu;
import me.selsarel.lands.Lands;
import me.selsarel.lands.api.war.ActiveWarStats;
import me.selsarel.lands.api.war.War;

import net.md_5.bungee.api.ChatColor;

/**
 * Paged list of every war, used as a delegate by a menu that passes itself in as holder. loadItems
 * must run before getItemCount or addEntry, because wars stays null until then.
 */
public class WarListPage<M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagSetting<V>> extends FlagHolderMenu<M, S, V, T> {
    /**
     * Sorted by time left, longest first; filled by loadItems.
     */
    private List<War> wars;

    public WarListPage(M holder) {
        super(holder);
    }

    @Override
    public void addButtons() {

    }

    @Override
    public void addEntry(int page, int i) {
        final War war = wars.get(i);
        ActiveWarStats attackerStats = war.getAttackerStats();
        ActiveWarStats defenderStats = war.getDefenderStats();
        float attackerPoints = attackerStats.getPointsTotal();
        float defenderPoints = defenderStats.getPointsTotal();
        float points;
        float progress;

        // Show the points and progress of the side that is currently ahead
        if (attackerPoints > defenderPoints) {
            points = attackerPoints;
            progress = attackerStats.getProgress(war);
        } else {
            points = defenderPoints;
            progress = defenderStats.getProgress(war);
        }

        // The chosen progress is drawn as a bar of 50 '|' characters in green and gray.
        MessageSender.addItem(holder, "object", page, null,
                new String[]{
                        "{attacker}", "{defender}", "{points}", "{points_bar}", "{points_towin}", "{timeout}",},
                () -> new String[]{
                        war.getAttacker().getWarName(holder.viewer),
                        war.getDefender().getWarName(holder.viewer),
                        String.valueOf(points), ConfigUtil.progressBar(progress, 50,
                        '|', ChatColor.GREEN, ChatColor.GRAY),
                        String.valueOf(war.getPointsToWin()),
                        war.getTimeLeftFormatted(holder.viewer)}, null, null, () -> {
                    new WarInfoMenu(holder.viewer, war).open();
                    return true;
                });
    }

    @Override
    public int getItemCount() {
        return wars.size();
    }

    @Override
    public void loadItems() {
        // o2 is compared to o1, so the order is descending: wars with 120 and 60 left come out
        // with 120 first. The comparison is unsigned, so a negative time left sorts ahead of every
        // positive one.
        wars = Lands.getPlugin().getDatabase().getWars().stream().sorted(((o1, o2) ->
                Long.compareUnsigned(o2.getTimeLeft(), o1.getTimeLeft()))).collect(Collectors.toList());
    }
}
