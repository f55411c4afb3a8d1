/*
 * Runs the periodic economic job (taxes, land upkeep, nation upkeep) and answers how long it is
 * until that job, or a given holder's charge, comes next. Timing starts from the
 * "economic.interval.time" time of day and "economic.interval.days" step, both read from config,
 * and from the stored time of the last run. The static intervalTime is shared by every query; it
 * stays at midnight until getNextRunSeconds is called with run set to true. run() records its own
 * start time before any processing, so later countdowns are measured from that run.
 */
package me.selsarel.lands.economy;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import me.selsarel.lands.utils.DateUtils;
import me.selsarel.lands.Lands;
import me.selsarel.lands.util.LandsLog;
import me.selsarel.lands.util.messages.Messages2;
import me.selsarel.lands.util.helper.TimeUtil;
import me.selsarel.lands.util.helper.date.zone.DateFormats;
import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.api.memberholder.HolderType;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.data.AbstractLandsStorage;
import me.selsarel.lands.data.TaskType;
import me.selsarel.lands.holder.AbstractMemberHolder;
import me.selsarel.lands.core.nation.NationImpl;
import me.selsarel.lands.nations.NationsModule;
import me.selsarel.lands.tasks.ScheduledTask;

import org.jetbrains.annotations.Nullable;

public class EconomicTask extends ScheduledTask {
   private static LocalTime intervalTime;

   /**
    * Both arguments are in seconds and are turned into milliseconds for ScheduledTask; the task
    * starts as soon as it is built.
    */
   public EconomicTask(long delay, long period) {
      super(delay * 1000L, period * 1000L);
      LandsLog.info("[Economy] Next economic tasks (taxes, upkeep, nations upkeep) execution is in " + TimeUtil.format(null, this.getDelay() / 1000L) + ". Interval: " + TimeUtil.format(null, getSecondsUntilRun(intervalTime, false)));
      this.start();
   }

   @Nullable
   public static Long[] getNextRunSeconds(boolean run, long offset) {
      LandsConfig config = LandsConfig.getInstance();
      if (!config.isTaxesEnabled() && !config.isUpkeepAllowed(true) && !NationsModule.getInstance().isUpkeepEnabled()) {
         return null;
      } else {
         String value = config.getString("economic.interval.time");
         LocalTime time = intervalTime;
         if (value != null) {
            ZoneId zoneId = DateFormats.getZoneId();

            try {
               time = LocalTime.parse(value, DateTimeFormatter.ofPattern("HH:mm:ss").withZone(zoneId));
               if (offset > 0L) {
                  time = time.minus(offset, ChronoUnit.SECONDS);
               }

               // Only a call with run set stores the parsed time; other calls compute with it
               // without changing the shared value.
               if (run) {
                  intervalTime = time;
               }
            } catch (DateTimeParseException e) {
               LandsLog.warn("Invalid datetime format: " + value + " Must be in format: HH:mm:ss");
            }

            LandsLog.debug("Economy", "Zone: " + zoneId.toString() + " LocalTime: " + intervalTime.toString());
         } else {
            LandsLog.warn("Time option missing.");
         }

         return new Long[]{getSecondsUntilRun(time, true), getSecondsUntilRun(time, false)};
      }
   }

   private static long secondsBetween(LocalTime now, LocalTime target) {
      return now.until(target, ChronoUnit.SECONDS);
   }

   public static String describeNextRunPlain(@Nullable PlayerData receiver) {
      LandsConfig config = LandsConfig.getInstance();
      boolean taxes = config.isTaxesEnabled();
      return describeHolderNextRun(receiver, null, taxes, false);
   }

   public static String describeTimeUntilNext(@Nullable PlayerData receiver) {
      return TimeUtil.format(receiver, getSecondsUntilRun(intervalTime, false));
   }

   public static String describeLandNextRun(@Nullable PlayerData receiver, ClaimedLand land) {
      LandsConfig config = LandsConfig.getInstance();
      boolean upkeep = config.isUpkeepAllowed(true);
      return describeHolderNextRun(receiver, land, upkeep, true);
   }

   /**
    * Nations use the nations module's "upkeep.nopay" seconds, lands outside a nation use the main
    * config value, and lands in a nation use 0. Returns true when that window is shorter than the
    * time to the next run or the holder is already older than it, e.g. nopay 86400 and a holder
    * 90000 seconds old gives true.
    */
   public static boolean isUpkeepExempt(AbstractMemberHolder holder) {
      long expiration;
      if (holder.getType() == HolderType.NATION) {
         expiration = NationsModule.getInstance().getLong("upkeep.nopay");
      } else {
         ClaimedLand land = (ClaimedLand)holder;
         expiration = land.nation == null ? LandsConfig.getInstance().getLong("upkeep.nopay") : 0L;
      }

      long nextRun = getSecondsUntilNextRun();
      long diff = DateUtils.getDurationIn(holder.getCreationTime(), "s");
      return expiration < nextRun || diff > expiration;
   }

   public static String describeHolderNextRun(@Nullable PlayerData receiver, AbstractMemberHolder holder, boolean enabled, boolean thisLand) {
      return !enabled ? Messages2.forPlayer(receiver).getString("disabled") : TimeUtil.format(receiver, getSecondsUntilCharge(holder, thisLand));
   }

