package me.selsarel.lands.economy;

import java.util.Collection;

import me.selsarel.lands.utils.EconomyUtils;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.util.format.Formatter;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.core.inbox.StoredInboxMessage;
import me.selsarel.lands.holder.AbstractMemberHolder;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.core.nation.NationImpl;
import me.selsarel.lands.tasks.ScheduledTask;

import org.bukkit.Bukkit;

public class UpkeepReminder extends ScheduledTask {
   public UpkeepReminder(long delay, long period) {
      super(delay * 1000L, period * 1000L);
      LandsLogger.info("[Economy] Next economic reminder (upkeep, nations upkeep) execution is in " + TimeFormatter.format(null, this.getDelay() / 1000L) + ". Interval: " + TimeFormatter.format(null, this.getPeriod() / 1000L));
      this.start();
   }

   /**
    * Only holders whose maximum balance is below their cost are alerted. The message key follows
    * upkeep.unclaim for lands and nations alike.
    */
   private static void sendUpkeepAlerts(Collection<? extends AbstractMemberHolder> holders, String interval) {
      boolean unclaim = LandsConfig.getInstance().getBoolean("upkeep.unclaim");
      holders.forEach((holder) -> {
         double cost = holder.getUpkeepCosts();
         if (cost > EconomyUtils.getMaxBalance(Bukkit.getOfflinePlayer(holder.getOwnerUID()), holder)) {
            holder.addInboxMessage(new StoredInboxMessage(InboxCategory.ECONOMY, "economy.upkeep.alert." + (unclaim ? "unclaim" : "normal"), new String[]{"{0}", "{1}", "{2}"}, new String[]{Formatter.formatMoney(cost), interval, holder.getColorName()}, true), true, null);
         }

      });
   }

   @Override
   public void run() {
      long secondsUntilNextRun = EconomicTask.getSecondsUntilNextRun();
      String format = TimeFormatter.format(null, secondsUntilNextRun);
      // The due lists are evaluated at the moment of the coming economic run, so holders whose
      // nopay period ends before then are alerted too.
      long endMillis = secondsUntilNextRun * 1000L + System.currentTimeMillis();
      Collection<ClaimedLand> landsDueUpkeep = UpkeepProcessor.getLandsDueUpkeep(endMillis);
      sendUpkeepAlerts(landsDueUpkeep, format);
      Collection<NationImpl> nationsDueUpkeep = NationUpkeep.getNationsDueUpkeep(endMillis);
      sendUpkeepAlerts(nationsDueUpkeep, format);
   }
}
