package me.selsarel.lands.stats;

import org.jetbrains.annotations.NotNull;

/**
 * Writes the lines and heads of a stats display of a given type.
 */
public interface StatsUpdater {
    void setLines(boolean readFromBlock, @NotNull StatsDisplay.Type type);

    void setHeads(boolean readFromBlock, @NotNull StatsDisplay.Type type);

    void refresh();
}
