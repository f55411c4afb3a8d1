/*
 * Contract for setting lines and heads for a StatsListener update type, and for refreshing.
 */
package me.selsarel.lands.stats;

import me.selsarel.lands.impl.holder.StatsListener;

import org.jetbrains.annotations.NotNull;

public interface StatsUpdater {
    void setLines(boolean readFromBlock, @NotNull StatsListener.Update type);

    void setHeads(boolean readFromBlock, @NotNull StatsListener.Update type);

    void refresh();
}
