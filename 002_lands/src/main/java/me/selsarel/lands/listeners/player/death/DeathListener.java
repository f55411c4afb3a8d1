/*
 * Handles player deaths in two stages. First it removes the dead player from every capture flag in
 * the chunk where they died. Then, if the killer is a player with land data who is at war with the
 * victim and on the other team, it records the kill. A recorded kill raises the killer side's
 * kills and the victim side's deaths, in both the war stats and each land's overall stats. Both
 * sides get their own messages, and the war is saved last.
 */
package me.selsarel.lands.listeners.player.death;

import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.player.OnlineLandPlayer;
import me.selsarel.lands.settings.Config;
import me.selsarel.lands.war.CaptureFlagBlock;
import me.selsarel.lands.api.land.block.LandBlockType;
import me.selsarel.lands.api.war.War;
import me.selsarel.lands.api.war.WarStats;
import me.selsarel.lands.api.war.enums.WarTeam;
import me.selsarel.lands.listeners.AbstractSignListener;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public class DeathListener extends AbstractSignListener implements Listener {

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent e) {
        Player mcPlayer = e.getEntity();
        // Deaths of players without land data are ignored completely, including the capture flag
        // cleanup.
        LandPlayerBase player = landManager.getPlayerData(mcPlayer.getUniqueId());

        if (player == null) {
            return;
        }

        Location loc = mcPlayer.getLocation();
        LandContainer container = landManager.getChunk(loc);

        if (container != null) {
            // Chunk coordinates come from block coordinates shifted right by four, so block x 37
            // gives chunk 2 and block x -1 gives chunk -1. Every capture flag block in that chunk
            // removes the dead player.
            container.getLandBlocksAt(LandBlockType.CAPTURE_FLAG, loc.getBlockX() >> 4, loc.getBlockZ() >> 4, false).forEach(block -> {
                ((CaptureFlagBlock) block).removeLandPlayer(player, true);
            });
        }

        // Only deaths with a player killer continue past this point. Deaths caused by mobs or the
        // environment stop here, after the flag cleanup.
        Player killerEntity = mcPlayer.getKiller();

        if (killerEntity == null) {
            return;
        }

        OnlineLandPlayer killer = landManager.getPlayerData(killerEntity.getUniqueId());

        if (killer == null) {
            return;
        }

        War war = player.getWarWith(killer);

        if (war == null) {
            return;
        }

        WarTeam team = war.getTeam(killer);

        // Kills between members of the same war team are not counted and send no message.
        if (team == war.getTeam(player)) {
            return;
        }

        e.setDeathMessage(""); // do not send a message since we show it on our own

        String[] msgLangPlaceholder = new String[]{"{attacker}", "{defender}", "{points}"};

        // Any team other than ATTACKER falls into the else branch and is handled as a defender
        // kill.
        if (team == WarTeam.ATTACKER) {
            WarStats attackerStats = war.getAttackerStats();
            attackerStats.setKills(attackerStats.getKills() + 1);
            WarStats attackerLandStats = war.getAttacker().getStats();
            attackerLandStats.setKills(attackerLandStats.getKills() + 1);

            WarStats defenderStats = war.getDefenderStats();
            defenderStats.setDeaths(defenderStats.getDeaths() + 1);
            WarStats defenderLandStats = war.getDefender().getStats();
            defenderLandStats.setDeaths(defenderLandStats.getDeaths() + 1);

            // message
            String[] msgValues = new String[]{killerEntity.getName(), mcPlayer.getName(), String.valueOf(Config.getInstance().getInt("points.kill"))};

            // msg killer
            war.getOnlineAttackers().forEach(landWarPlayer -> landWarPlayer.getLandPlayer().sendMessage("wars.kill.killer.attackers", msgLangPlaceholder, msgValues));
            // msg target
            war.getOnlineDefenders().forEach(landWarPlayer -> landWarPlayer.getLandPlayer().sendMessage("wars.kill.target.defenders", msgLangPlaceholder, msgValues));
        } else {
            // This mirrors the attacker branch with the sides swapped. The message values put the
            // victim under {attacker} and the killer under {defender}.
            WarStats defenderStats = war.getDefenderStats();
            defenderStats.setKills(defenderStats.getKills() + 1);
            WarStats defenderLandStats = war.getDefender().getStats();
            defenderLandStats.setKills(defenderLandStats.getKills() + 1);

            WarStats attackerStats = war.getAttackerStats();
            attackerStats.setDeaths(attackerStats.getDeaths() + 1);
            WarStats attackerLandStats = war.getAttacker().getStats();
            attackerLandStats.setDeaths(attackerLandStats.getDeaths() + 1);

            // message
            String[] msgValues = new String[]{mcPlayer.getName(), killerEntity.getName(), String.valueOf(Config.getInstance().getInt("points.kill"))};

            // msg killer
            war.getOnlineDefenders().forEach(landWarPlayer -> landWarPlayer.getLandPlayer().sendMessage("wars.kill.killer.defenders", msgLangPlaceholder, msgValues));
            // msg target
            war.getOnlineAttackers().forEach(landWarPlayer -> landWarPlayer.getLandPlayer().sendMessage("wars.kill.target.attackers", msgLangPlaceholder, msgValues));
        }

        // The war is saved only once, after the stats and messages, so the saved war already holds
        // the new counts.
        war.saveAndPublishToRedis();
    }

}
