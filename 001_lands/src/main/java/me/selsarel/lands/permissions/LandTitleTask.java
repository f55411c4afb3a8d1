/*
 * Runs once per second over every stored player and, for each one whose block position changed
 * according to hasMovedBlock, works out the claimed area under them. It fires area enter and leave
 * events, sends enter and leave titles and PvP warnings, and updates nation effects and war
 * capture-flag state. It then records the new area, PvP state and location on the player's
 * PlayerLandData. Last, it checks flight: an airborne player who lacks permission gets a
 * one-second countdown scheduled on their entity. A grounded player whose flight is off and whose
 * fly delay is -1 can get flight back. State shared between ticks lives on PlayerLandData:
 * lastArea, inPvpArea, pendingTask, captureFlag and the fly delay.
 */
package me.selsarel.lands.permissions;

import java.util.concurrent.TimeUnit;

import me.selsarel.lands.Lands;
import me.selsarel.lands.utils.EventUtils.EventBus;
import me.selsarel.lands.api.events.player.area.PlayerAreaEnterEvent;
import me.selsarel.lands.api.events.player.area.PlayerAreaLeaveEvent;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.land.block.LandBlockType;
import me.selsarel.lands.api.war.War;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.core.nation.NationImpl;
import me.selsarel.lands.data.AbstractLandsStorage;
import me.selsarel.lands.integration.hooks.LandsClaimRegionIntegration;
import me.selsarel.lands.land.block.AbstractLandBlock;
import me.selsarel.lands.data.model.role.RoleImpl;
import me.selsarel.lands.tasks.ScheduledTask;
import me.selsarel.lands.utils.LandsLog;
import me.selsarel.lands.war.captureflag.CaptureFlagBlock;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class LandTitleTask extends ScheduledTask {
    /**
     * Static and assigned in the constructor, so each new instance overwrites the value that all
     * instances and updateFlight read.
     */
    public static boolean flyOnlyInClaimWorld;
    private final boolean flyEnabled;

    private final AbstractLandsStorage database = Lands.getPlugin().getDatabase();

    public LandTitleTask() {
        // No initial delay and a 1000 ms period, so every online player is checked about once per
        // second.
        super(0L, 1000L);

        LandsConfig config = LandsConfig.getInstance();
        flyOnlyInClaimWorld = config.getBoolean("land.fly.only-claimworld");
        this.flyEnabled = config.getBoolean("land.fly.enabled");
    }

    /**
     * Compares the nations of the old and new areas, and needs getLand() to be non-null for any
     * non-null area. Moving from a land in nation A to one in nation B applies pending effects and
     * then B's member effects. Moving between two lands of the same nation does nothing, and so
     * does moving between areas with no nation.
     */
    private static void updateFlyPermission(PlayerLandData landPlayer, AbstractArea from, AbstractArea to) {
        NationImpl fromNation = from == null ? null : from.getLand().nation;
        NationImpl toNation = to == null ? null : to.getLand().nation;

        if (fromNation == null && toNation == null) {
            return;
        }

        if (toNation == null || !toNation.equals(fromNation)) { //left the previous nation

            if (fromNation != null) {
                landPlayer.applyPendingEffects();
            }
        }

        if (toNation != null && !toNation.equals(fromNation)) { //entered another nation
            landPlayer.applyMemberEffects(toNation);
        }
    }

    /**
     * Update flight.
     *
     * @param landPlayer   data of player.
     * @param player       player.
     * @param inClaimWorld is true if the player is in a claim world.
     */
    public void updateFlight(PlayerLandData landPlayer, Player player, boolean inClaimWorld) {
        // Read once so that the countdown lambda keeps judging the mode the player started in,
        // flight or elytra, even if that later changes.
        final boolean flying = player.isFlying();

        if (!flyEnabled && flying) { //don't touch his permission if there's a plugin managing flight and he's flying
            return;
        }

        GameMode gameMode = player.getGameMode();

        // Creative and spectator players have their own flight, so they are never checked or
        // counted down.
        if (gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR) {
            return;
        }

        if (flying || player.isGliding()) { //player is flying

            if (!inClaimWorld) { //player is not in a claim world

                // Outside claim worlds only real flight is acted on, not gliding, and only when
                // only-claimworld is set and the player lacks the wilderness bypass permission.
                // The update runs on the player's entity scheduler.
                if (flying && flyOnlyInClaimWorld && !player.hasPermission(Flags.FLY.getBypassPermissionWilderness())) {
                    LandsLog.getScheduler().runTaskAtEntity(player, () -> {
                        Lands.getPlugin().getDatabase().getPlayerOrDefault(player.getUniqueId()).sendUpdate(true, true, true, false);
                    }, null);
                }

                return;
            }

            // A countdown is already running, so a second timer would double the warnings and the
            // decrements.
            if (landPlayer.hasPendingTask()) {
                return;
            }

            // Flight is allowed by plain location access, while gliding needs the ELYTRA flag to
            // pass the block-modify check at the player's position.
            if (flying) {

                if (database.canAccessLocation(landPlayer, player.getLocation(), false)) {
                    return;
                }

            } else {

                if (database.canModifyBlock(landPlayer, player.getLocation(), null, Flags.ELYTRA, false)) {
                    return;
                }
            }

            // Restarts the delay so that every new countdown begins from the full value.
            landPlayer.resetFlyDelay();

            // The timer fires at once and then every second. If the delay starts at 3, the first
            // tick lowers it to 2 and warns "2", the second lowers it to 1 and warns "1", and the
            // third sees 1, sends the final update and cancels the timer.
            landPlayer.pendingTask = LandsLog.getScheduler().runTaskTimerAtEntity(player, () -> {

                // if player not flying/gliding any more, has permission or is in a vehicle, cancel the countdown
                if (!isAirborne(player) || (flying ? database.canAccessLocation(landPlayer, player.getLocation(), false)
                        : database.canModifyBlock(landPlayer, player.getLocation(), null, Flags.ELYTRA, false))
                        || player.isInsideVehicle()) {
                    landPlayer.sendUpdate(false, flying, false, false);
                    return;
                }

                // A delay of 1 marks the last tick of the countdown.
                if (landPlayer.getFlyDelay() != 1) { //player should get warning due to delay.
                    landPlayer.decrementFlyDelay();
                    landPlayer.sendMessage("event." + (flying ? "fly" : "elytra") + ".counter", new String[]{"{sec}"}, new String[]{String.valueOf(landPlayer.getFlyDelay())});
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1F, 1F);

                } else {
                    LandsLog.getScheduler().runTaskAtEntity(player, () -> landPlayer.sendUpdate(true, flying, true, false), null);
                    // Cancelling the timer through pendingTask stops any further ticks once the
                    // final update has been queued.
                    landPlayer.pendingTask.cancel();
                }

            }, null, 0, 1L, TimeUnit.SECONDS);

        } else {

            // Reactivation only applies when flight is not allowed and the fly delay is -1. The
            // player must also be able to access their location, and if reactivate-perm is blank
            // no permission is required.
            if (!player.getAllowFlight() && landPlayer.getFlyDelay() == -1) {

                if (!database.canAccessLocation(landPlayer, player.getLocation(), false)) {
                    return;
                }

                String permission = LandsConfig.getInstance().getString("land.fly.reactivate-perm");

                if (permission.isEmpty() || player.hasPermission(permission)) {
                    LandsLog.getScheduler().runTaskAtEntity(player, () -> {
                        player.setAllowFlight(true);
                        player.setFlying(true);
                        Lands.getPlugin().getConfiguration().sendMessage(player, player.getLocation(), "fly-re-enable");
                    }, null);
                }
            }
        }
    }

    @Override
    public void run() {
        // Catching Throwable keeps any error inside run and passes it to handleError.
        try {

            for (PlayerLandData landPlayer : database.getPlayers()) {
                updateLandView(landPlayer);
            }
        } catch (Throwable e) {
            handleError(e, "Land view task error");
        }
    }

    public void updateLandView(PlayerLandData landPlayer) {
        try {
            final Player player = landPlayer.getPlayer();

            if (player == null) {
                return;
            }

            Location location = player.getLocation();

            // If the block position has not changed, nothing is re-evaluated this tick, including
            // flight.
            if (!landPlayer.hasMovedBlock(location)) {
                return;
            }

            boolean inClaimWorld;
            AbstractArea area = null;
            AbstractArea currentArea = landPlayer.lastArea; //cache because it can be possible that "lastArea" gets changed
            ClaimedWorld claimWorld = database.getWorldData(location.getWorld());
            boolean pvp = false;

            if (claimWorld != null) {
                inClaimWorld = true;
                // A null result means the player is in the wilderness of a claim world.
                area = database.getAreaAt(location);

                if (area == null) { //Wilderness of claim world.

                    if (currentArea != null) {

                        // When the leave event call returns true, the player data is reset and the
                        // method returns before the new area or location is stored.
                        if (EventBus.callEvent(new PlayerAreaLeaveEvent(currentArea, landPlayer))) {
                            landPlayer.reset();
                            return;
                        }

                        // The leave title and the wilderness PvP check are skipped where the
                        // claim-region integration reports the location as protected.
                        if (!LandsClaimRegionIntegration.getInstance().isProtected(location)) {

                            if (!currentArea.getLand().getDefaultAreaRaw().hasNaturalFlag(Flags.TITLE_HIDE)) {
                                sendLandMessage(landPlayer, "event.leave." + currentArea.getLand().getLandType().toString(), new String[]{"{land}"}, new String[]{currentArea.getLand().getColorName()});
                            }

                            if (claimWorld.hasWildernessRoleFlag(landPlayer, location, Flags.ATTACK_PLAYER, false)) { //PVP enabled
                                // The warning is sent only on the change into PvP, since inPvpArea
                                // still holds the previous tick's value.
                                if (!landPlayer.inPvpArea && landPlayer.shouldShowEnterMessage()) {
                                    landPlayer.sendMessage("event.enter.pvp-warning");
                                }

                                pvp = true;
                            }
                        }

                        // Pending effects and the capture flag are cleared on every exit to
                        // wilderness, whether or not the location is protected.
                        landPlayer.applyPendingEffects();
                        landPlayer.cancelCaptureFlag();
                    }

                } else { //verify land has changed

                    if (currentArea == null) {
                        //Player enters new area.
                        if (!area.canEnter(landPlayer, true)) {
                            landPlayer.reset();
                            return;
                        }

                        if (EventBus.callEvent(new PlayerAreaEnterEvent(null, area, landPlayer))) {
                            landPlayer.reset();
                            return;
                        }

                        ClaimedLand land = area.getLand();

                        if (!land.getDefaultAreaRaw().hasNaturalFlag(Flags.TITLE_HIDE)) {
                            sendLandMessage(landPlayer, "event.enter." + land.getLandType().toString(), new String[]{"{land}", "{title}"}, new String[]{land.getColorName(), land.getTitleMessage(landPlayer.getPlayer())});
                        }

                        pvp = checkPvpEntry(landPlayer, area, player);

                    } else if (!currentArea.equals(area)) { //Entered or left a land.
                        //Player enters new area.

                        if (!area.canEnter(landPlayer, true)) {
                            landPlayer.reset();
                            return;
                        }

                        if (EventBus.callEvent(new PlayerAreaEnterEvent(currentArea, area, landPlayer))) {
                            landPlayer.reset();
                            return;
                        }

                        // A title is sent only when the land changes. The new land's enter title
                        // is shown unless it hides titles, and otherwise the old land's leave
                        // title is shown unless that one hides them too. Moving between areas of
                        // the same land only rechecks PvP.
                        if (!currentArea.getLand().equals(area.getLand())) {

                            if (!area.getLand().getDefaultAreaRaw().hasNaturalFlag(Flags.TITLE_HIDE)) {
                                ClaimedLand land = area.land;
                                sendLandMessage(landPlayer, "event.enter." + land.getLandType().toString(), new String[]{"{land}", "{title}"}, new String[]{land.getColorName(), land.getTitleMessage(landPlayer.getPlayer())});
                            }

                            else if (!currentArea.getLand().getDefaultAreaRaw().hasNaturalFlag(Flags.TITLE_HIDE)) {
                                ClaimedLand land = currentArea.getLand();
                                sendLandMessage(landPlayer, "event.leave." + land.getLandType().toString(), new String[]{"{land}"}, new String[]{land.getColorName()});
                            }
                        }

                        pvp = checkPvpEntry(landPlayer, area, player);
                    }

                    // War state and nation effects are refreshed on every moved tick inside an
                    // area, even when the area is unchanged. In that case updateFlyPermission sees
                    // the same nation on both sides and does nothing.
                    War war = area.getLand().getWar();

                    if (war != null) {
                        updateWarState(landPlayer, war);
                    }

                    updateFlyPermission(landPlayer, currentArea, area);
                }
            } else { //world is not claimworld
                inClaimWorld = false;

                //player has moved to a world which is not a claim world
                if (currentArea != null) {
                    landPlayer.applyPendingEffects();
                    landPlayer.cancelCaptureFlag();
                }
            }

            // These are stored only after every early return has been passed, so a rejected move
            // is handled by reset and is never recorded.
            landPlayer.lastArea = area;
            landPlayer.inPvpArea = pvp;
            landPlayer.setLastLocation(location);

            // Flight is checked after the area is stored, using whether the current world is a
            // claim world.
            updateFlight(landPlayer, player, inClaimWorld);

        } catch (Throwable e) {
            handleError(e, "Failed to progress land title for player: " + landPlayer.toString());
        }
    }

    /**
     * Finds the capture flag in the player's chunk that contains them, looking only when they take
     * part in the war. If they were at flag A and now stand at no flag, A gets playerLeave and no
     * flag is entered. Staying at the same flag does nothing.
     */
    private static void updateWarState(PlayerLandData landPlayer, War war) {
        final Player player = landPlayer.getPlayer();
        CaptureFlagBlock flag = null;

        if (war.isParticipating(landPlayer)) { //player participates in war
            LandContainer container = Lands.getPlugin().getDatabase().getChunk(player.getLocation());

            if (container != null) {

                for (AbstractLandBlock block : container.getLandBlocksOfType(LandBlockType.CAPTURE_FLAG)) {
                    CaptureFlagBlock flag2 = (CaptureFlagBlock) block;

                    // The first flag that contains the player is used, and the rest are ignored.
                    if (flag2.isPlayerInside(player)) { //player is inside of an area that needs to get checked, player has moved
                        flag = flag2;
                        break;
                    }
                }
            }
        }

        if (landPlayer.captureFlag != null) {

            if (landPlayer.captureFlag.equals(flag)) {
                return;
            }

            landPlayer.captureFlag.playerLeave(landPlayer, true);
        }

        if (flag != null) {
            flag.playerEnter(landPlayer);
        }
    }

    private boolean isAirborne(Player player) {
        return player.isFlying() || player.isGliding();
    }


    /**
     * Titles and leave messages are sent only if the player's settings allow enter messages.
     */
    private void sendLandMessage(PlayerLandData landPlayer, String key, String[] keys, String[] values) {
        if (!landPlayer.shouldShowEnterMessage()) {
            return;
        }

        landPlayer.sendMessage(key, keys, values);
    }

    /**
     * PvP counts as on when the player's role in the area is a visitor role with the ATTACK_PLAYER
     * action flag. As in the wilderness case, the warning is sent only when the player was not
     * already in a PvP area.
     */
    private boolean checkPvpEntry(@NotNull PlayerLandData landPlayer, AbstractArea area, Player player) {
        RoleImpl role = area.getRoleOf(player.getUniqueId());

        if (role.isVisitor() && role.hasActionFlag(Flags.ATTACK_PLAYER)) {

            if (!landPlayer.inPvpArea && landPlayer.shouldShowEnterMessage()) {
                landPlayer.sendMessage("event.enter.pvp-warning");
            }

            return true;
        }

        return false;
    }
}
