/*
 * Land player for someone on the server, backed by the Bukkit player. Changes are tracked with a
 * dirty flag and a timestamp: setSaveChange marks the player dirty, saveAndPublishToRedis saves
 * and then publishes only while dirty, and setChangeSaveTime clears the flag and stamps the time.
 * onLoadExtra returns the player to the last stored location or to world spawn. disableFlight
 * strips flight or gliding during wars. resolveLand picks a land by position, edit land or name,
 * then checks access against a flag or general access.
 */
package me.selsarel.lands.player;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.framework.holder.ChangeSaveable;
import me.selsarel.lands.api.land.enums.LandGetMode;
import me.selsarel.lands.api.player.PlayerCooldown;
import me.selsarel.lands.api.player.chat.ChatMode;
import me.selsarel.lands.api.war.War;
import me.selsarel.lands.api.war.enums.WarSetting;
import me.selsarel.lands.api.war.enums.WarTeam;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.framework.result.types.ResultType;
import me.selsarel.lands.common.movement.MovementHandler;
import me.selsarel.lands.roles.Cooldowns;
import me.selsarel.lands.invites.AbstractInvite;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.war.ActiveWar;
import me.selsarel.lands.settings.LandsConfig;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OnlineLandPlayer extends LandPlayerBase {

    /**
     * Starts at construction time and is advanced only by setChangeSaveTime; compareToSave orders
     * players by it.
     */
    private long lastChangeTime = System.currentTimeMillis();
    /**
     * Atomic flag written by setSaveChange and setChangeSaveTime and read by hasSaveChange. True
     * means a change was marked after the last setChangeSaveTime.
     */
    private final AtomicBoolean saveChanged = new AtomicBoolean(false);

    public OnlineLandPlayer(@NotNull Player player) {
        super(player);
    }

    public OnlineLandPlayer(@NotNull UUID uuid) {
        super(uuid, null);
    }

    public OnlineLandPlayer(
            @NotNull UUID uuid,
            @NotNull String name,
            @Nullable ClaimedLand editLand,
            @NotNull Collection<AbstractInvite> invites,
            @Nullable JsonObject chatData,
            @Nullable JsonArray recentJobIds,
            @NotNull ChatMode chatMode) {
        super(uuid, editLand, invites, chatData, recentJobIds, name, chatMode);
    }

    public @Override long getLastChangeSave() {
        return this.lastChangeTime;
    }

    public @Override int compareToSave(@NotNull ChangeSaveable saveable) {
        return Long.compare(getLastChangeSave(), saveable.getLastChangeSave());
    }

    @Override
    public boolean exists() {
        return true;
    }

    public @NotNull @Override CompletableFuture<Void> saveAndPublishToRedis() {
        if (hasSaveChange()) {
            // Publishing waits for the save future. If save completes exceptionally, thenCompose
            // skips publishing and the returned future fails as well.
            return save().thenCompose(v -> publishToRedis());
        } else {
            return CompletableFuture.completedFuture(null);
        }
    }

    public @Override void setSaveChange() {
        // The counter grows on every call while the flag only flips to true, so several marks
        // before a save are counted separately but still lead to one save.
        saveChangeCount++;
        saveChanged.set(true);
    }

    public @Override boolean hasSaveChange() {
        return saveChanged.get();
    }

    /**
     * Clears the dirty flag and records now as the last change time, the value compareToSave
     * compares.
     */
    public @Override void setChangeSaveTime() {
        saveChanged.set(false);
        this.lastChangeTime = System.currentTimeMillis();
    }

    @Override
    public void onLoadExtra() {
        // A null location skips straight to the spawn teleport below.
        Location location = getLastLocation();
        if (location != null) {
            AbstractArea area = Lands.getPlugin().getDatabase().getAreaAt(location);

            // make sure there isn't a area at that location the player can't enter
            if (area == null || area.canEnter(this, false)) {
                // The stored location takes the player's current yaw and pitch, so only the
                // position is restored, not the view direction.
                final Location playerLocation = onlinePlayer.getLocation();
                location.setYaw(playerLocation.getYaw());
                location.setPitch(playerLocation.getPitch());
                // The teleport runs on the entity's scheduler and this method returns without
                // waiting. Unlike the spawn path, this path does not rewrite the last location.
                LandsLogger.getScheduler().runTaskAtEntity(onlinePlayer, () -> {
                    // dismount before teleporting
                    onlinePlayer.leaveVehicle();

                    LandsLogger.getTeleporter()
                            .teleport(onlinePlayer, location, PlayerTeleportEvent.TeleportCause.PLUGIN);
                }, null);
                return;
            }
        }

        // Reached when there is no last location or the area there refuses entry. The world spawn
        // becomes the last location only if the teleport reports success.
        Location spawn = getPlayer().getWorld().getSpawnLocation();
        LandsLogger.prepareTeleport();
        LandsLogger.getTeleporter()
                .teleport(onlinePlayer, spawn, PlayerTeleportEvent.TeleportCause.PLUGIN)
                .thenAccept(
                        done -> {
                            if (done) {
                                setLastLocation(spawn);
                            }
                        });
    }

    @Override
    public void disableFlight(boolean checkInWar, boolean flight, boolean sendNotice, boolean playerRemoved) {
        // cancel task etc.
        if (teleportTask != null) {
            teleportTask.cancel();
            // Clearing the field lets later checks see that no teleport task is pending.
            teleportTask = null;
        }

        flyDisableDelay = 0; // reset

        // Nothing below runs unless checkInWar is set; the task cancel and delay reset above
        // happen on every call.
        if (checkInWar) {
            Player player = getPlayer();
            // changed is read before flying is turned off below. With flight=false a gliding
            // player gives true, and playerRemoved forces true whatever the player is doing.
            if (player != null) {
                // was the player flying or gliding (Elytra)?
                boolean changed =
                        playerRemoved
                                || (flight
                                        ? player.isFlying()
                                        : player.isGliding());
                player.getPassengers()
                        .forEach(
                                player
                                        ::removePassenger); // remove each passenger

                if (flight) {
                    // Records whether the player was flying at the moment of disabling, read
                    // before setFlying(false) clears it.
                    this.flyDisabled =
                            player.isFlying();

                    // remove flying
                    if (player.getAllowFlight()) {
                        // Set only when flight was allowed, before setAllowFlight(false) removes
                        // that permission below.
                        this.flyingEnabled = true;
                    }

                    player.setFlying(false);
                    player.setAllowFlight(false);
                }

                // send message to user
                if (sendNotice) {
                    // The key becomes event.fly.disabled or event.elytra.disabled, depending on
                    // flight.
                    sendLocalized("event." + (flight ? "fly" : "elytra") + ".disabled");
                }

                if (changed) {
                    // Movement handling is told only when flying, gliding or removal was detected
                    // above.
                    MovementHandler.onFlightStopped(this);
                }
            }
        }
    }

    @Override
    public void onDisableExtra() {
        // Each reminder needs its feature enabled, a cooldown time above zero and the cooldown
        // ready for this player's UUID, so a zero time turns that reminder off.
        final LandsConfig config = LandsConfig.getInstance();

        // send taxes reminder if enabled and not on cooldown
        if (config.isTaxesEnabled()
                && PlayerCooldown.TAXES_REMINDER.getTime() > 0
                && Cooldowns.isReady(PlayerCooldown.TAXES_REMINDER, playerUUID)) {
            notifyTaxes(onlinePlayer, false);
        }

        // send upkeep reminder if enabled and not on cooldown
        if (config.isUpkeepEnabled(true)
                && PlayerCooldown.UPKEEP_REMINDER.getTime() > 0
                && Cooldowns.isReady(PlayerCooldown.UPKEEP_REMINDER, playerUUID)) {
            notifyUpkeep(onlinePlayer, true, false);
        }
    }

    @Override
    public boolean checkPermission(@NotNull String permission) {
        return onlinePlayer.hasPermission(permission);
    }

    @Override
    public boolean canEdit(LandPlayerBase to) {
        // Looks for a war this player is in among the other player's wars. With none, only the
        // teleport-block check at the end decides.
        War war = getWarIn(to.getWars());

        if (war != null) {
            WarTeam toTeam = war.getTeam(to);
            WarTeam thisTeam = war.getTeam(this);

            // members of the same team are not allowed if friendly fire is disabled
            if (!war.hasFlag(WarSetting.FRIENDLY_FIRE) && toTeam == thisTeam) {
                return false;
            }

            // When attacking players is active in war, both nametags are updated with their team
            // and the answer is true. Example: enemies give true, while teammates with friendly
            // fire off already got false above. Otherwise the war does not decide and the check
            // below runs.
            if (Flags.ATTACK_PLAYER.isActiveInWar()) {
                ActiveWar.updateNametag(war, this, thisTeam);
                ActiveWar.updateNametag(war, to, toTeam);
                return true;
            }
        }

        // True if either player has teleport blocked toward the other.
        return this.isTeleportBlocked(to) || to.isTeleportBlocked(this);
    }

    public @Override @NotNull CommandSender getCommandSender() {
        return onlinePlayer;
    }

    @Override
    protected void onUnloadExtra() {
        // Removes each effect type recorded by applyEffect, so effects given through this player
        // are stripped on unload.
        for (PotionEffectType effect : pendingEffects) {
            onlinePlayer.removePotionEffect(effect);
        }
    }

    @Override
    public void removeEffect(@NotNull PotionEffectType effect) {
        onlinePlayer.removePotionEffect(effect);
    }

    @Override
    public void applyEffect(@NotNull PotionEffect effect) {
        onlinePlayer.addPotionEffect(effect);
        // Only the type is recorded, which is all onUnloadExtra needs to remove the effect.
        pendingEffects.add(effect.getType());
    }

    @Override
    public @NotNull LandResult<ClaimedLand> resolveLand(
            @Nullable RoleFlag flag,
            LandGetMode mode,
            boolean byChunk,
            @Nullable String land,
            boolean onlyForTrusted) {
        // CONFIG is first turned into a concrete mode. With general.edit-by-loc on, an admin
        // holding lands.admin.land_edit who is not trusted in an available edit land gets EDIT,
        // and everyone else gets POSITION, including an admin trusted in that land. With the
        // option off or no online player, the mode is EDIT.
        if (mode == LandGetMode.CONFIG) {
            if (onlinePlayer != null && LandsConfig.getInstance().getBoolean("general.edit-by-loc")) {
                mode =
                        editLand != null
                                        && editLand.isAvailable()
                                        && !editLand.isTrusted(playerUUID)
                                        && onlinePlayer.hasPermission("lands.admin.land_edit")
                                ? LandGetMode.EDIT
                                : LandGetMode.POSITION;
            } else {
                mode = LandGetMode.EDIT;
            }
        }

        ClaimedLand result = null;
        // A given land name always wins; the position lookup runs only when no name is given and
        // the mode is POSITION.
        if (land == null && mode == LandGetMode.POSITION) {
            // get land at the player's position
            if (byChunk) {
                // With byChunk, the land comes from the chunk container and the player's block Y
                // must be within its levels. Otherwise the exact land at the location is used.
                Location loc = onlinePlayer.getLocation();
                LandContainer container =
                        Lands.getPlugin().getDatabase().getChunk(loc);
                if (container != null && container.isInYLevel(loc.getBlockY())) {
                    result = container.getLandData();
                }
            } else {
                result = Lands.getPlugin().getDatabase().getLandAt(onlinePlayer.getLocation());
            }

            // player isn't in land
            if (result == null) {
                return new LandResult<>(ResultType.FAILURE, "general.wilderness", null, null, null);
            }
        } else if (land == null) {
            // if land not valid --> treat as none set
            if (this.editLand == null || !this.editLand.isAvailable()) {
                // player has no lands
                if (lands.isEmpty()) {
                    // The failure message fills {cmd} with "lands create".
                    return new LandResult<>(
                            ResultType.FAILURE, "general.none", new String[] {"{cmd}"}, new String[] {"lands create"}, null);
                }

                // Falls back to the land the player owns and stores it as the new edit land, so
                // later calls take the else branch below.
                result = getOwningLandOrNull();

                // land of player not found
                if (result == null || !result.isAvailable()) {
                    return new LandResult<>(ResultType.FAILURE, "general.no-edit-land", null, null, null);
                }

                // use it as edit land
                setEditLand(result);
            } else {
                result = this.editLand;
            }
        } else {
            // An unavailable land gets the same land-not-exist failure as a missing name.
            result = Lands.getPlugin().getDatabase().getLandByName(land);

            if (result == null || !result.isAvailable()) {
                return new LandResult<>(
                        ResultType.FAILURE, "general.land-not-exist", new String[] {"{land}"}, new String[] {land}, null);
            }
        }

        // check for access
        if (flag != null) {
            // onlyForTrusted picks the player-based flag check. Otherwise access is checked by the
            // online player's UUID.
            if (onlyForTrusted
                    ? !result.hasPlayerFlagAccess(this, flag, false)
                    : !result.hasFlagAccess(onlinePlayer.getUniqueId(), flag)) {
                // The message key follows the mode resolved above, not how the land was found.
                // POSITION gives general.noaccess.position.flag, and any other mode gives
                // general.noaccess.land, even for a named land.
                return new LandResult<>(
                        ResultType.FAILURE,
                        ("general.noaccess." + ((mode == LandGetMode.POSITION) ? "position.flag" : "land")),
                        new String[] {"{land}", "{flag}", "{bypass}"},
                        new String[] {
                            result.getColorName(), flag.getName(), flag.getBypassPermission()
                        },
                        null);
            }
        } else {
            // Without a flag, general access decides, and the key suffix is position.untrusted or
            // land by the same mode rule.
            if (!result.canAccess(this)) {
                return new LandResult<>(
                        ResultType.FAILURE,
                        ("general.noaccess." + ((mode == LandGetMode.POSITION) ? "position.untrusted" : "land")),
                        new String[] {"{land}"},
                        new String[] {result.getColorName()},
                        null);
            }
        }

        return new LandResult<>(result);
    }
}
