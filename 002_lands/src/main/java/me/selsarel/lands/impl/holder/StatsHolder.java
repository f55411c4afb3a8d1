package me.selsarel.lands.impl.holder;

import me.selsarel.lands.api.war.WarStats;

import org.jetbrains.annotations.NotNull;

/**
 * Something that keeps war statistics.
 */
public interface StatsHolder {

    @NotNull
    WarStats getStats();
}
