package me.selsarel.lands.api.levels.attribute.impl;

import me.selsarel.lands.api.levels.attribute.LevelAttribute;

import org.jetbrains.annotations.NotNull;

/**
 * The upkeep a holder of the level pays, as a percentage of the normal upkeep.
 */
public class UpkeepAttribute extends LevelAttribute {

    private final double percentage;

    public UpkeepAttribute(@NotNull String name, @NotNull String description, double percentage) {
        super(name, description);
        this.percentage = percentage;
    }

    /**
     * The share of the upkeep that is paid at this level: 90 makes 100 into 90.
     */
    public double modifyUpkeep(double upkeep) {
        return upkeep * percentage / 100D;
    }
}
