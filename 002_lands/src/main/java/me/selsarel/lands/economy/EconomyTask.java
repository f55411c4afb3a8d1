/*
 * Runs the periodic economy job and computes the countdowns shown to players. When the server
 * filter is active, each run stamps the economic time and then collects taxes, land upkeep and
 * nation upkeep according to the config. It then broadcasts the upkeep totals to all players. The
 * static helpers derive the next run from that stamp, the configured day count and the time of
 * day, and format the remaining time, adding one full interval for holders that fail the nopay
 * check. `init` must be called exactly once before `getInstance`; until then
 * `getSecondsUntilUpkeep` reports `Long.MAX_VALUE`.
 */
package me.selsarel.lands.economy;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.Lands;
import me.selsarel.lands.util.DateUtils;
import me.selsarel.lands.util.MessageUtils;
import me.selsarel.lands.data.StampType;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.api.events.BroadcastEvent;
import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.api.memberholder.HolderType;
import me.selsarel.lands.util.Futures;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.core.network.ServerFilter;
import me.selsarel.lands.tasks.ScheduledTask;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.framework.util.time.DateFormats;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.settings.nation.NationConfig;

import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.Nullable;

public class EconomyTask extends ScheduledTask {

    public static final int RETRY_LIMIT = 10;
    /**
     * Singleton set by `init`; it stays null until then, and that null is how the static helpers
     * tell that no task is scheduled.
     */
    public static EconomyTask instance;

    /**
     * `getDelay` and `getPeriod` are divided by 1000 for the log, so they are in milliseconds.
     * `start()` begins scheduling as soon as the instance is built.
     */
    private EconomyTask(long initialDelay, long period) {
        super(initialDelay, period);

        LandsLogger.info("[Economy] Next economic tasks (taxes, upkeep, nations upkeep) execution is in " + TimeFormatter.format(null, getDelay() / 1000, 4, false) + ". Interval: " + TimeFormatter.format(null, getPeriod() / 1000, 4, false));
        start();
    }

    /**
     * A second call throws instead of replacing the running task, so at most one schedule exists.
     */
    public static void init(long initialDelay, long period) {
        if (instance != null) {
            throw new IllegalStateException("Already initialized eco task");
        }

        instance = new EconomyTask(initialDelay, period);
    }

    public static EconomyTask getInstance() {
        return Objects.requireNonNull(instance, "not initialized yet");
    }

    /**
     * Blocks the calling thread for up to two seconds on the future. Collectors call it once per
     * save, so a full run can wait up to two seconds for each land or nation.
     */
    public static void waitFor(CompletableFuture<?> future) {
        Futures.await(future, 2, TimeUnit.SECONDS);
    }

    /**
     * Subtracts the current hour, minute, second and nanosecond in turn, so 14:35:20.5 becomes
     * 00:00:00 on the same day.
     */
    private static ZonedDateTime startOfDay(ZonedDateTime of) {
        ZonedDateTime atStart = of.minusHours(of.getHour());
        atStart = atStart.minusMinutes(atStart.getMinute());
        atStart = atStart.minusSeconds(atStart.getSecond());
        atStart = atStart.minusNanos(atStart.getNano());
        return atStart;
    }

    /**
     * Adds the configured time of day to a midnight value; for example midnight plus (3, 30, 0)
     * gives 03:30:00.
     */
    private static ZonedDateTime plusTime(ZonedDateTime of, int hours, int minutes, int seconds) {
        of = of.plusHours(hours);
        of = of.plusMinutes(minutes);
        return of.plusSeconds(seconds);
    }

    private static int getIntervalDays() {
        return LandsConfig.getInstance().getInt("economic.interval.days");
    }

