package me.selsarel.lands.data.model.player.impl;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.framework.holder.ChangeSaveable;
import me.selsarel.lands.api.land.enums.LandGetMode;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The player object of an NPC, used for entities that act as players but are no players of the
 * server (see LandsDataManager.getPlayerOrNpc). It belongs to no land, holds no permission, may
 * edit nothing, is never saved and takes no effects. What is said to it is written to the
 * console.
 */
public final class NpcLandPlayer extends LandPlayerBase {

    private final Server server;

    /**
     * @param name the name of the NPC; its UUID is the one an offline-mode server gives that name
     */
    public NpcLandPlayer(@NotNull Server server, @NotNull String name) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        this.server = server;
    }

    @Override
    protected void onUnloadExtra() {
    }

    @Override
    public void applyEffect(PotionEffect effect) {
    }

    @Override
    public void removeEffect(PotionEffectType type) {
    }

    @Override
    public boolean canEdit(LandPlayerBase landPlayer) {
        return false;
    }

    @Override
    public boolean canEditAnyLand() {
        return false;
    }

    @Override
    public void onDisableExtra() {
    }

    @Override
    public void onLoadExtra() {
    }

    @Override
    public void disableFlight(boolean checkInWar, boolean flight, boolean sendNotice, boolean playerRemoved) {
    }

    @Override
    public boolean checkPermission(String permission) {
        return false;
    }

    @Override
    public @NotNull CommandSender getCommandSender() {
        return server.getConsoleSender();
    }

    /**
     * An NPC edits no land: the result holds none.
     */
    @Override
    public @NotNull LandResult<ClaimedLand> resolveLand(@Nullable RoleFlag flag, LandGetMode landGetMode, boolean savePlayer, @Nullable String targetFromCMD, boolean showMessage) {
        return new LandResult<>(null);
    }

    @Override
    public long getLastChangeSave() {
        return 0;
    }

    @Override
    public int compareToSave(@NotNull ChangeSaveable saveable) {
        return Long.compare(getLastChangeSave(), saveable.getLastChangeSave());
    }

    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public @NotNull CompletableFuture<Void> saveAndPublishToRedis() {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void setSaveChange() {
    }

    @Override
    public boolean hasSaveChange() {
        return false;
    }

    @Override
    public void setChangeSaveTime() {
    }
}
