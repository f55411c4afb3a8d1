/*
 * Adapts a land player to a live Bukkit Player, sending teleports, flight changes, potion effects,
 * permission checks and messages through the `player` field it uses. Teleports are queued on the
 * entity's scheduler through LandsAccess instead of running at once, so callers return before the
 * player moves. getLand works out which land a command targets: by position, by the current edit
 * land, or by name. It then checks a role flag or plain access and reports each failure through
 * the messenger when asked. canAttack lets a shared war override the normal attack rules, and
 * sendReminders sends tax and upkeep reminders when they are enabled and due.
 */
package me.selsarel.lands.core.objects.player.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.UUID;

import me.selsarel.lands.Lands;
import me.selsarel.lands.config.ConfigHolder;
import me.selsarel.lands.core.objects.land.LandArea;
import me.selsarel.lands.land.impl.LandImpl;
import me.selsarel.lands.land.impl.WorldContainer;
import me.selsarel.lands.core.objects.reminder.ReminderType;
import me.selsarel.lands.core.objects.role.LandSubAreaRole;
import me.selsarel.lands.core.objects.war.ActiveWar;
import me.selsarel.lands.utils.LandsAccess;
import me.selsarel.lands.utils.flight.FlightHandler;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.land.enums.LandGetMode;
import me.selsarel.lands.api.war.enums.WarSetting;
import me.selsarel.lands.api.war.enums.WarTeam;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BukkitLandPlayer extends LandPlayerImpl {

    public BukkitLandPlayer(Player player) {
        super(player);
    }

    public BukkitLandPlayer(UUID uuid) {
        super(uuid);
    }

    /**
     * Sends the player back to the saved location if one exists and its area is wilderness (null)
     * or can be entered. In every other case the player goes to the world spawn.
     */
    @Override
    public void teleportBack() {
        final Location loc = getSavedLocation();

        if (loc != null) {
            final LandArea area = Lands.getPlugin().getDatabase().getArea(loc);

            if (area == null || area.canEnter(this, false)) {
                final Location loc2 = player.getLocation();
                // Copies the player's current yaw and pitch, so the return teleport changes only
                // position, not facing.
                loc.setYaw(loc2.getYaw());
                loc.setPitch(loc2.getPitch());

                LandsAccess.getScheduler().runTaskAtEntity(player, () -> getPlayer().teleport(loc), null);
                return;
            }
        }

        // no saved location or it can't be entered: fall back to the world spawn
        final Player player = getPlayer();
        final Location spawn = player.getWorld().getSpawnLocation();
        LandsAccess.getScheduler().runTaskAtEntity(this.player, () -> {
            // The stored location is updated only when the teleport reports success, so a failed
            // teleport leaves the old value in place.
            if (player.teleport(spawn)) {
                updateLocation(spawn);
            }
        }, null);
    }

    @Override
    public String getName() {
        return player.getName();
    }

    /**
     * Cancels any pending flight task and resets flightState to 0 on every call. The remaining
     * steps run only when disable is true and getPlayer() is non-null. fly chooses normal flight;
     * false means elytra gliding.
     */
    @Override
    public void disableFlight(boolean disable, boolean fly, boolean sendMessage, boolean force) {
        if (task != null) {
            task.cancel();
            task = null;
        }

        flightState = 0;

        if (disable) {
            final Player player = getPlayer();

            if (player != null) {
                // Captured before setFlying(false) runs, because afterwards isFlying would always
                // read false. force makes FlightHandler.onFlightDisabled run even if the player
                // was not airborne.
                final boolean wasFlying = force || (fly ? player.isFlying() : player.isGliding());
                player.getPassengers().forEach(player::removePassenger);

                if (fly) {
                    if (player.getAllowFlight()) {
                        // flightState ends as -1 only if flight was allowed at this point;
                        // otherwise it stays 0.
                        flightState = -1;
                    }

                    player.setFlying(false);
                    player.setAllowFlight(false);
                }
                if (sendMessage) {
                    // For example, this builds the key event.fly.disabled or
                    // event.elytra.disabled.
                    LandsAccess.getInstance().getMessenger().send(player, "event." + (fly ? "fly" : "elytra") + ".disabled");
                }
                if (wasFlying) {
                    FlightHandler.onFlightDisabled(this);
                }
            }
        }
    }

    /**
     * A war both players share is checked first. With friendly fire off, two players on the same
     * team cannot hit each other. Otherwise, if the attack-player flag is active in war, both are
     * marked as participants and the attack is allowed. With no shared war, or with the flag
     * inactive in war, the attack is allowed if either side's allowsAttack permits it.
     */
    @Override
    public boolean canAttack(final LandPlayerImpl other) {
        final ActiveWar war = findCommonWar(other.getWars());

        if (war != null) {
            final WarTeam otherTeam = war.getTeam(other.getPlayer());
            final WarTeam ownTeam = war.getTeam(getPlayer());

            //Check friendly fire!
            if (!war.isEnabled(WarSetting.FRIENDLY_FIRE) && otherTeam == ownTeam) {
                return false;
            }

            if (Flags.ATTACK_PLAYER.isActiveInWar()) {
                war.markParticipant(getPlayer(), ownTeam);
                war.markParticipant(other.getPlayer(), otherTeam);

                return true;
            }
        }

        return allowsAttack(other) || other.allowsAttack(this);
    }

    public BukkitLandPlayer(final UUID uuid, @Nullable final JsonArray lands, final LandImpl main, final Collection<LandSubAreaRole> trusted, @Nullable final JsonObject flagTitles, @Nullable final JsonArray selection) {
        super(uuid, lands, main, trusted, flagTitles, selection);
    }

    /**
     * Each reminder needs its feature enabled, an interval above 0, and isDue to return true for
     * this uuid; an interval of 0 turns that reminder off.
     */
    @Override
    public void sendReminders() {
        final ConfigHolder config = ConfigHolder.get();

        if (config.isTaxesEnabled() && ReminderType.TAXES_REMINDER.getInterval() > 0L && ReminderType.TAXES_REMINDER.isDue(uuid)) {
            sendTaxesReminder(player, false);
        }

        if (config.isUpkeepEnabled() && ReminderType.UPKEEP_REMINDER.getInterval() > 0L && ReminderType.UPKEEP_REMINDER.isDue(uuid)) {
            sendUpkeepReminder(player, true, false);
        }
    }

    @Override
    public boolean hasPermission(String perm) {
        return player.hasPermission(perm);
    }

    /**
     * The type is recorded in appliedEffects so that removePotionEffects can remove it later.
     */
    @Override
    public void addPotionEffect(PotionEffect effect) {
        player.addPotionEffect(effect);
        appliedEffects.add(effect.getType());
    }

    /**
     * Every failure returns null and sends a message only when message is true. If a name is
     * given, it takes precedence over POSITION and EDIT for finding the land.
     */
    @Override
    @Nullable
    public LandImpl getLand(@Nullable RoleFlag flag, LandGetMode type, boolean yLevel, @Nullable String name, boolean trust, boolean message) {
        // CONFIG is turned into a concrete mode. With general.edit-by-loc on, the result is EDIT
        // only when the edit land exists, the player is not trusted there, and the player holds
        // lands.admin.land_edit. Any other case gives POSITION.
        if (type == LandGetMode.CONFIG) {
            if (player != null && ConfigHolder.get().getBoolean("general.edit-by-loc")) {
                type = (editLand == null || !editLand.exists() || editLand.isTrusted(uuid) || !player.hasPermission("lands.admin.land_edit") ? LandGetMode.POSITION : LandGetMode.EDIT);
            } else {
                // Reached when there is no player or edit-by-loc is off.
                type = LandGetMode.EDIT;
            }
        }

        LandImpl land = null;

        if (name == null && type == LandGetMode.POSITION) {
            // With yLevel, the land counts only if the player's block Y lies within the
            // container's Y range; otherwise the spot is treated as wilderness.
            if (yLevel) {
                final Location loc = player.getLocation();
                WorldContainer container = Lands.getPlugin().getDatabase().getContainer(loc);

                if (container != null && container.isInYLevel(loc.getBlockY())) {
                    land = container.land;
                }
            } else {
                land = Lands.getPlugin().getDatabase().getLandAt(player.getLocation());
            }

            if (land == null) {
                if (message) {
                    LandsAccess.getInstance().getMessenger().send(player, "general.wilderness");
                }

                return null;
            }
        } else if (name == null) {
            if (editLand != null && editLand.exists()) {
                land = editLand;
            } else {
                // A player with no lands gets a hint that points to the lands create command.
                if (lands.isEmpty()) {
                    if (message) {
                        LandsAccess.getInstance().getMessenger().sendWithPlaceholders(player, "general.none", new String[]{"{cmd}"}, new String[]{"lands create"});
                    }

                    return null;
                }

                land = findEditLand();

                if (land == null || !land.exists()) {
                    if (message) {
                        LandsAccess.getInstance().getMessenger().send(player, "general.no-edit-land");
                    }

                    return null;
                }

                // The chosen land is saved as the edit land, so later calls take the editLand
                // branch and skip findEditLand.
                setEditLand(land);
            }
        } else {
            land = Lands.getPlugin().getDatabase().getLand(name);

            if (land == null || !land.exists()) {
                if (message) {
                    LandsAccess.getInstance().getMessenger().sendWithPlaceholder(player, "general.land-not-exist", "{land}", name);
                }

                return null;
            }
        }

        if (flag != null) {
            // With trust, canUse is called with this player object; without it, only the role flag
            // held by the player's UUID is checked.
            if (trust ? !land.canUse(this, flag, false) : !land.hasRoleFlag(player.getUniqueId(), flag)) {
                if (message) {
                    // The key becomes general.noaccess.position.flag in POSITION mode and
                    // general.noaccess.land otherwise, even when the land was found by name.
                    LandsAccess.getInstance().getMessenger().sendWithPlaceholders(player, "general.noaccess."
                                    + (type == LandGetMode.POSITION ? "position.flag" : "land"),
                            new String[]{"{land}", "{flag}", "{bypass}"},
                            new String[]{land.getColorName(), flag.getName(), flag.getBypassPermission()});
                }

                return null;
            }

            return land;
        } else {
            if (!land.canAccess(this)) {
                if (message) {
                    LandsAccess.getInstance().getMessenger().sendWithPlaceholders(player, "general.noaccess."
                                    + (type == LandGetMode.POSITION ? "position.untrusted" : "land"),
                            new String[]{"{land}"},
                            new String[]{land.getColorName()});
                }

                return null;
            }

            return land;
        }
    }

    @Override
    @NotNull
    public CommandSender getSender() {
        return player;
    }

    @Override
    protected void removePotionEffects() {
        // Removes every type in appliedEffects; the set itself is left unchanged here.
        for (PotionEffectType type : appliedEffects) {
            player.removePotionEffect(type);
        }
    }

    @Override
    protected void removePotionEffect(final PotionEffectType effect) {
        player.removePotionEffect(effect);
    }
}
