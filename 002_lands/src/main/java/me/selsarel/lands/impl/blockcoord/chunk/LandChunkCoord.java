package me.selsarel.lands.impl.blockcoord.chunk;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.api.blockworks.ChunkCoordinate;
import me.selsarel.lands.api.player.LandPlayer;

import org.bukkit.Location;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LandChunkCoord extends ChunkCoordInfo {

    private final LandContainer land;

    /**
     * Registers the chunk with its land right away. create() skips this and uses time 0 and
     * wasFree false.
     */
    public static LandChunkCoord createAndRegister(LandContainer land, int x, int z, long time, boolean wasFree) {
        LandChunkCoord chunk = new LandChunkCoord(land, x, z, time, wasFree);
        land.addChunk(chunk);
        return chunk;
    }

    public static LandChunkCoord create(LandContainer land, int x, int z) {
        return new LandChunkCoord(land, x, z, 0, false);
    }

    private LandChunkCoord(LandContainer land, int x, int z, long time, boolean wasFree) {
        super(x, z, time, wasFree);
        this.land = land;
    }

    @NotNull
    @Override
    public String getLandName() {
        // The name of the server that holds the chunk: this one (see NamedLandChunkCoord).
        return LandsLogger.getServerWrapper().getServerName();
    }

    @NotNull
    public World getBukkitWorld() {
        return this.land.getWorldInternal().getWorld();
    }

    @NotNull
    @Override
    public String getWorldName() {
        return getBukkitWorld().getName();
    }

    public ClaimedLand getLand() {
        return this.land.getLandData();
    }

    public boolean isLoaded() {
        // Passes chunk coordinates, not block coordinates, to the world wrapper.
        return this.land.getWorldInternal().isChunkLoaded(this.x, this.z);
    }

    /**
     * Takes the chunk out of the world's region. If load is true, the land blocks in this chunk
     * are removed and the region drops the chunk at once; if false, no blocks are touched and the
     * region drops it only while the world chunk is unloaded.
     */
    public void unload(@Nullable LandPlayer landPlayer, boolean load) {
        if (load) {
            this.land.getLandBlocksAt(this.x, this.z, true).forEach(b -> b.remove(null, 0));
        }

        this.land.getWorldInternal().scheduleChunkUpdate(this.x, this.z, load ? this.land : null);
    }

    public String toKey() {
        // The format is x:z:time:flag, so create(land, 3, -2) gives "3:-2:0:0".
        return getX() + ":" + getZ() + ":" + time + ":" + (isWasFree() ? "1" : "0");
    }

    public Location getLocation() {
        // Y is always -1. Only the X/Z position carries meaning here.
        return new Location(getBukkitWorld(), getBlockX(), -1, getBlockZ());
    }

    @Override
    public String toString() {
        return "ChunkCoord{land=" + getLand().getName() + ",x=" + x + ",z=" + z + ",time=" + time + ",wasFree=" + isWasFree() + "}";
    }
}
