/*
 * Runs one player teleport from request to arrival: construction charges the fee, registers the
 * attempt on the player, then either counts down or moves at once, reporting a TeleportResult to
 * the optional callback. A delayed attempt ticks once a second on a timer tied to the player,
 * cancels if they leave their block or go offline, and steps a boss bar down to zero. Arrival is
 * local or, for another server, goes through a published TeleportRequest. Locally the target chunk
 * loads asynchronously, a safe height or nearby safe block is searched, and the player is placed
 * at the block's centre, while failures after the charge go through finish, which refunds.
 */
package me.selsarel.lands.teleportation;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import me.selsarel.lands.Lands;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.internal.display.bossbar.group.BossBarGroup;
import me.selsarel.lands.sync.event.EventKey;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.internal.util.LocationSafety;
import me.selsarel.lands.framework.util.PlayerLookup;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.api.framework.blockutil.impl.OfflineBlockCoordinate;
import me.selsarel.lands.api.framework.economy.EconomyIntegration;
import me.selsarel.lands.api.framework.scheduling.task.Task;
import me.selsarel.lands.api.framework.utils.Checks;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds per-attempt state; skipDelay can run start again on the same object.
 */
public class Teleportation {

    /**
     * Block coordinates where the player stood at construction; hasMoved compares against them.
     */
    private final int startX;
    private final int startY;
    private final int startZ;
    private final AreaFilter landPlayer;
    /**
     * Share of the boss bar removed per timer tick, 1/delaySeconds; a 5 second wait gives 0.2 per
     * tick.
     */
    private final double tickStep;
    private final OfflineBlockCoordinate target;
    @Nullable
    private final Consumer<TeleportResult> callback;
    private final double cost;
    /**
     * Only gates the corrected-position notice, since other messages are sent regardless; finish's
     * parameter of the same name shadows this field.
     */
    private final boolean messagesEnabled;
    /**
     * Not final because skipDelay switches it on.
     */
    private boolean skipSafeCheck;
    private int delaySeconds;
    private Task timerTask;
    /**
     * Boss bar fill, starting full at 1.0 and floored at 0.
     */
    private double progress = 1.0;
    private int elapsedSeconds = 0;
    @Nullable
    private BossBarGroup progressBar;
    private final boolean findSafeY;
    @NotNull
    private final Predicate<Location> destinationCheck;
    private final long startTime;
    @NotNull
    private final Enum<?> type;
    private final boolean checkPermission;
    private final boolean checkLiquids;
    /**
     * Null until a path assigns it; reportResult throws if a callback exists and this is still
     * null.
     */
    private TeleportResult result;
    private final boolean repeatMessages;
    /**
     * Used by isExpired and as the time shown in the unsafe-destination message.
     */
    private static final int EXPIRE_SECONDS = 30;
    /**
     * Current repeating message task, if any; at most one runs because each new one cancels the
     * last.
     */
    private Task messageTask;

    public enum TeleportResult {
        /**
         * FAILURE_MOVED also covers a player going offline mid-countdown; FAILURE_PLUGIN_CANCELLED
         * covers an unresolved world, a failed cross-server send and a refused teleport.
         */
        SUCCESS, FAILURE_PERMISSION, FAILURE_ALREADY, FAILURE_COST,
        FAILURE_MOVED, FAILURE_UNSAFE, NO_HIGHEST_LOC_FOUND, FAILURE_PLUGIN_CANCELLED
    }

    /**
     * Measured from construction, not from the end of the delay, and compared with whatever
     * TimeFormatter.elapsedSince returns.
     */
    public final boolean isExpired() {
        long elapsed = TimeFormatter.elapsedSince(startTime);
        return elapsed >= EXPIRE_SECONDS;
    }

    @NotNull
    public Enum<?> getType() {
        return type;
    }

    public OfflineBlockCoordinate getTarget() {
        return target;
    }

    public AreaFilter getLandPlayer() {
        return landPlayer;
    }

    /**
     * Defaults: permission check, messages and delay on, cost 0, every destination accepted.
     * build() calls the constructor, which starts the teleport, so building is what begins it.
     */
    public static class Builder {

        @NotNull
        public final Enum<?> type;
        @NotNull
        public final AreaFilter landPlayer;
        @NotNull
        public final OfflineBlockCoordinate target;
        protected double cost;
        @NotNull
        protected Predicate<Location> destinationCheck = location -> true;
        @Nullable
        protected Consumer<TeleportResult> callback;
        protected boolean checkPermission = true;
        protected boolean skipSafe;
        protected boolean sendMessages = true;
        protected boolean useDelay = true;
        protected boolean findSafeY;
        protected boolean checkLiquids;
        protected boolean repeatMessages;

