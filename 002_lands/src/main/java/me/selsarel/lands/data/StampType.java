package me.selsarel.lands.data;

/**
 * Times of the plugin's periodic jobs that must survive a restart. They are stored with the
 * server's row in the database, under the constant names.
 */
public enum StampType {
    /**
     * Last run of the economy cycle (upkeep and taxes).
     */
    ECONOMIC,
    /**
     * Last evaluation of the top lists.
     */
    EVAL_TOP;

    private volatile long time;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Records that the job ran at the given time.
     */
    public void update(long time) {
        setTime(time);
    }
}
