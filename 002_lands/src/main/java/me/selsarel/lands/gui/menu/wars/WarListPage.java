package me.selsarel.lands.gui.menu.wars;

import java.util.List;
import java.util.stream.Collectors;

import me.selsarel.lands.core.gui.flag.value.FlagValue;
import me.selsarel.lands.core.gui.flag.state.FlagState;
import me.selsarel.lands.core.gui.item.value.FlagValueHolder;
import me.selsarel.lands.core.gui.menu.PagedMenu;
import me.selsarel.lands.core.gui.menu.FlagHolder;
import me.selsarel.lands.core.message.sender.MessageSender;
import me.selsarel.lands.core.text.ConfigUtil;
import me.selsarel.lands.war.menu.info.WarInfoMenu;
import me.selsarel.lands.Lands;
import me.selsarel.lands.api.war.ActiveWarStats;
import me.selsarel.lands.api.war.War;

import net.md_5.bungee.api.ChatColor;

/**
 * Paged list of every war, used as a delegate by a menu that passes itself in as holder. loadItems
 * must run before getItemCount or onItemClick, because wars stays null until then.
 */
public class WarListPage<M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagValueHolder<V>> extends PagedMenu<M, S, V, T> {
    private List<War> wars;

    public WarListPage(M holder) {
        super(holder);
    }

    /**
     * The war list adds no extra buttons.
     */
    @Override
    public void init() {

    }

    @Override
    public void onItemClick(int page, int i) {
        // i indexes the list built by the last loadItems, so the position matches the sorted order
        // shown.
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
            // On a tie the defender's points and progress are shown, because the check above is
            // strict.
            points = defenderPoints;
            progress = defenderStats.getProgress(war);
        }

        // The placeholders and the supplied values are paired by position, so both arrays must
        // keep the same order and length (six).
        MessageSender.send(holder, "object", page, null,
                new String[]{
                        "{attacker}", "{defender}", "{points}", "{points_bar}", "{points_towin}", "{timeout}",},
                () -> new String[]{
                        war.getAttacker().getWarName(holder.landPlayer),
                        war.getDefender().getWarName(holder.landPlayer),
                        String.valueOf(points), ConfigUtil.progressBar(progress, 50,
                        '|', ChatColor.GREEN, ChatColor.GRAY),
                        String.valueOf(war.getPointsToWin()),
                        war.getTimeLeftFormatted(holder.landPlayer)}, null, null, () -> {
                    // Clicking a war opens its info menu for the viewing player.
                    new WarInfoMenu(holder.landPlayer, war).open();
                    return true;
                });
    }

    @Override
    public int getItemCount() {
        return wars.size();
    }

    @Override
    public void loadItems() {
        // Sorted by time left, largest first. compareUnsigned treats a negative value as a very
        // large one, so it sorts ahead of all others. For example, times 5, 20 and -1 are listed
        // as -1, 20, 5.
        wars = Lands.getPlugin().getDatabase().getWars().stream().sorted(((o1, o2) ->
                Long.compareUnsigned(o2.getTimeLeft(), o1.getTimeLeft()))).collect(Collectors.toList());
    }
}
