/*
 * Charges upkeep to each land that owes it and, when a land cannot pay, warns it, acts on its
 * nation membership or unclaims some of its chunks. getLandsDueUpkeep picks the lands;
 * processUpkeep handles each through a cancellable MemberHolderUpkeepEvent. Paid upkeep goes to
 * the server bank for lands outside a nation. For lands in a nation it is added up per nation and
 * paid into the nation in one step after all lands are done.
 */
package me.selsarel.lands.economy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.selsarel.lands.utils.EconomyUtils;
import me.selsarel.lands.Lands;
import me.selsarel.lands.util.LandsLog;
import me.selsarel.lands.util.helper.EventBus;
import me.selsarel.lands.util.helper.TimeUtil;
import me.selsarel.lands.util.format.Formatter;
import me.selsarel.lands.api.events.ChunkDeleteEvent;
import me.selsarel.lands.api.events.land.DeleteReason;
import me.selsarel.lands.api.events.memberholder.MemberHolderUpkeepEvent;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.levels.attribute.impl.UpkeepAttribute;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.nations.NationsModule;
import me.selsarel.lands.core.inbox.StoredInboxMessage;
import me.selsarel.lands.core.location.ChunkPos2;
import me.selsarel.lands.core.nation.NationImpl;
import me.selsarel.lands.integration.economy.EconomyIntegration2;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class UpkeepProcessor {
   private UpkeepProcessor() {
   }

   /**
    * Keeps only LAND-type lands with a positive upkeep cost that are either in a nation or older
    * than "upkeep.nopay" seconds at the given time. With nopay 86400, a land made 3600 seconds
    * earlier and not in a nation is left out.
    */
   public static List<ClaimedLand> getLandsDueUpkeep(long currentTimeMillis) {
      long nopay = LandsConfig.getInstance().getLong("upkeep.nopay");
      return Lands.getPlugin().getDatabase().getLands().stream().filter((land) -> {
         long diff = TimeUtil.between(land.getCreationTime(), currentTimeMillis, "s");
         if (land.getLandType() == LandType.LAND && (diff >= nopay || land.nation != null)) {
            if (land.getUpkeepCosts() <= 0.0) {
               LandsLog.debug("Upkeep", "Land's upkeep cost is 0. Land: " + land.toString());
               return false;
            } else {
               return true;
            }
         } else {
            LandsLog.debug("Upkeep", "Land is not LandType.LAND or is in nopay time and not part of a nation. Land: " + land.toString());
            return false;
         }
      }).collect(Collectors.toList());
   }

   public static void processUpkeep() {
      LandsLog.debug("Upkeep", "Processing upkeep.");
      LandsConfig config = LandsConfig.getInstance();
      EconomyIntegration2 economy = Lands.getPlugin().getEconomy();
      boolean unclaim = config.getBoolean("upkeep.unclaim");
      // Per-nation totals, so a nation gets one deposit and one inbox message per run: two lands
      // paying 50 and 30 give a single deposit of 80.
      Map<NationImpl, Double> taxDeposit = new HashMap<>();
      getLandsDueUpkeep(System.currentTimeMillis()).forEach((land) -> {
         NationImpl nation = land.getNationField();
         OfflinePlayer owner = Bukkit.getOfflinePlayer(land.getOwnerUID());
         double balance = EconomyUtils.getMaxBalance(owner, land);
         double cost = land.getUpkeepCosts();
         MemberHolderUpkeepEvent event = new MemberHolderUpkeepEvent(land, cost, balance);
         // When EventBus.call returns true the land is skipped, with no charge and no message.
         if (!EventBus.call(event)) {
            if (balance < cost) {
               String message;
               if (nation != null) {
                  boolean remove = NationsModule.getInstance().getBoolean("taxes.remove-land");
                  // With "taxes.remove-land" on, the land is taken out of the nation. Otherwise
                  // only the nation is warned; in both cases the land's own warning below is still
                  // sent.
                  if (remove) {
                     LandsLog.debug("Upkeep", "Land failed to pay taxes to nation and is being untrusted. Land: " + land.toString() + " Nation: " + nation.toString());
                     nation.removeLand(land, null);
                     message = "nation.economy.taxes.untrusted";
                  } else {
                     message = "nation.economy.taxes.warning";
                     LandsLog.debug("Upkeep", "Land failed to pay taxes to nation and is being warned. Land: " + land.toString() + " Nation: " + nation.toString());
                  }

                  nation.addInboxMessage(new StoredInboxMessage(InboxCategory.ECONOMY, message, new String[]{"{0}"}, new String[]{land.getColorName()}, false), true, null);
               } else if (unclaim) {
                  LandsLog.debug("Upkeep", "Land failed to pay upkeep and will loose chunks to compensate the costs. Land: " + land.toString());
                  double amountCosts = LandsConfig.getInstance().getDouble("upkeep.per-chunk");
                  UpkeepAttribute attribute = (UpkeepAttribute)land.getLevelRaw().getAttribute("upkeep");
                  if (attribute != null) {
                     amountCosts = attribute.modifyUpkeep(amountCosts);
                  }

                  // The number of chunks to drop is the chunk count minus the chunks the balance
                  // can cover, truncated: 10 chunks, balance 30 and per-chunk cost 5 give 10 - 6 =
                  // 4. When the balance covers every chunk the result is zero or less and the loop
                  // does not run.
                  int amountRemove = (int)((double)land.getChunksAmount() - balance / amountCosts);
                  int removed = 0;

                  for(int i = 0; i < amountRemove; ++i) {
                     // Chunks are taken from the edge of the land; the loop stops early when none
                     // is found, and removed counts only unclaims that returned a result.
                     ChunkPos2 chunk = land.findExtremeArea(false);
                     if (chunk == null) {
                        break;
                     }

                     if (land.unclaimChunk(null, DeleteReason.UPKEEP, ChunkDeleteEvent.UnclaimType.DEFAULT, chunk, true) != null) {
                        ++removed;
                     }
                  }

                  // The whole current balance is charged, not the full cost, and return skips the
                  // plain warning that follows.
                  EconomyUtils.chargeNotify(owner, balance, land, null, false);
                  land.addInboxMessage(new StoredInboxMessage(InboxCategory.ECONOMY, "economy.upkeep.unclaim", new String[]{"{0}", "{1}"}, new String[]{Formatter.formatMoney(cost), String.valueOf(removed)}, true), true, null);
                  return;
               }

               // reached for lands in a nation as well as when unclaiming is disabled
               LandsLog.debug("Upkeep", "Land failed to pay upkeep and will be warned. Land: " + land.toString());
               message = "economy.upkeep.warning";
               land.addInboxMessage(new StoredInboxMessage(InboxCategory.ECONOMY, message, new String[]{"{0}"}, new String[]{Formatter.formatMoney(cost)}, true), true, null);
            } else {
               if (nation == null) {
                  LandsLog.debug("Upkeep", "Sending upkeep from land to server. Land: " + land.toString());
                  // Money is credited to the server bank or the nation total only when the charge
                  // succeeds.
                  if (EconomyUtils.chargeNotify(owner, cost, land, null, false)) {
                     economy.bankDeposit(economy.getServerBankId(), cost);
                  }
               } else {
                  LandsLog.debug("Upkeep", "Sending upkeep from land to nation. Land: " + land.toString() + " Nation: " + nation.toString());
                  if (EconomyUtils.chargeNotify(owner, cost, land, null, false)) {
                     taxDeposit.put(nation, taxDeposit.containsKey(nation) ? taxDeposit.get(nation) + cost : cost);
                  }
               }

               land.addInboxMessage(new StoredInboxMessage(InboxCategory.ECONOMY, "economy.upkeep.paid", new String[]{"{0}", "{1}"}, new String[]{Formatter.formatMoney(cost), land.getBalanceDisplay()}, false), true, null);
            }
         }
      });

      for (Map.Entry<NationImpl, Double> entry : taxDeposit.entrySet()) {
         NationImpl nation = entry.getKey();
         double amount = entry.getValue();
         // The nation's share goes to its owner's account in the nation's context, and the nation
         // is told the amount and its new balance.
         economy.deposit(Bukkit.getOfflinePlayer(nation.getOwnerUID()), amount, nation);
         nation.addInboxMessage(new StoredInboxMessage(InboxCategory.ECONOMY, "nation.economy.taxes.received", new String[]{"{0}", "{1}"}, new String[]{Formatter.formatMoney(amount), nation.getBalanceDisplay()}, false), true, null);
      }

      LandsLog.debug("Upkeep", "Completed.");
   }
}