    /**
     * Starts from the last run's stamp, moves to midnight of that day, adds the interval days and
     * then the configured time. For example, a last run at 15:00 on day D with 2 days and
     * "03:00:00" gives 03:00 on day D+2. If that moment is not in the future, it falls back to
     * today's configured time, or tomorrow's if today's has also passed. A stamp of 0 always lands
     * in the past and takes this fallback.
     */
    public static long millisUntilNextRun() {
        ZonedDateTime start = Instant.ofEpochMilli(StampType.ECONOMIC.getTime()).atZone(DateFormats.getZoneId());
        ZonedDateTime initialStart = startOfDay(start).plusDays(getIntervalDays());

        // Expects "H:M:S". Parts parsed before an error are kept and the rest stay 0, so "6:30"
        // gives 6 hours, 30 minutes and 0 seconds, plus a warning.
        String[] timeSplit = LandsConfig.getInstance().getString("economic.interval.time").split(":");
        int hours = 0;
        int minutes = 0;
        int seconds = 0;

        try {
            hours = Integer.parseInt(timeSplit[0]);
            minutes = Integer.parseInt(timeSplit[1]);
            seconds = Integer.parseInt(timeSplit[2]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            LandsLogger.warning("Invalid economic time format: " + ArrayUtils.toString(timeSplit));
        }

        initialStart = plusTime(initialStart, hours, minutes, seconds);

        if (initialStart.toInstant().toEpochMilli() <= System.currentTimeMillis()) {
            initialStart = startOfDay(Instant.now().atZone(DateFormats.getZoneId()));
            initialStart = plusTime(initialStart, hours, minutes, seconds);

            // Compared strictly against now, so the result is the next future occurrence, never
            // the current instant.
            if (initialStart.toInstant().toEpochMilli() <= System.currentTimeMillis()) {
                initialStart = initialStart.plusDays(1);
            }
        }

        return Instant.now().atZone(DateFormats.getZoneId()).until(initialStart, ChronoUnit.MILLIS);
    }

    /**
     * Returns null when taxes, land upkeep and nation upkeep are all disabled. Otherwise it
     * returns the milliseconds until the next run and the interval in milliseconds, in that order.
     */
    @Nullable
    public static Long[] getNextRunTimes() {
        LandsConfig config = LandsConfig.getInstance();
        if (!config.isTaxesEnabled()
                && !config.isUpkeepEnabled(true)
                && !NationConfig.getInstance().isUpkeepEnabled()) return null;

        long millisUntilNextRun = millisUntilNextRun();
        long millisInterval = getIntervalSeconds() * 1000;
        return new Long[] {millisUntilNextRun, millisInterval};
    }

    /**
     * Passes no holder, so `timeLeft` never adds the extra interval here.
     */
    public static String formatNextRun(@Nullable PlayerData playerData) {
        return formatTimeLeft(playerData, null, LandsConfig.getInstance().isTaxesEnabled(), false);
    }

    public static String formatInterval(@Nullable PlayerData playerData) {
        return TimeFormatter.formatTime(playerData, getIntervalSeconds());
    }

    public static String formatNextRunFor(@Nullable PlayerData playerData, AbstractMemberHolder land) {
        return formatTimeLeft(playerData, land, LandsConfig.getInstance().isUpkeepEnabled(true), true);
    }

    /**
     * Picks the limit in seconds: the nation nopay time for nations, the land nopay time for lands
     * without a nation, and 0 for lands in a nation. Any holder that is not a nation is cast to
     * `ClaimedLand`. It returns true when the limit is below the seconds to the next run, or when
     * the holder is older than the limit. With a limit of 86400, a run due in 3600 s and a holder
     * aged 7200 s, both tests fail, so it returns false and callers add one interval.
     */
    public static boolean isInNopayPeriod(AbstractMemberHolder memberHolder) {
        // lands that are part of a nation have no nopay time
        long nopayLimit = memberHolder.getType() == HolderType.NATION ? NationConfig.getInstance().getTime("upkeep.nopay") : ((ClaimedLand) memberHolder).getNation() == null ? LandsConfig.getInstance().getTime("upkeep.nopay") : 0;
        return nopayLimit < getSecondsUntilUpkeep() || DateUtils.getDurationIn(memberHolder.getCreationTime(), "s") > nopayLimit;
    }

    public static String formatTimeLeft(@Nullable PlayerData playerData,
                                        AbstractMemberHolder memberHolder,
                                        boolean enabled,
                                        boolean formatPeriod) {
        if (!enabled) {
            return Messages.getMessages(playerData).getString("disabled");
        }

        return TimeFormatter.formatTime(playerData, timeLeft(memberHolder, formatPeriod));
    }

    /**
     * Returns the seconds to the next run. One interval is added when `add` is true, a holder is
     * given and `isInNopayPeriod` returns false for it.
     */
    public static long timeLeft(@Nullable AbstractMemberHolder holder, boolean add) {
        long time = getSecondsUntilUpkeep();

        if (add && holder != null) {
            if (!isInNopayPeriod(holder)) {
                time += getIntervalSeconds();
            }
        }

        return time;
    }

    public static String formatNationUpkeep(@Nullable PlayerData playerData, NationImpl nation) {
        return formatTimeLeft(playerData, nation, NationConfig.getInstance().isUpkeepEnabled(), true);
    }

    /**
     * Uses the same rule as `timeLeft`, applied to a group of lands. One land passing the nopay
     * check stops the interval from being added, and an empty collection always gets the interval.
     */
    public static String formatUpkeepFor(@Nullable PlayerData playerData, Collection<ClaimedLand> lands) {
        if (LandsConfig.getInstance().isUpkeepEnabled(true)) {
            long time = getSecondsUntilUpkeep();

            if (!anyInNopayPeriod(lands)) {
                time += getIntervalSeconds();
            }

            return TimeFormatter.formatTime(playerData, time);
        } else {
            return Messages.getMessages(playerData).getString("disabled");
        }
    }

    /**
     * Reads the remaining delay from the scheduled instance, or returns `Long.MAX_VALUE` before
     * `init`.
     */
    public static long getSecondsUntilUpkeep() {
        return instance == null ? Long.MAX_VALUE : getInstance().getTimeUntilNextRun(TimeUnit.SECONDS);
    }

    /**
     * Stops at the first land for which the check returns true.
     */
    public static boolean anyInNopayPeriod(Collection<ClaimedLand> lands) {
        for (ClaimedLand land : lands) {
            if (isInNopayPeriod(land)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Converts the configured days to seconds, so 7 days gives 604800.
     */
    public static long getIntervalSeconds() {
        return LandsConfig.getInstance().getInt("economic.interval.days") * 24 * 60 * 60L;
    }

    /**
     * Returns seconds. Without `calculateDiff` it is one full interval. With it, a stamp below 1
     * means no previous run and gives the seconds until the next configured time of day. Otherwise
     * it takes midnight of the last run's day, adds the interval days, sets the configured time
     * and measures from now; a negative result also falls back to `secondsUntil`.
     */
    private static long calculateDelay(LocalTime time, boolean calculateDiff) {
        int duration = LandsConfig.getInstance().getInt("economic.interval.days");
        long last = StampType.ECONOMIC.getTime();
        LandsLogger.debug("Economic", "Evaluating next eco task run. Last: " + last + " Formatted: " + TimeFormatter.formatTime(null, TimeFormatter.secondsSince(last)) + " Calculating diff: " + calculateDiff + " Days: " + duration);
        long delay;

        if (calculateDiff) {
            if (last < 1) {
                LandsLogger.debug("Economic", "No previous execution.");
                delay = secondsUntil(time);
            } else {
                Calendar calendar = Calendar.getInstance(DateFormats.getTimeZone());
                calendar.setTimeInMillis(last);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.add(Calendar.DAY_OF_YEAR, duration);
                calendar.set(Calendar.HOUR_OF_DAY, time.getHour());
                calendar.set(Calendar.MINUTE, time.getMinute());
                calendar.set(Calendar.SECOND, time.getSecond());
                Instant nextRun = calendar.toInstant();
                calendar.setTimeInMillis(System.currentTimeMillis());
                delay = calendar.toInstant().until(nextRun, ChronoUnit.SECONDS);

                if (delay < 0) {
                    LandsLogger.debug("Economic", "Execution is in past.");
                    delay = secondsUntil(time);
                } else {
                    LandsLogger.debug("Economic", "Execution in " + TimeFormatter.formatTime(null, delay) + ".");
                }
            }
        } else {
            delay = duration * 24 * 60 * 60L;
        }

        return delay;
    }

    /**
     * Compares times of day only, and a negative gap wraps by one day. From 22:00 to 03:00 the gap
     * is -68400, which becomes 18000.
     */
    private static long secondsUntil(LocalTime toTime) {
        LocalTime now = LocalTime.now(DateFormats.getZoneId());
        long delay = now.until(toTime, ChronoUnit.SECONDS);
        LandsLogger.debug("Economic", "Current time: " + now.toString() + " Seconds until next: " + delay);

        if (delay < 0) {
            delay = TimeUnit.DAYS.toSeconds(1) + delay;
        }

        return delay;
    }

    @Override
    public void run() {
        // On an inactive server it returns before touching the stamp, so the stored last run stays
        // as it was.
        if (!ServerFilter.isActive()) return;
        try {
            // The stamp is written before any collection, so `millisUntilNextRun` counts from this
            // run even if a collector throws afterwards.
            StampType.ECONOMIC.setTime(System.currentTimeMillis());
            LandsConfig config = LandsConfig.getInstance();
            if (config.isTaxesEnabled()) {
                TaxCollector.collectTaxes();
            }

            // Disabled features give zero results, so the broadcast still goes out with zeros. The
            // tax result is not part of the broadcast.
            CollectionResult upkeep = config.isUpkeepEnabled(true) ? Upkeep.collectUpkeep() : new CollectionResult(0, 0, 0);
            CollectionResult nationUpkeep = NationConfig.getInstance().isUpkeepEnabled() ? UpkeepCollector.collectNationUpkeep() : new CollectionResult(0, 0, 0);

            // The values are matched to the placeholder array below by position, so both arrays
            // must keep the same order.
            String[] broadcastValues = new String[]{
                    NumberFormatter.format(upkeep.total),
                    String.valueOf(upkeep.count),
                    String.valueOf(upkeep.removed),
                    NumberFormatter.format(nationUpkeep.total),
                    String.valueOf(nationUpkeep.count),
                    String.valueOf(nationUpkeep.removed)};
            
            // The same values are returned for every player.
            MessageUtils.broadcast(Lands.getPlugin().getDatabase().getPlayers(), BroadcastEvent.Category.UPKEEP_COLLECTED, "upkeep.broadcast.collected", new String[]{"{lands_upkeep}", "{lands}", "{chunks}", "{nations_upkeep}", "{nations}", "{nations_deleted}"}, player -> broadcastValues);
        } catch (Throwable e) {
            handleError(e, "Failed to run economic task.");
        }
    }

    /**
     * Immutable result of one collection: the money collected, the count of holders or members
     * handled, and the count removed or deleted, as each collector defines them.
     */
    public static final class CollectionResult {
        public final double total;
        public final int count;
        public final int removed;

        public CollectionResult(double total, int count, int removed) {
            this.total = total;
            this.count = count;
            this.removed = removed;
        }
    }
}
