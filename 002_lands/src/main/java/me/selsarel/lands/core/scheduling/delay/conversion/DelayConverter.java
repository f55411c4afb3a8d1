package me.selsarel.lands.core.scheduling.delay.conversion;

/**
 * Turns delays given in server ticks into whole seconds for the scheduler.
 */
public final class DelayConverter {

    private static final long TICKS_PER_SECOND = 20L;

    private DelayConverter() {
    }

    /**
     * The seconds of a delay in ticks, rounded up, e.g. 30 ticks give 2 seconds; negative delays
     * give 0.
     */
    public static long toDelay(long ticks) {
        if (ticks <= 0) {
            return 0L;
        }

        return (ticks + TICKS_PER_SECOND - 1) / TICKS_PER_SECOND;
    }
}
