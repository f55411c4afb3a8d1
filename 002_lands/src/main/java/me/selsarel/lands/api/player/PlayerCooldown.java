package me.selsarel.lands.api.player;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Actions a player may only repeat after a cooldown. The length, in seconds, is read from the
 * option of the settings file of the cooldown's module; 0 means no cooldown.
 */
public enum PlayerCooldown {
    CHUNK(ConfigType.LANDS, "chunk.teleport.cooldown"),
    RENAME_LAND(ConfigType.LANDS, "land.rename.cooldown"),
    RENAME_NATION(ConfigType.NATIONS, "rename.cooldown"),
    RENTLIST(ConfigType.LANDS, "land.rental.list-teleport.cooldown"),
    SPAWN(ConfigType.LANDS, "land.spawn.cooldown"),
    TAXES_REMINDER(ConfigType.LANDS, "taxes.reminder.cooldown"),
    TELEPORT_AREA(ConfigType.LANDS, "land.area-spawn.cooldown"),
    UNSTUCK(ConfigType.LANDS, "unstuck.cooldown"),
    UPKEEP_REMINDER(ConfigType.LANDS, "upkeep.reminder.cooldown"),
    WILD(ConfigType.LANDS, "wild.cooldown");

    private final ConfigType configType;
    /**
     * The settings option that holds the length of the cooldown.
     */
    public final String optionKey;
    private long time;

    PlayerCooldown(ConfigType configType, String optionKey) {
        this.configType = configType;
        this.optionKey = optionKey;
    }

    /**
     * The module whose settings file holds the option.
     */
    public @NotNull ConfigType getConfigType() {
        return configType;
    }

    /**
     * The length of the cooldown in seconds.
     */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * The permission that lets a player skip the cooldown.
     */
    public @NotNull String getBypass() {
        return "lands.bypass.cooldown." + name().toLowerCase(Locale.ROOT);
    }

    /**
     * The modules that have a settings file of their own.
     */
    public enum ConfigType {
        LANDS,
        NATIONS,
        WARS
    }
}
