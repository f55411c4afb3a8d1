package me.selsarel.lands.visualization.camp;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.config.flags.FlagSettings;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.LandCategoryData;
import me.selsarel.lands.core.location.SavedLocation;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.util.common.TimeUtil;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Camp creation and teleport are not handled here; only item storage is refused, and remaining
 * time counts down from the creation time.
 */
public class Camp extends ClaimedLand {

    public Camp(int id, UUID uuid, LandType type, String name, JsonObject settings, @Nullable SavedLocation spawn,
                Long creationTime, double taxMoney, @Nullable String taxTimestamp, @Nullable JsonArray flagCache,
                @Nullable JsonObject worth, @Nullable JsonObject teleport, long size, LandCategoryData category, @Nullable JsonObject extraData,
                @Nullable ItemStack icon) {
        super(id, uuid, type, name, settings, spawn, creationTime, taxMoney, taxTimestamp, flagCache, worth, teleport, size, category,
                extraData, null, icon, Collections.emptyList(), FlagSettings.DEFAULT);
    }

    public Camp(LandType type, int id, @NotNull UUID uuid, String name, PlayerLandData user) {
        super(type, id, uuid, name, user.getUID());
    }

    public Camp(LandType type, @NotNull UUID uuid, String name, PlayerLandData user) {
        super(type, uuid, name, user.getUID());
    }

    @Override
    public void setActive(boolean active) {
    }

    /**
     * Camps hold no item storage, so any call to this fails instead of silently dropping items.
     */
    @Override
    public @NotNull HashMap<Integer, ItemStack> addItems(@NotNull ItemStack... items) {
        throw new IllegalStateException("Not supported for camps");
    }

    @Override
    public @NotNull HashMap<Integer, ItemStack> removeItems(@NotNull ItemStack... items) {
        throw new IllegalStateException("Not supported for camps");
    }

    @Override
    public @NotNull String getColorName() {
        return taxTimestamp;
    }

    /**
     * Returns the configured "camp.expire" lifetime minus the time elapsed since creation, never
     * below zero. For example, 3600 - 4000 gives 0. The config value must use the same unit that
     * TimeUtil.elapsedSince returns.
     */
    public long getRemaining() {
        return Math.max(0, LandsConfig.getInstance().getLong("camp.expire") -
                TimeUtil.elapsedSince(this.creationTime));
    }

    public String getRemainingText(@Nullable PlayerData playerData) {
        return TimeUtil.format(playerData, getRemaining());
    }
}
