/*
 * Handles a player's death in two stages. First it makes the player leave any capture flags in the
 * chunk where they died. Then, if another player killed them and the two are on opposing teams of
 * a shared war, it updates kill and death statistics and sends kill messages to the online members
 * of both sides. Both stages need the dead player's land data, and the war stage also needs the
 * killer's.
 */
package me.selsarel.lands.listeners.death;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.land.block.LandBlockType;
import me.selsarel.lands.api.war.War;
import me.selsarel.lands.api.war.WarStats;
import me.selsarel.lands.api.war.enums.WarTeam;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.config.WarConfig;
import me.selsarel.lands.listeners.LandsListener;
import me.selsarel.lands.war.captureflag.CaptureFlagBlock;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public class DeathListener extends LandsListener implements Listener {

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        PlayerLandData data = instance.getPlayerLandData(player.getUniqueId());
        if (data == null) return;

        Location location = player.getLocation();
        LandContainer container = instance.getLandContainer(location);

        // With no container at the death location the capture-flag step is skipped, but kill
        // handling still runs; chunk coordinates are block coordinates shifted right by four, so
        // block X 37 gives chunk 2 and block X -1 gives chunk -1.
        if (container != null) {
            // capture flags in the chunk where the player died
            container.getLandBlocksAt(LandBlockType.CAPTURE_FLAG, location.getBlockX() >> 4, location.getBlockZ() >> 4, false)
                    .forEach(block -> ((CaptureFlagBlock) block).playerLeave(data, true));
        }

        // A death with no player killer, with either side lacking land data, or with no war
        // between them ends here with nothing else changed.
        Player killer = player.getKiller();
        if (killer == null) return;

        PlayerLandData landKiller = instance.getPlayerLandData(killer.getUniqueId());
        if (landKiller == null) return;

        War war = data.getWarWith(landKiller);
        if (war == null) return;

        WarTeam killerTeam = war.getTeam(landKiller);
        // A kill within the same team changes no statistics and sends no messages.
        if (killerTeam == war.getTeam(data)) return;
        event.setDeathMessage("");

        // Placeholders are filled by position from each message array, so index 0 fills
        // {attacker}, 1 {defender} and 2 {points}; both branches put the attacking side's player
        // first.
        String[] threeValues = new String[] {"{attacker}", "{defender}", "{points}"};
        // Handle statistics
        if (killerTeam == WarTeam.ATTACKER) {
            // Attackers (the killer's team) killed a defender (the killed player's team)
            // Increases the attackers' war kills and the attacker's overall kills
            WarStats attackerStats = war.getAttackerStats(); attackerStats.setKills(attackerStats.getKills()+1);
            // Each kill updates four counters: the war's per-side stats and the stats returned by
            // the war's attacker and defender objects.
            WarStats killerStats = war.getAttacker().getStats(); killerStats.setKills(killerStats.getKills()+1);

            // Increases the defenders' war deaths and the defender's overall deaths
            WarStats defenderStats = war.getDefenderStats(); defenderStats.setDeaths(defenderStats.getDeaths()+1);
            WarStats deadPlayerStats = war.getDefender().getStats(); deadPlayerStats.setDeaths(deadPlayerStats.getDeaths()+1);
            // The points value is read from the war config under points.kill on every kill.
            String[] message = new String[] {killer.getName(), player.getName(), String.valueOf(WarConfig.getInstance().getInt("points.kill"))};

            Lands.getPlugin().getDatabase();

            // Attackers receive the killer message and defenders the target message; the branch
            // below swaps which side gets which.
            war.getOnlineAttackers().forEach(onlineAttacker ->
                    onlineAttacker.getLandPlayer().sendMessage("wars.kill.killer.attackers", threeValues, message));

            war.getOnlineDefenders().forEach(onlineDefender ->
                    onlineDefender.getLandPlayer().sendMessage("wars.kill.target.defenders", threeValues, message));
        } else {
            // Defenders (the killer's team) killed an attacker (the killed player's team)
            // Increases the defenders' war kills and the defender's overall kills
            WarStats defenderStats = war.getDefenderStats(); defenderStats.setKills(defenderStats.getKills()+1);
            // Any killer team other than ATTACKER lands in this branch, which mirrors the one
            // above with kills and deaths swapped between sides.
            WarStats killerStats = war.getDefender().getStats(); killerStats.setKills(killerStats.getKills()+1);

            // Increases the attackers' war deaths and the attacker's overall deaths
            WarStats attackerStats = war.getAttackerStats(); attackerStats.setDeaths(attackerStats.getDeaths()+1);
            WarStats deadPlayerStats = war.getAttacker().getStats(); deadPlayerStats.setDeaths(deadPlayerStats.getDeaths()+1);

            String[] message = new String[] {player.getName(), killer.getName(), String.valueOf(WarConfig.getInstance().getInt("points.kill"))};
            war.getOnlineDefenders().forEach(onlineDefender ->
                    onlineDefender.getLandPlayer().sendMessage("wars.kill.killer.defenders", threeValues, message));

            war.getOnlineAttackers().forEach(onlineAttacker ->
                    onlineAttacker.getLandPlayer().sendMessage("wars.kill.target.attackers", threeValues, message));
        }
    }
}
