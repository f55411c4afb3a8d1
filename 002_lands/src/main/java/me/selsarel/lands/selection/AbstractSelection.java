/*
 * Base for per-player chunk selections that follow a position. updatePosition turns the current
 * location into chunk coordinates and, when the chunk, Y level or world has changed, clears the
 * previous area and adds a square of chunks of the given radius through the subclass's addChunk. A
 * usage counter is capped by getLimit, where -1 means no cap. refresh stamps lastUpdate for the
 * timeout check in isExpired.
 */
package me.selsarel.lands.selection;

import java.util.Collection;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.util.TimeFormatter;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractSelection {
    protected final Player player;
    protected final AreaFilter manager;
    protected final int radius;
    protected int lastChunkX;
    protected int lastChunkZ;
    protected int lastY;
    protected boolean initialized = false;
    protected int counter = 0;
    protected World world;
    @Nullable
    protected final Long timeout;
    protected long lastUpdate;

    public AbstractSelection(AreaFilter manager, int radius, boolean autostart, @Nullable Long timeout) {
        this.manager = manager;
        this.radius = radius;
        this.player = manager.getPlayer();
        this.world = this.player.getWorld();
        this.timeout = timeout;
        if (autostart) {
            manager.startSelection(this, false);
        }
    }

    public abstract Mode getType();

    public final boolean isExpired() {
        // True when there is no timeout, when refresh has never run (lastUpdate is still 0), or
        // when the time elapsed since the last refresh has reached the timeout.
        return this.timeout == null || this.lastUpdate < 1L || TimeFormatter.elapsed(this.lastUpdate, "S") >= this.timeout;
    }

    public boolean isSilent() {
        return false;
    }

    public void addUsage(int amount) {
        this.counter += amount;
        // With the default limit of 30, the call that takes the counter to 31 stops the selection;
        // a permanent selection (limit -1) is never stopped here.
        if (!this.isPermanent() && this.counter > this.getLimit()) {
            this.manager.stopSelection(this, true);
        }
    }

    public void updatePosition() {
        Location pos = this.getLocation2();
        // block coordinates to chunk coordinates
        int chunkX = pos.getBlockX() >> 4;
        // Y comes from the player's own location, even when a subclass overrides getLocation2.
        int y = this.player.getLocation().getBlockY();
        // The arithmetic shift floors negatives: block -1 gives chunk -1 and block 17 gives chunk
        // 1.
        int chunkZ = pos.getBlockZ() >> 4;
        // The first call only marks the selection initialized, so there is no earlier area to
        // clear.
        if (this.initialized) {
            if (!this.hasChanged(pos.getWorld(), chunkX, y, chunkZ)) return;
            this.clearArea();
        } else {
            this.initialized = true;
        }
        this.addArea(chunkX, chunkZ);
        this.lastChunkX = chunkX;
        this.lastChunkZ = chunkZ;
        this.lastY = y;
        this.world = pos.getWorld();
    }

    public int getLimit() {
        return 30;
    }

    public Location getLocation2() {
        return this.player.getLocation();
    }

    public int getOrder() {
        return 0;
    }

    public boolean hasNext() {
        return this.counter < this.getLimit();
    }

    public boolean isPermanent() {
        return this.getLimit() == -1;
    }

    public void onToggle(boolean active) {
    }

    public abstract boolean supports(World world);

    public void reset() {
        this.counter = 0;
    }

    /**
     * Reports no change only when chunk, Y and world all match the last recorded values.
     */
    public boolean hasChanged(World world, int chunkX, int y, int chunkZ) {
        if (this.lastChunkX == chunkX && chunkZ == this.lastChunkZ && y == this.lastY) {
            if (world.equals(this.world)) return false;
        }
        return true;
    }

    public final void refresh() {
        this.onRefresh();
        this.lastUpdate = System.currentTimeMillis();
    }

    protected void collect(Collection<int[]> chunks, SelectionHandler handler) {
        handler.addChunks(chunks);
    }

    protected abstract void clearArea();

    protected void addArea(int chunkX, int chunkZ) {
        // Covers (2 * radius + 1) squared chunks; radius 2 around chunk (0, 0) adds x and z from
        // -2 to 2, which is 25 chunks.
        for (int x = chunkX - this.radius; x <= chunkX + this.radius; x++) {
            for (int z = chunkZ - this.radius; z <= chunkZ + this.radius; z++) {
                this.addChunk(x, z);
            }
        }
    }

    protected abstract void addChunk(int chunkX, int chunkZ);

    protected abstract void onRefresh();

    protected void scheduleUpdate() {
        LandsLogger.getScheduler().runTaskAsynchronously(this::updatePosition);
    }

    protected boolean isInitialized() {
        return this.initialized;
    }

    public static enum Mode {
        VIEW,
        SIMPLE,
        SELECTION,
        CAPTURE;

    }
}