        public Builder(@NotNull Enum<?> type, @NotNull AreaFilter landPlayer, @NotNull OfflineBlockCoordinate target) {
            this.type = type;
            this.landPlayer = landPlayer;
            this.target = target;
        }

        @NotNull
        public final Builder setRepeatMessages(boolean repeatMessages) {
            this.repeatMessages = repeatMessages;
            return this;
        }

        public final Builder setCheckLiquids(boolean checkLiquids) {
            this.checkLiquids = checkLiquids;
            return this;
        }

        /**
         * Passed on as a non-null value, so the configured teleport.costs default never applies
         * through the builder.
         */
        public final Builder setCost(double cost) {
            this.cost = cost;
            return this;
        }

        public final Builder setCallback(@Nullable Consumer<TeleportResult> callback) {
            this.callback = callback;
            return this;
        }

        public final Builder setDestinationCheck(@NotNull Predicate<Location> destinationCheck) {
            Checks.requireNonNull(destinationCheck, "destinationPredicate");
            this.destinationCheck = destinationCheck;
            return this;
        }

        public final Builder setFindSafeY(boolean findSafeY) {
            this.findSafeY = findSafeY;
            return this;
        }

        public final Builder setSkipSafe(boolean skipSafe) {
            this.skipSafe = skipSafe;
            return this;
        }

        public final Builder setCheckPermission(boolean checkPermission) {
            this.checkPermission = checkPermission;
            return this;
        }

        public final Builder setSendMessages(boolean sendMessages) {
            this.sendMessages = sendMessages;
            return this;
        }

        public final Builder setUseDelay(boolean useDelay) {
            this.useDelay = useDelay;
            return this;
        }

        public final Teleportation build() {
            return new Teleportation(type, landPlayer, target, cost, callback, skipSafe, sendMessages, useDelay, findSafeY,
                    checkPermission, destinationCheck, checkLiquids, repeatMessages);
        }
    }

    /**
     * A null cost falls back to teleport.costs, and players whose first join is within
     * teleport.first-join pay nothing whatever is passed. Its last step calls start, so a
     * constructed instance has already charged and registered, or already failed.
     */
    public Teleportation(@NotNull Enum<?> type, AreaFilter landPlayer, OfflineBlockCoordinate target,
                         Double cost, @Nullable Consumer<TeleportResult> callback, boolean skipSafeCheck,
                         boolean messagesEnabled, boolean useDelay, boolean findSafeY, boolean checkPermission,
                         @NotNull Predicate<Location> destinationCheck, boolean checkLiquids, boolean repeatMessages) {

        if (TimeFormatter.elapsedSince(landPlayer.getPlayer().getFirstPlayed()) < LandsLogger.getInstance().getSettings().getDuration("teleport.first-join")) {
            this.cost = 0;
        } else {
            this.cost = cost == null ? LandsLogger.getInstance().getSettings().getDouble("teleport.costs") : cost;
        }

        this.repeatMessages = repeatMessages;
        this.checkLiquids = checkLiquids;
        this.checkPermission = checkPermission;
        this.type = type;
        this.destinationCheck = destinationCheck;
        this.findSafeY = findSafeY;
        this.landPlayer = landPlayer;
        this.messagesEnabled = messagesEnabled;

        Location current = landPlayer.getPlayer().getLocation();
        this.startX = current.getBlockX();
        this.startY = current.getBlockY();
        this.startZ = current.getBlockZ();
        this.target = target;
        this.callback = callback;
        this.skipSafeCheck = skipSafeCheck;
        this.startTime = System.currentTimeMillis();

        if (useDelay) {
            this.delaySeconds = LandsLogger.getInstance().getSettings().getInt("teleport.wait");
            // Worked: teleport.wait 4 gives tickStep 0.25. A wait of 0 would make this Infinity,
            // but start then skips the countdown and never reads it.
            this.tickStep = 1.0 / delaySeconds;
        } else {
            this.delaySeconds = 0;
            this.tickStep = 0;
        }

        this.start();
    }