   /**
    * With a holder, thisLand set and isUpkeepExempt false, one full interval is added, so the
    * answer points to the run after the next one.
    */
   public static long getSecondsUntilCharge(@Nullable AbstractMemberHolder holder, boolean thisLand) {
      long time = getSecondsUntilNextRun();
      if (thisLand && holder != null && !isUpkeepExempt(holder)) {
         time += getSecondsUntilRun(intervalTime, false);
      }

      return time;
   }

   public static String describeNationNextRun(@Nullable PlayerData receiver, NationImpl nation) {
      NationsModule module = NationsModule.getInstance();
      boolean upkeep = module.isUpkeepEnabled();
      return describeHolderNextRun(receiver, nation, upkeep, true);
   }

   /**
    * With an empty collection, or none passing isUpkeepExempt, one interval is added to the time
    * to the next run.
    */
   public static String describeLandsNextRun(@Nullable PlayerData receiver, Collection<ClaimedLand> lands) {
      LandsConfig config = LandsConfig.getInstance();
      if (!config.isUpkeepAllowed(true)) {
         return Messages2.forPlayer(receiver).getString("disabled");
      } else {
         long diff = getSecondsUntilNextRun();
         if (!anyLandDue(lands)) {
            diff += getSecondsUntilRun(intervalTime, false);
         }

         return TimeUtil.format(receiver, diff);
      }
   }

   public static long getSecondsUntilNextRun() {
      return getSecondsUntilRun(intervalTime, true);
   }

   public static String describeNextRun(@Nullable PlayerData receiver) {
      return TimeUtil.format(receiver, getSecondsUntilNextRun());
   }

   public static boolean anyLandDue(Collection<ClaimedLand> collection) {
      for (ClaimedLand land : collection) {
         if (isUpkeepExempt(land)) {
            return true;
         }
      }

      return false;
   }

   /**
    * The last run time comes from the database's declaration record for the economic task, which
    * run() sets each time it runs.
    */
   private static long getSecondsUntilRun(LocalTime time, boolean exact) {
      long last = Lands.getPlugin().getDatabase().getDeclarationTime(TaskType.ECONOMIC);
      return computeSecondsUntilRun(time, last, exact);
   }

   /**
    * In exact mode the target is the day of the last run plus the configured days, at the
    * configured time of day. Otherwise it returns only the interval length, e.g. 1 day gives
    * 86400.
    */
   private static long computeSecondsUntilRun(LocalTime time, long last, boolean exact) {
      int days = LandsConfig.getInstance().getInt("economic.interval.days");
      LandsLog.debug("Economic", "Evaluating next eco task run. Last: " + TimeUtil.format(null, last) + " Calculating diff: " + exact + " Days: " + days);
      if (exact) {
         // A value below 1 means no run has been recorded, so the next occurrence of the time of
         // day is used.
         if (last < 1L) {
            LandsLog.debug("Economic", "No previous execution.");
            return secondsUntilTime(time);
         } else {
            Calendar calendar = Calendar.getInstance(DateFormats.getTimeZone());
            calendar.setTimeInMillis(last);
            // Fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, and 6 is
            // DAY_OF_YEAR. For example, a last run at 14:00 with days 1 and time 00:00:00 gives
            // the next midnight.
            calendar.set(11, 0);
            calendar.set(12, 0);
            calendar.set(13, 0);
            calendar.set(14, 0);
            calendar.add(6, days);
            calendar.set(11, time.getHour());
            calendar.set(12, time.getMinute());
            calendar.set(13, time.getSecond());
            Instant target = calendar.toInstant();
            calendar.setTimeInMillis(System.currentTimeMillis());
            Instant current = calendar.toInstant();
            long seconds = current.until(target, ChronoUnit.SECONDS);
            // A target already passed, as after downtime longer than the interval, falls back to
            // the next occurrence of the time of day.
            if (seconds < 0L) {
               LandsLog.debug("Economic", "Execution is in past.");
               return secondsUntilTime(time);
            } else {
               LandsLog.debug("Economic", "Execution in " + TimeUtil.format(null, seconds) + ".");
               return seconds;
            }
         }
      } else {
         return days * 24 * 60 * 60L;
      }
   }

   private static long secondsUntilTime(LocalTime time) {
      long seconds = secondsBetween(LocalTime.now(DateFormats.getZoneId()), time);
      // A negative gap means the time of day has already passed today, so one day is added: now
      // 23:00 and target 01:00 gives -79200 + 86400 = 7200.
      return seconds < 0L ? TimeUnit.DAYS.toSeconds(1L) + seconds : seconds;
   }

   @Override
   public void run() {
      try {
         LandsLog.debug("Economic", "Running economic tasks.");
         AbstractLandsStorage database = Lands.getPlugin().getDatabase();
         // The run is recorded first, so countdowns asked for while processing already point to
         // the next run.
         database.setDeclarationNow(TaskType.ECONOMIC);
         database.reloadFlagData();
         LandsConfig config = LandsConfig.getInstance();
         if (config.isTaxesEnabled()) {
            TaxProcessor.processTaxes();
         }

         if (config.isUpkeepAllowed(true)) {
            UpkeepProcessor.processUpkeep();
         }

         if (NationsModule.getInstance().isUpkeepEnabled()) {
            NationUpkeep.processUpkeep();
         }

         LandsLog.debug("Economic", "Completed.");
      } catch (Throwable e) {
         this.handleError(e, "Failed to run economic task.");
      }

   }

   static {
      intervalTime = LocalTime.MIDNIGHT;
   }
}
