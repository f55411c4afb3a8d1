/*
 * Runs one teleport of a player to a LocationSnapshot. The constructor settles the cost and the
 * delay, then calls start. start refuses the request if the player already has one, charges the
 * cost, and registers the request on the PlayerContext. It then either teleports at once or runs a
 * once-per-second countdown that cancels when the player changes block. teleportToTarget loads the
 * chunk asynchronously, adjusts Y, checks safety and filter, and teleports. Its outcome paths end
 * in finish, which clears the registration, reports success to the callback and refunds the cost
 * when no teleport happened.
 */
package me.selsarel.lands.location;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.core.LandsLog;
import me.selsarel.lands.core.EventUtils.SafeLocations;
import me.selsarel.lands.core.EventUtils.TimeUtil;
import me.selsarel.lands.core.messages.progress.bar.ProgressBar;
import me.selsarel.lands.api.framework.economy.EconomyIntegration;
import me.selsarel.lands.api.framework.scheduling.task.Task;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TeleportRequest {
	/**
	 * Block position of the player at construction; during the countdown any change in these block
	 * coordinates cancels the request.
	 */
	private final int startBlockX;
	private final int startBlockY;
	private final int startBlockZ;
	private final PlayerContext user;
	/**
	 * Fraction of the boss bar removed per counted second: with teleport.wait set to 5 it is 0.2.
	 * It is 0 when no delay is used.
	 */
	private final double progressStep;
	private final LocationSnapshot target;
	private final @Nullable Consumer<Boolean> callback;
	private final double cost;
	private final boolean notifyCorrected;
	private boolean skipSafetyCheck;
	private int delaySeconds;
	private Task countdownTask;
	/**
	 * Bar fill level, starting full at 1 and lowered by updateCountdown.
	 */
	private double progress = 1;
	private int elapsedSeconds = 0;
	private boolean teleported = false;
	private @Nullable ProgressBar bossBar;
	private final boolean checkSafe;
	private final @NotNull Predicate<Location> filter;
	private final @NotNull Runnable onFail;
	private final long startTime;

	public TeleportRequest(PlayerContext user, Location location, double cost, @Nullable Consumer<Boolean> callback, boolean checkSafe) {
		this(user, new LocationSnapshot(location), cost, callback, false, true, true, checkSafe, l -> true, () -> {
		});
	}

	public TeleportRequest(PlayerContext user, LocationSnapshot target, double cost, @Nullable Consumer<Boolean> callback, boolean checkSafe) {
		this(user, target, cost, callback, false, true, true, checkSafe, l -> true, () -> {
		});
	}

	public TeleportRequest(PlayerContext user, LocationSnapshot target, Double cost, @Nullable Consumer<Boolean> callback, boolean skipSafetyCheck, boolean notifyCorrected, boolean useDelay, boolean checkSafe, @NotNull Predicate<Location> filter, @NotNull Runnable onFail) {
		// The cost is 0 when TimeUtil.toSeconds of the player's first-played time is below
		// teleport.first-join. Otherwise it is the given cost.
		if (TimeUtil.toSeconds(user.getPlayer().getFirstPlayed()) < LandsLog.getLands().getSettings().getLong("teleport.first-join")) {
			this.cost = 0;
		} else {
			// A null cost falls back to the configured default teleport.costs.
			this.cost = cost == null ? LandsLog.getLands().getSettings().getDouble("teleport.costs") : cost;
		}

		this.onFail = onFail;
		this.filter = filter;
		this.checkSafe = checkSafe;
		this.user = user;
		this.notifyCorrected = notifyCorrected;

		Location location = user.getPlayer().getLocation();
		startBlockX = location.getBlockX();
		startBlockY = location.getBlockY();
		startBlockZ = location.getBlockZ();

		this.target = target;
		this.callback = callback;
		this.skipSafetyCheck = skipSafetyCheck;
		startTime = System.currentTimeMillis();

		if (useDelay) {
			delaySeconds = LandsLog.getLands().getSettings().getInt("teleport.wait");
			progressStep = 1D / delaySeconds;
		} else {
			delaySeconds = 0;
			progressStep = 0;
		}

		// Constructing a request also starts it, so building one charges the player and may
		// teleport right away.
		start();
	}

	/**
	 * Returns true once the whole seconds elapsed since construction reach delaySeconds. For
	 * example, with a delay of 3 and 3500 ms elapsed, 3500 / 1000 = 3 and 3 >= 3. A true result
	 * also finishes the request.
	 */
	public final boolean checkDelay() {
		if (startTime < 1) {
			return false;
		}

		long currentTime = System.currentTimeMillis();
		long elapsedTimeMs = currentTime - startTime;
		long elapsedSeconds = elapsedTimeMs / 1000L;
		boolean complete = elapsedSeconds >= delaySeconds;

		if (complete) {
			finish(false); // reset teleport request to allow for next teleport
		}

		return complete;
	}

	/**
	 * The flag is passed to setTeleportRequest. The boss bar is removed only when a countdown task
	 * exists. The callback gets whether the teleport happened, and the cost is refunded when it
	 * did not.
	 */
	public void finish(boolean bossBar) {
		if (this.countdownTask != null) {
			this.countdownTask.cancel();

			if (this.bossBar != null) {
				this.bossBar.remove();
			}
		}

		this.user.setTeleportRequest(null, bossBar);

		if (this.callback != null) {
			this.callback.accept(teleported);
		}

		if (!teleported) {
			refund();
		}
	}

	/**
	 * Runs start again with no delay and no safety check. start's checks for an existing request
	 * and for payment apply anew.
	 */
	public void teleportNow() {
		this.delaySeconds = 0;
		this.skipSafetyCheck = true;
		start();
	}

	/**
	 * Configured delay minus the seconds counted so far, e.g. 5 - 2 = 3.
	 */
	public int getRemainingSeconds() {
		return delaySeconds - elapsedSeconds;
	}

	public boolean isTeleported() {
		return teleported;
	}

	private void refund() {
		EconomyIntegration integration = LandsLog.getLands().getEconomy();
		if (integration == null) return;
		// Gives back the full cost, which is 0 for players covered by the first-join rule.
		integration.give(user.getPlayer(), cost);
	}

	/**
	 * Start this instance.
	 **/
	private void start() {
		if (user.getTeleportRequest() != null) {
			user.sendMessage("teleportation.already");
			return;
		}

		EconomyIntegration integration = LandsLog.getLands().getEconomy();

		if (integration != null) {
			// If the charge fails, the player is told the cost and the request is never
			// registered.
			if (!integration.take(user.getPlayer(), cost)) {
				user.sendMessage("general.money.failure.personal", new String[]{"{cost}"}, new String[]{String.valueOf(cost)});
				return;
			}
		}

		// Registered before teleporting, so a second start for the same player is refused while
		// this one runs.
		user.setTeleportRequest(this, true);

		// The delay is skipped when it is zero or the player has the bypass permission.
		if ((delaySeconds == 0) || (user.getPlayer().hasPermission(LandsLog.getLands().getCommandName() + ".bypass.teleport.delay"))) {
			teleportToTarget();
		} else {
			user.sendMessage("teleportation.started", new String[]{"{sec}"}, new String[]{String.valueOf(delaySeconds)});

			// With a delay of 5, lastSecond is 4. The timer first fires after 1 second. Ticks 1 to
			// 4 check movement and raise elapsedSeconds from 0 to 4, and tick 5 teleports, so the
			// teleport starts after about 5 seconds.
			final int lastSecond = delaySeconds - 1;
			final Player player = user.getPlayer();
			this.bossBar = ProgressBar.create("tp", player);
			// A step of 0 draws the bar full and shows the starting time before the first tick.
			this.updateCountdown(0);

			countdownTask = LandsLog.getScheduler().runTaskTimerAtEntity(player, () -> {
				if (!player.isOnline()) {
					finish(true);
					return;
				}

				if (this.elapsedSeconds < lastSecond) {
					Location location = player.getLocation();

					// Only block coordinates are compared, so turning the head or moving within
					// the same block does not cancel.
					if (location.getBlockX() != startBlockX
							|| location.getBlockZ() != startBlockZ
							|| location.getBlockY() != startBlockY) {
						user.sendMessage("teleportation.cancelled", new String[]{"{sec}"}, new String[]{String.valueOf(lastSecond + 1)});
						finish(true);
					} else {
						this.elapsedSeconds++;
						this.updateCountdown(progressStep);
					}
				} else {
					this.updateCountdown(progressStep);
					teleportToTarget();
					// Stops the timer once the teleport is scheduled; the teleport itself runs
					// later through runTask.
					countdownTask.cancel();
				}
			}, null, 1, 1, TimeUnit.SECONDS);
		}
	}

	private void teleportToTarget() {
		LandsLog.getScheduler().runTask(() -> {
			World world = target.getWorld();
			final Location location = target.toLocation();
			final int blockX = location.getBlockX();
			final int blockZ = location.getBlockZ();

			// Shifting right by 4 turns block coordinates into chunk coordinates: block 37 is
			// chunk 2, and block -1 is chunk -1 because the shift rounds toward negative infinity.
			LandsLog.getLands().getServerHandler().loadChunkAsync(world, blockX >> 4, blockZ >> 4).thenAccept(chunk -> {
				if (checkSafe) {
					if (world.getEnvironment() == World.Environment.NETHER) {
						// In the nether the Y is forced to 65 instead of searching for a safe
						// height.
						location.setY(65);
					} else {
						int locationY = ((int) target.getY());

						try {
							// A Y of -1 is replaced by 30 as the starting height for getSafeY. An
							// IllegalArgumentException ends the request and runs onFail.
							location.setY(SafeLocations.getSafeY(chunk, location.getBlockX(), locationY == -1 ? 30 : locationY, location.getBlockZ()));
						} catch (IllegalArgumentException ignored) {
							finish(true);
							onFail.run();
							return;
						}
					}
				}

				// This local block shadows the target field, so the rotation below is read through
				// this.target.
				final Block target = SafeLocations.getBlockAt(chunk, location.getBlockX(), location.getBlockY(), location.getBlockZ());

				// Check if the target is safe to teleport to.
				Location finalLoc = null;
				boolean correct = false;

				// An unsafe block is replaced by a nearby safe block found by findSafeBlock,
				// keeping the snapshot's rotation. If none exists, the player is told to use the
				// confirmtp command and finalLoc stays null.
				if (!this.skipSafetyCheck && !SafeLocations.isSafe(chunk, target)) {
					Block other = SafeLocations.findSafeBlock(chunk, target);
					if (other != null) {
						finalLoc = other.getLocation();
						finalLoc.setYaw(this.target.getYaw());
						finalLoc.setPitch(this.target.getPitch());
						correct = true;
					} else {
						user.sendMessage("teleportation.unsafe", new String[]{"{cmd}"}, new String[]{LandsLog.getLands().getCommandName() + " confirmtp"});
					}
				} else {
					finalLoc = location;
				}

				// No location, or a location rejected by the filter, ends the request without
				// teleporting; the cost is refunded in finish.
				if (finalLoc == null || !this.filter.test(finalLoc)) {
					finish(false);
				} else {
					if (correct && notifyCorrected) {
						user.sendMessage("teleportation.corrected"); // corrected location
					}

					// add shifts finalLoc in place by half a block on X and Z, centring the player
					// on the block.
					LandsLog.getLands().getServerHandler().teleportAsync(user.getPlayer(), finalLoc.add(0.5, 0, 0.5), PlayerTeleportEvent.TeleportCause.PLUGIN).thenAccept(success -> {
						if (success) {
							try {
								Player player = this.user.getPlayer();
								LandsLog.getLands().getSettings().runAction(player, player.getLocation(), "teleport.teleported");
								// teleported is set only after the teleport action runs without
								// throwing. If the action throws, the request counts as not
								// teleported and finish refunds the cost.
								this.teleported = true;
							} catch (Throwable e) {
								LandsLog.logError("Failed to run after action for teleportation: " + this.user.getPlayer().getName(), e);
							}
						}

						this.finish(true);
					}).exceptionally(e -> {
						LandsLog.logError("Error while teleporting.", e);
						finish(true);
						return null;
					});
				}
			}).exceptionally(e -> {
				LandsLog.logError("Error on teleportation.", e);
				finish(true);
				return null;
			});
		});
	}

	/**
	 * Lowers progress by the step and clamps it at 0, e.g. 1 - 0.2 = 0.8. The text shows
	 * delaySeconds - elapsedSeconds. The teleport.countdown action runs on every call, even
	 * without a boss bar.
	 */
	private void updateCountdown(double progressStep) {
		if (this.bossBar != null) {
			// Update the progress
			progress = Math.max(progress - progressStep, 0);

			// Update the text with the current time
			this.bossBar.updateText("teleportation.progress", new String[]{"{time}"}, (s) -> new String[]{String.valueOf(this.delaySeconds - this.elapsedSeconds)}, null);

			// Update the progress bar
			this.bossBar.setProgress(progress);
		}

		Player player = user.getPlayer();
		LandsLog.getLands().getSettings().runAction(player, player.getLocation(), "teleport.countdown");
	}
}
