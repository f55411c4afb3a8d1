/*
 * Before each economic run, sends inbox warnings to lands and nations whose balance is lower than
 * their upkeep cost. The first run is timed from EconomyTask's countdown, and it then repeats
 * every economic interval. Each run works out when the economic run comes. It asks Upkeep and
 * UpkeepCollector for the holders due at that moment and messages each one that cannot pay.
 */
package me.selsarel.lands.economy;

import java.util.Collection;

import me.selsarel.lands.util.EconomyUtils;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.impl.inbox.LandsInboxMessage;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.tasks.ScheduledTask;

import org.bukkit.Bukkit;

/**
 * Warns the lands and nations that will not be able to pay their upkeep at the next economic run
 * ("economic.insufficient-altert" in config.yml: how many seconds before it), through their inbox.
 */
public class UpkeepReminder extends ScheduledTask {
   /**
    * Runs the given seconds before each economic run, or right away when the next run is closer.
    */
   public UpkeepReminder(long secondsBefore) {
      // For example, 7200 seconds to the run with secondsBefore 3600 gives a delay of 3600, and
      // secondsBefore 10000 gives 0.
      this(Math.max(0L, EconomyTask.getSecondsUntilUpkeep() - secondsBefore), EconomyTask.getIntervalSeconds());
   }

   public UpkeepReminder(long delay, long period) {
      super(delay * 1000L, period * 1000L);
      LandsLogger.info("[Economy] Next economic reminder (upkeep, nations upkeep) execution is in " + TimeFormatter.format(null, this.getDelay() / 1000L) + ". Interval: " + TimeFormatter.format(null, this.getPeriod() / 1000L));
      this.start();
   }

   /**
    * The message key ends in "unclaim" or "normal" according to "upkeep.unclaim". Its placeholders
    * are the cost, the formatted time until the run and the holder's coloured name.
    */
   private static void sendUpkeepAlerts(Collection<? extends AbstractMemberHolder> holders, String interval) {
      boolean unclaim = LandsConfig.getInstance().getBoolean("upkeep.unclaim");
      holders.forEach((holder) -> {
         double cost = holder.getUpkeepCosts();
         if (cost > EconomyUtils.getBalance(Bukkit.getOfflinePlayer(holder.getOwnerUID()), holder)) {
            holder.addInboxMessage(new LandsInboxMessage(InboxCategory.ECONOMY, "economy.upkeep.alert." + (unclaim ? "unclaim" : "normal"), new String[]{"{0}", "{1}", "{2}"}, new String[]{NumberFormatter.format(cost), interval, holder.getColorName()}, true), true, null);
         }

      });
   }

   @Override
   public void run() {
      long secondsUntilNextRun = EconomyTask.getSecondsUntilUpkeep();
      String format = TimeFormatter.format(null, secondsUntilNextRun);
      // The due lists are looked up for the moment of the coming run rather than now, so holders
      // that will owe upkeep by then are included.
      long endMillis = secondsUntilNextRun * 1000L + System.currentTimeMillis();
      Collection<ClaimedLand> landsDueUpkeep = Upkeep.getUpkeepLands(endMillis);
      sendUpkeepAlerts(landsDueUpkeep, format);
      Collection<NationImpl> nationsDueUpkeep = UpkeepCollector.getNationsDue(endMillis);
      sendUpkeepAlerts(nationsDueUpkeep, format);
   }
}
