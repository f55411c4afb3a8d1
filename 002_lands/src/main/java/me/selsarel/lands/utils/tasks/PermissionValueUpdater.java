package me.selsarel.lands.utils.tasks;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.player.OnlineLandPlayer;
import me.selsarel.lands.tasks.TimedTask;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Rewards playtime with permission values. Each option names a permission below "lands." and the
 * minutes of playtime that earn one step of it: with "chunks" = 30, a player who has played 95
 * minutes is worth "lands.chunks.3". Once a minute the value of every online player is worked
 * out, and a changed one is handed to {@link #updatePermission}. An option of 0 or less earns
 * nothing.
 */
public abstract class PermissionValueUpdater extends TimedTask {

    // In ticks: once a minute.
    private static final long PERIOD = 20L * 60L;
    private static final String PREFIX = "lands.";

    private final Map<String, Long> options;
    // The value each player last got, per option; gone with a restart, when it starts from 0.
    private final Map<UUID, Map<String, Long>> granted = new ConcurrentHashMap<>();

    protected PermissionValueUpdater(@NotNull Map<String, Long> options) {
        super(PERIOD, PERIOD);
        this.options = options;
    }

    /**
     * Starts the checks. Called by the subclass once it is set up.
     */
    protected void initialize() {
        start();
    }

    @Override
    public void run() {
        for (OnlineLandPlayer landPlayer : new ArrayList<>(Lands.getPlugin().getDatabase().getPlayers())) {
            Player player = landPlayer.getPlayer();
            if (player == null || !player.isOnline()) {
                continue;
            }

            try {
                applyPermissionChange(landPlayer, player);
            } catch (Throwable throwable) {
                handleError(throwable, "Failed to update playtime permissions of " + player.getName() + ".");
            }
        }
    }

    /**
     * Called once a minute for each online player.
     */
    protected abstract void applyPermissionChange(PlayerData value, @NotNull Player p);

    /**
     * Gives the player permission + "." + changeValue in place of permission + "." + oldValue (0:
     * none so far).
     *
     * @return true if the change is done
     */
    protected abstract boolean updatePermission(Player p, String permission, long oldValue, long changeValue);

    /**
     * Works out the player's values from their playtime and hands each changed one on.
     */
    protected void updatePermissions(PlayerData value, @NotNull Player p) {
        long minutes = LandsLogger.getCore().getNameCache().getOfflineData(p.getUniqueId()).getPlaytime(TimeUnit.MINUTES);
        Map<String, Long> values = granted.computeIfAbsent(p.getUniqueId(), uuid -> new ConcurrentHashMap<>());

        for (Map.Entry<String, Long> option : options.entrySet()) {
            long perStep = option.getValue() == null ? 0L : option.getValue();
            if (perStep <= 0) {
                continue;
            }

            long newValue = minutes / perStep;
            long oldValue = values.getOrDefault(option.getKey(), 0L);
            if (newValue == 0 || newValue == oldValue) {
                continue;
            }

            String permission = PREFIX + option.getKey();
            // Kept once the change is confirmed, or the player holds the new value already;
            // otherwise it is tried again next time.
            if (updatePermission(p, permission, oldValue, newValue) || p.hasPermission(permission + "." + newValue)) {
                values.put(option.getKey(), newValue);
            }
        }
    }
}
