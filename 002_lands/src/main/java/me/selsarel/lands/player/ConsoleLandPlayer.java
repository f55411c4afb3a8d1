/*
 * Land player for the server console. Saving, effects and flight changes do nothing, every
 * permission check passes and messages go to the console sender. Land resolution ignores its
 * arguments and returns the edit land. Both save methods complete at once without work, and
 * hasSaveChange is false.
 */
package me.selsarel.lands.player;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.api.applicationframework.cache.NodeType;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.framework.holder.ChangeSaveable;
import me.selsarel.lands.api.land.enums.LandGetMode;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.area.ClaimedLand;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ConsoleLandPlayer extends LandPlayerBase {

    public ConsoleLandPlayer(@NotNull UUID uuid, @NotNull String name) {
        super(uuid, name);
    }

    @Override
    public @NotNull CompletableFuture<Void> saveAndRefresh(
            @Nullable NodeType type) {
        return CompletableFuture.completedFuture(null);
    }

    public @Override void applyEffect(@NotNull PotionEffect object) {}

    @Override
    public boolean canEditAnyLand() {
        return true;
    }

    @Override
    public boolean canEdit(LandPlayerBase to) {
        return false;
    }

    @Override
    public void onDisableExtra() {}

    @Override
    public @NotNull LandResult<ClaimedLand> resolveLand(
            @Nullable RoleFlag flag,
            LandGetMode mode,
            boolean byChunk,
            @Nullable String land,
            boolean offline) {
        // Every argument is ignored: no flag or access check runs and no failure result is built,
        // whatever editLand holds.
        return new LandResult<>(editLand);
    }

    /**
     * Always the current time, so the console counts as changed just now. Example: against a
     * saveable stamped 1000 while the clock reads 5000, compareToSave gives Long.compare(5000,
     * 1000) = 1.
     */
    public @Override long getLastChangeSave() {
        return System.currentTimeMillis();
    }

    public @Override int compareToSave(@NotNull ChangeSaveable saveable) {
        return Long.compare(getLastChangeSave(), saveable.getLastChangeSave());
    }

    @Override
    public boolean exists() {
        return false;
    }

    public @NotNull @Override CompletableFuture<Void> saveAndPublishToRedis() {
        return CompletableFuture.completedFuture(null);
    }

    public @Override void setSaveChange() {}

    public @Override boolean hasSaveChange() {
        return false;
    }

    public @Override void setChangeSaveTime() {}

    /**
     * Every permission string passes, so console actions clear any permission gate that asks this
     * method.
     */
    public @Override boolean checkPermission(@NotNull String perm) {
        return true;
    }

    public @Override @NotNull CommandSender getCommandSender() {
        return Bukkit.getConsoleSender();
    }

    /**
     * Messages go to the console.
     */
    @Override
    public @NotNull CommandSender getMessageReceiver() {
        return getCommandSender();
    }

    public @Override void disableFlight(boolean checkInWar, boolean fly, boolean message, boolean quit) {}

    @Override
    protected void onUnloadExtra() {}

    @Override
    public void removeEffect(@NotNull PotionEffectType effect) {}

    @Override
    public void onLoadExtra() {}
}
