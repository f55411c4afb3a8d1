/*
 * Holds the state of an online player and tracks unsaved changes with a flag, a volatile counter
 * and a timestamp; save() uses the counter to tell whether the player changed while the save was
 * running. The other methods act on the live Bukkit player. Teleports run through the LandsLog
 * scheduler at the player entity, and potion effects are recorded in activeEffects so
 * onPlayerUnload can remove them. findLand works out which claimed land a command targets from the
 * config mode, the player's position, the edit land or a name. It then checks access and messages
 * the player when the check fails.
 */
package me.selsarel.lands.command.map.user;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.Lands;
import me.selsarel.lands.common.LandsLog;
import me.selsarel.lands.common.utils.EventBus;
import me.selsarel.lands.common.utils.SafeLocations;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.framework.holder.ChangeSaveable;
import me.selsarel.lands.api.land.enums.LandGetMode;
import me.selsarel.lands.api.player.PlayerCooldown;
import me.selsarel.lands.api.war.War;
import me.selsarel.lands.api.war.enums.WarSetting;
import me.selsarel.lands.api.war.enums.WarTeam;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.invite.BaseInvite;
import me.selsarel.lands.role.Cooldowns;
import me.selsarel.lands.war.captureflag.LandsWar;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlayerUser extends PlayerLandData {

    /**
     * Starts at construction time, so a new user counts as saved at that moment until
     * setChangeSaveTime runs again.
     */
    private long lastChangeSaveTime = System.currentTimeMillis();
    private boolean saveChanged = false;
    /**
     * Bumped on each setSaveChange and never reset. save() compares two readings of it instead of
     * the boolean, because the flag alone cannot show a change made during the save.
     */
    private volatile long saveChangeCount = 0;

    public PlayerUser(Player player) {
        super(player);
    }

    public PlayerUser(UUID uid) {
        super(uid);
    }

    @Override
    public long getLastChangeSave() {
        return lastChangeSaveTime;
    }

    @Override
    public int compareToSave(ChangeSaveable o) {
        // Orders by last save time, oldest first: a user saved at 1000 ms sorts before one saved
        // at 2000 ms.
        return Long.compare(getLastChangeSave(), o.getLastChangeSave());
    }

    @Override
    public CompletableFuture<Void> save() {
        // Runs only if the save completes normally. A failed save leaves the change flag set and
        // keeps the old timestamp, as does a change made while the save was running.
        final long changes = this.saveChangeCount;
        return super.save().thenRun(() -> {
            if (this.saveChangeCount == changes) {
                setChangeSaveTime();
            }
        });
    }

    @Override
    public boolean exists() {
        // An online player always counts as existing.
        return true;
    }

    @Override
    public void setUserInteractionChange() {
    }

    @Override
    public void setSaveChange() {
        // The event is posted before the counter and flag change, on every call, even if the user
        // was already marked as changed.
        EventBus.post("Player change", null, 1);
        this.saveChangeCount++;
        this.saveChanged = true;
    }

    @Override
    public boolean hasSaveChange() {
        return this.saveChanged;
    }

    @Override
    public void setChangeSaveTime() {
        this.saveChanged = false;
        this.lastChangeSaveTime = System.currentTimeMillis();
    }

    @Override
    public void reset() {
        // Sends the player back to their last stored location if there is no area there or the
        // area lets them enter. Otherwise it sends them to their world's spawn.
        Location lastLocation = getLastLocation();

        if (lastLocation != null) {
            // check if the user is allowed to enter the area
            AbstractArea area = Lands.getPlugin().getDatabase().getAreaAt(lastLocation);

            if (area == null || area.canEnter(this, false)) {
                final Location newLocation = player.getLocation(); // get current location
                lastLocation.setYaw(newLocation.getYaw()); // keep the player's current view direction
                lastLocation
                        .setPitch(newLocation.getPitch());

                // The lastLocation object itself is changed above and then teleported to, so the
                // stored last location also takes on the current yaw and pitch.
                LandsLog.getScheduler().runTaskAtEntity(player, () -> getPlayer().teleport(lastLocation), null);
                return;
            }
        }

        Player player = getPlayer(); // spawn the user at the world's spawn location
        Location spawn = player.getWorld().getSpawnLocation();
        LandsLog.getScheduler().runTaskAtEntity(this.player, () -> {
            // The last location is set to spawn only if the teleport reports success, so a failed
            // teleport keeps the old value.
            if (player.teleport(spawn)) {
                setLastLocation(spawn);
            }
        }, null);
    }

    @Override
    public String getDisplayName() {
        return player.getName();
    }

    @Override
    public void sendUpdate(boolean respawn, boolean onJoin, boolean showMessages, boolean cancelFly) {
        // The pending task is cancelled and flyDelay is reset on every call, even when the early
        // return below skips the rest.
        if (this.pendingTask != null) {
            this.pendingTask.cancel();
            this.pendingTask = null;
        }

        this.flyDelay = 0;
        Player player = getPlayer();

        if (!respawn || player == null) {
            return;
        }

        // Read before flight is turned off below, so on join it shows whether the player was
        // flying when they arrived. On other calls it uses elytra gliding instead; cancelFly
        // forces true either way.
        boolean fly = cancelFly || (onJoin ? player.isFlying() : player.isGliding());
        player.getPassengers().forEach(player::removePassenger);

        if (onJoin) {
            if (player.getAllowFlight()) {
                // -1 marks that the player had flight allowed on join, which is then taken away
                // just below.
                flyDelay = -1;
            }

            player.setFlying(false);
            player.setAllowFlight(false);
        }

        if (showMessages) {
            // The key is "event.fly.disabled" on join and "event.elytra.disabled" otherwise.
            sendMessage("event." + (onJoin ? "fly" : "elytra") + ".disabled");
        }

        if (fly) {
            SafeLocations.update(this);
        }
    }

    @Override
    public boolean isAllyOf(PlayerLandData other) {
        War war = getCommonWar(other.getWars());

        if (war != null) {
            WarTeam otherTeam = war.getTeam(other);
            WarTeam ownTeam = war.getTeam(this);

            if (!war.hasFlag(WarSetting.FRIENDLY_FIRE) && otherTeam == ownTeam) {
                return false;
            }

            if (Flags.ATTACK_PLAYER.isActiveInWar()) {
                LandsWar.setNametags(war, this, ownTeam);
                LandsWar.setNametags(war, other, otherTeam);
                return true;
            }
        }

        return isVisibleTo(other) || other.isVisibleTo(this);
    }

    public PlayerUser(UUID uuid, @Nullable JsonArray owned_lands, ClaimedLand editLand,
                      Collection<BaseInvite> invites, @Nullable JsonObject json, @Nullable JsonArray wars) {
        super(uuid, owned_lands, editLand, invites, json, wars);
    }

    @Override
    public void onMenuClose() {
        LandsConfig config = LandsConfig.getInstance();

        if (config.isTaxesEnabled() && PlayerCooldown.TAXES_REMINDER.getTime() > 0)
            if (Cooldowns.isReady(PlayerCooldown.TAXES_REMINDER, this.uuid)) {
                sendTaxNotice(this.player, false);
            }

        if (config.isUpkeepAllowed(true) && PlayerCooldown.UPKEEP_REMINDER.getTime() > 0)
            if (Cooldowns.isReady(PlayerCooldown.UPKEEP_REMINDER, this.uuid)) {
                sendUpkeepNotice(this.player, true, false);
            }
    }

    @Override
    public boolean hasPermission(String permission) {
        return player.hasPermission(permission);
    }

    @Override
    public void applyEffect(PotionEffect effect) {
        this.player.addPotionEffect(effect);
        activeEffects.add(effect.getType());
    }

    @Override
    public @Nullable ClaimedLand findLand(@Nullable RoleFlag flag, LandGetMode mode, boolean findMain, @Nullable String landName, boolean parent, boolean message) {
        if (mode == LandGetMode.CONFIG) {
            if (player != null && LandsConfig.getInstance().getBoolean("general.edit-by-loc")) {
                // With edit-by-loc on, EDIT is chosen only for an admin with a locked edit land
                // that does not trust them; everyone else goes by position.
                mode = editLand != null && editLand.isLocked() && !editLand.isTrusted(uuid) && player.hasPermission("lands.admin.land_edit") ? LandGetMode.EDIT : LandGetMode.POSITION;
            } else {
                mode = LandGetMode.EDIT;
            }
        }

        ClaimedLand land = null;

        if (landName == null && mode == LandGetMode.POSITION) {
            if (findMain) {
                Location loc = player.getLocation();
                LandContainer chunk = Lands.getPlugin().getDatabase().getChunk(loc);

                // With findMain, the land counts only if the chunk holds a container whose Y range
                // includes the player's block Y. Otherwise getLandAt decides.
                if (chunk != null && chunk.isInYLevel(loc.getBlockY())) {
                    land = chunk.land;
                }
            } else {
                land = Lands.getPlugin().getDatabase().getLandAt(player.getLocation());
            }

            if (land == null) {
                if (message) {
                    sendMessage("general.wilderness");
                }
                return null;
            }
        } else if (landName == null) {
            if (editLand != null && editLand.isLocked()) {
                land = editLand;
            } else {
                if (ownedLands.isEmpty()) { // player owns no land
                    if (message) {
                        sendMessage("general.none", new String[]{"{cmd}"}, new String[]{"lands create"});
                    }
                    return null;
                }

                // The main land, if it is locked, becomes the edit land, so later calls take the
                // branch above.
                land = getMainLand();

                if (land == null || !land.isLocked()) {
                    if (message) {
                        sendMessage("general.no-edit-land");
                    }
                    return null;
                } else {
                    setEditLand(land);
                }
            }
        } else {
            land = Lands.getPlugin().getDatabase().getLandByName(landName);
            // A land found by name that is not locked gets the same message as one that does not
            // exist.
            if (land == null || !land.isLocked()) {
                if (message) {
                    sendMessage("general.land-not-exist", new String[]{"{land}"}, new String[]{landName});
                }
                return null;
            }
        }

        if (flag != null) {
            // With parent set, the land's role-flag check runs against this user. Without it, the
            // flag is checked by the player's UUID.
            if (parent ? !land.checkRoleFlag(this, flag, false) : !land.hasFlag(player.getUniqueId(), flag)) {
                if (message) {
                    // For example, a POSITION lookup that fails the flag check uses
                    // "general.noaccess.position.flag", and an EDIT or named lookup uses
                    // "general.noaccess.land".
                    sendMessage("general.noaccess." + (mode == LandGetMode.POSITION ? "position.flag" : "land"),
                            new String[]{"{land}", "{flag}", "{bypass}"},
                            new String[]{land.getColorName(), flag.getName(), flag.getBypassPermission()});
                }
                return null;
            }
        } else if (!land.canTrustEdit(this)) {
            if (message) {
                sendMessage("general.noaccess." + (mode == LandGetMode.POSITION ? "position.untrusted" : "land"), new String[]{"{land}"}, new String[]{land.getColorName()});
            }
            return null;
        }

        return land;
    }

    @Override
    public @NotNull CommandSender getCommandSender() {
        return player;
    }

    @Override
    protected void onPlayerUnload() {
        // Only effect types recorded by applyEffect are removed, so effects that came from
        // elsewhere stay on the player.
        for (PotionEffectType type : activeEffects) {
            player.removePotionEffect(type);
        }
    }

    @Override
    protected void removeEffect(PotionEffectType effect) {
        player.removePotionEffect(effect);
    }

}