    public final boolean isDelayOver() {
        if (startTime < 1L) {
            return false;
        }

        // Whole seconds since construction, truncated: 4.9 seconds counts as 4.
        long dif = (System.currentTimeMillis() - startTime) / 1000L;
        if (dif >= delaySeconds) {
            // Returning true also ends the attempt through finish with the flag false, so calling
            // this has a side effect.
            finish(false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Order: stop the timer and remove the bar, unregister from the player, run the callback, then
     * refund. A repeating message keeps running, so a message sent just before is still seen. When
     * a callback is set, result must already be non-null or requireNonNull throws.
     */
    public void finish(boolean messagesEnabled) {
        if (timerTask != null) {
            timerTask.cancel();

            if (progressBar != null) {
                progressBar.remove();
            }
        }

        landPlayer.setTeleportation((Teleportation) null, messagesEnabled);

        reportResult();

        if (!isSuccess()) {
            this.refund();
        }
    }

    /**
     * Runs start from the top again, so the existing-teleport check, permission and charge repeat.
     * It only gets past the first check if this instance is no longer registered on the player.
     */
    public void skipDelay() {
        this.delaySeconds = 0;
        this.skipSafeCheck = true;
        this.start();
    }

    /**
     * Worked: a 5 second delay after 2 ticks gives 3. skipDelay zeroes delaySeconds without
     * resetting elapsedSeconds, so the value can go below zero.
     */
    public int getRemainingSeconds() {
        return delaySeconds - elapsedSeconds;
    }

    public boolean isSuccess() {
        return result == TeleportResult.SUCCESS;
    }

    private void refund() {
        EconomyIntegration integration = LandsLogger.getInstance().getEconomy();
        if (integration == null) {
            //no economy, no refund needed.
            return;
        }

        // Gives back the cost fixed in the constructor, the same amount start took.
        integration.give(this.landPlayer.getPlayer(), cost);
    }

    public final boolean hasMoved() {
        Location current = this.landPlayer.getPlayer().getLocation();
        // Compares block coordinates, so moving within one block or turning the head does not
        // count.
        return current.getBlockX() != startX || current.getBlockZ() != startZ || current.getBlockY() != startY;
    }

    private void start() {
        // The early failures in this method set a result and report it to the callback without
        // calling finish: nothing was taken or registered, so nothing is refunded or unregistered.
        if (this.landPlayer.getTeleportation() != null) {
            this.result = TeleportResult.FAILURE_ALREADY;
            sendMessage("teleportation.already", null, null);
            reportResult();
            return;
        }

        if (checkPermission) {
            // The node is built from the type's toString, normalised by ConfigUtil and resolved
            // through the logger.
            String permission = LandsLogger.getInstance().getPermission("teleport." + ConfigUtil.normalizeKey(this.type.toString()));
            if (!this.landPlayer.getPlayer().hasPermission(permission)) {
                this.result = TeleportResult.FAILURE_PERMISSION;
                sendMessage("general.no-permission", new String[]{"{permission}"}, new String[]{permission});
                reportResult();
                return;
            }
        }

        EconomyIntegration integration = LandsLogger.getInstance().getEconomy();
        if (integration != null) {
            // Charging comes before registration, so a player who cannot pay is never registered.
            if (!integration.take(this.landPlayer.getPlayer(), cost)) {
                this.result = TeleportResult.FAILURE_COST;
                sendMessage("general.money.failure.personal", new String[]{"{cost}", "{balance}"}, new String[]{NumberFormatter.format(cost), NumberFormatter.format(integration.getBalance(this.landPlayer.getPlayer()))});
                reportResult();
                return;
            }
        }

        // Registered only after payment; later failures end through finish, which unregisters and
        // refunds.
        this.landPlayer.setTeleportation(this, true);

        // The countdown runs only when the delay is non-zero and the player lacks the bypass
        // permission; otherwise the player moves immediately.
        if (this.delaySeconds != 0 && !this.landPlayer.getPlayer().hasPermission(LandsLogger.getInstance().getCommandName() + ".bypass.teleport.delay")) {
            sendMessage("teleportation.started", new String[]{"{sec}"}, new String[]{String.valueOf(delaySeconds)});
            // Last tick that still checks movement. Worked: a delay of 5 gives 4, so ticks 1 to 4
            // check and count, and tick 5 teleports.
            int maxSeconds = this.delaySeconds - 1;

            Player player = this.landPlayer.getPlayer();
            this.progressBar = BossBarGroup.create("tp", player);
            // Step 0 leaves the bar full while drawing it and runs the countdown action once
            // before the first tick.
            this.updateCountdown(0D); //show boss bar

            // Fires every second after a one-second wait, on the scheduler tied to the player.
            this.timerTask = LandsLogger.getScheduler().runTaskTimerAtEntity(player, () -> {
                if (!player.isOnline()) {
                    // Going offline reuses the moved result.
                    this.result = TeleportResult.FAILURE_MOVED;
                    finish(true);
                    return;
                }

                if (elapsedSeconds < maxSeconds) {
                    if (hasMoved()) {
                        this.result = TeleportResult.FAILURE_MOVED;
                        // The cancel message shows the full delay, maxSeconds + 1.
                        sendMessage("teleportation.cancelled", new String[]{"{sec}"}, new String[]{String.valueOf(maxSeconds + 1)});
                        finish(true);
                    } else {
                        ++elapsedSeconds;
                        updateCountdown(this.tickStep);
                    }
                } else {
                    // The final step takes the bar to zero before moving. The timer is cancelled
                    // straight after so it does not fire again while the teleport is still in
                    // progress.
                    updateCountdown(this.tickStep);
                    teleportNow();
                    timerTask.cancel();
                }
            }, null, 1L, 1L, TimeUnit.SECONDS);
        } else {
            teleportNow();
        }
    }

    private void reportResult() {
        if (callback != null) {
            // Start's early failures and finish both report through here, so the callback runs
            // once per report.
            callback.accept(Objects.requireNonNull(result, "result not set for tp"));
        }
    }

    private void teleportNow() {
        // For another server, the request is sent over the messenger first and the player is moved
        // to that server only after sending completes. A send error is logged and ends the attempt.
        if (target.isTargetServer()) {
            // Same server: handled here without any message.
            teleportLocally();
        } else {
            // Addressed to the target's server and carrying this attempt's destination, player id
            // and type.
            TeleportRequest teleportRequest = new TeleportRequest(this);
            Lands.getPlugin().getRedis().publish(EventKey.TELEPORTATION, teleportRequest)
                    .thenRun(() -> PlayerLookup.sendToServer(landPlayer.getPlayer(), target.getServerName()))
                    .exceptionally(e -> {
                        LandsLogger.logError("Failed to send player to another server", e);
                        this.result = TeleportResult.FAILURE_PLUGIN_CANCELLED;
                        finish(true);
                        return null;
                    });
        }
    }


    /**
     * Cancels the previous task before storing the new one; passing null just stops the current
     * repetition.
     */
    private void replaceMessageTask(Task task) {
        if (this.messageTask != null) {
            this.messageTask.cancel();
        }

        this.messageTask = task;
    }

    public final void sendMessage(String message, String[] placeholders, String[] replacements) {
        // Repeat mode sends on an async timer three times, one second apart, starting a second
        // from now. A newer repeating message cancels an unfinished older one.
        if (this.repeatMessages) {
            AtomicInteger counter = new AtomicInteger();
            this.replaceMessageTask(LandsLogger.getScheduler().runTaskTimerAsynchronously(() -> {
                this.landPlayer.sendMessage(message, placeholders, replacements);
                // Worked: the counter goes 1, 2, 3, and at 3 the task cancels itself, so there are
                // exactly three sends unless replaced earlier.
                if (counter.incrementAndGet() == 3) {
                    this.replaceMessageTask(null);
                }
            }, 1, 1, TimeUnit.SECONDS));
        } else {
            this.landPlayer.sendMessage(message, placeholders, replacements);
        }
    }

    public final void teleportLocally() {
        Location location = target.toLocation();
        // A target whose world cannot be resolved ends at once with FAILURE_PLUGIN_CANCELLED.
        if (location == null) {
            this.result = TeleportResult.FAILURE_PLUGIN_CANCELLED;
            finish(true);
            return;
        }

        LandsLogger.getScheduler().runTask(() -> {
            World world = location.getWorld();
            // The arithmetic shift turns block coordinates into chunk coordinates, rounding down:
            // block 37 is chunk 2 and block -1 is chunk -1.
            int chunkX = location.getBlockX() >> 4;
            int chunkZ = location.getBlockZ() >> 4;
            LandsLogger.getPlatform().getChunkAsync(world, chunkX, chunkZ).thenAccept(chunk -> {
                if (findSafeY) {
                    // The nether skips the height search and always uses y 65.
                    if (world.getEnvironment() == World.Environment.NETHER) {
                        location.setY(65D);
                    } else {
                        int y = (int) target.getY();
                        try {
                            // A stored Y of -1 starts the search from 30 instead.
                            y = LocationSafety.getHighestY(chunk, location.getBlockX(), y == -1 ? 30 : y, location.getBlockZ(), this.checkLiquids);
                        } catch (IllegalArgumentException exception) {
                            // No usable height ends the attempt as NO_HIGHEST_LOC_FOUND.
                            this.result = TeleportResult.NO_HIGHEST_LOC_FOUND;
                            finish(true);
                            return;
                        }

                        location.setY(y);
                    }
                }

                boolean corrected = false;
                Block block = LocationSafety.getBlock(chunk, location.getBlockX(), location.getBlockY(), location.getBlockZ());
                Location destination = null;
                // skipSafeCheck, set by skipDelay, accepts the spot without testing it.
                if (skipSafeCheck || LocationSafety.isSafe(chunk, block, this.checkLiquids)) {
                    destination = location;
                } else {
                    Block safeBlock = LocationSafety.findSafeBlock(chunk, block, findSafeY, this.checkLiquids);
                    if (safeBlock != null) {
                        destination = safeBlock.getLocation();
                        // A block's location carries no facing, so the target's yaw and pitch are
                        // copied onto it.
                        destination.setYaw(target.getYaw());
                        destination.setPitch(target.getPitch());
                        corrected = true;
                    } else {
                        // No safe block nearby: the player is told how to confirm within
                        // EXPIRE_SECONDS and this attempt is stored as the unsafe one. Destination
                        // stays null, so the attempt is finished just below and refunded.
                        this.result = TeleportResult.FAILURE_UNSAFE;
                        String command = LandsLogger.getInstance().getCommandName() + " confirmtp";
                        String time = TimeFormatter.format(this.landPlayer, EXPIRE_SECONDS);
                        sendMessage("teleportation.unsafe", new String[]{"{cmd}", "{time}"}, new String[]{command, time});
                        landPlayer.setUnsafeTeleportation(this);
                    }
                }

                // A destinationCheck rejection finishes without assigning a result of its own.
                if (destination == null || !destinationCheck.test(destination)) {
                    finish(false);
                    return;
                }

                if (corrected && messagesEnabled) {
                    sendMessage("teleportation.corrected", null, null);
                }

                //make sure player gets placed in the middle of the block.
                LandsLogger.getPlatform().teleport(this.landPlayer.getPlayer(), destination.add(0.5, 0, 0.5), PlayerTeleportEvent.TeleportCause.PLUGIN)
                        .thenAccept(b -> {
                            // SUCCESS is set once the player was moved, before the
                            // after-teleport action runs.
                            if (b) {
                                result = TeleportResult.SUCCESS;
                                // A failing after-teleport action is only logged; the result stays
                                // SUCCESS and no refund happens.
                                try {
                                    Player session = landPlayer.getPlayer();
                                    LandsLogger.getInstance().getSettings().runAction(session, session.getLocation(), "teleport.teleported");
                                } catch (Throwable th) {
                                    LandsLogger.logError("Failed to run after action for teleportation: " + landPlayer.getPlayer().getName(), th);
                                }
                            } else {
                                // A refused teleport counts as cancelled and is refunded by
                                // finish.
                                result = TeleportResult.FAILURE_PLUGIN_CANCELLED;
                            }

                            finish(true);
                        })
                        .exceptionally(throwable -> {
                            // An exception from the teleport call finishes without setting a
                            // result here.
                            LandsLogger.logError("Error while teleporting.", throwable);
                            finish(true);
                            return null;
                        });
            }).exceptionally(throwable -> {
                // Catches exceptions thrown inside the chunk callback above as well as a failed
                // chunk load.
                LandsLogger.logError("Error on teleportation.", throwable);
                finish(true);
                return null;
            });
        });
    }

    /**
     * Lowers the bar by step, floored at 0, and titles it with the seconds left. Worked: with a
     * delay of 5, the first tick gives progress 0.8 and title 4. The countdown action runs on
     * every call, whether or not there is a bar.
     */
    private void updateCountdown(double step) {
        if (progressBar != null) {
            this.progress = Math.max(this.progress - step, 0D);
            this.progressBar.setTitle("teleportation.progress", new String[]{"{time}"}, player -> new String[]{String.valueOf(delaySeconds - elapsedSeconds)}, null);
            this.progressBar.setProgress(this.progress);
        }

        Player player = this.landPlayer.getPlayer();
        LandsLogger.getInstance().getSettings().runAction(player, player.getLocation(), "teleport.countdown");
    }
}
