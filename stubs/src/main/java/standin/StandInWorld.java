// Stand-in server (for the Bukkit server API): a world of chunks (made when first reached, all air or flat)
// and the entities in it; sounds and effects played in it are recorded with its players.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.bukkit.Chunk;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds a world's chunks, each made on first reach and given the ground layer, and its entities,
 * whose one list serves the player, nearby-entity, sound and effect lookups.
 */
public final class StandInWorld implements World {
    private final StandInServer server;
    private final String name;
    private final UUID uid;
    private final Environment environment;
    private final Map<Long, StandInChunk> chunks = new ConcurrentHashMap<>();
    private final List<StandInEntity> entities = new CopyOnWriteArrayList<>();
    private final List<String> explosions = new CopyOnWriteArrayList<>();
    private Location spawn;
    // The layer of a flat world (see setGround); null for none.
    private volatile StandInBlockData ground;
    private volatile int groundY;

    StandInWorld(@NotNull StandInServer server, @NotNull String name, @NotNull Environment environment) {
        this.server = server;
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
        this.environment = environment;
        this.spawn = new Location(this, 0.5, 64, 0.5);
    }

    @NotNull StandInServer server() {
        return server;
    }

    @Override
    public @NotNull String getName() {
        return name;
    }

    @Override
    public @NotNull UUID getUID() {
        return uid;
    }

    @Override
    public @NotNull Environment getEnvironment() {
        return environment;
    }

    @Override
    public @NotNull Location getSpawnLocation() {
        return spawn.clone();
    }

    @Override
    public boolean setSpawnLocation(@NotNull Location location) {
        if (location.getWorld() != null && location.getWorld() != this) {
            return false;
        }
        Location copy = location.clone();
        copy.setWorld(this);
        this.spawn = copy;
        return true;
    }

    @Override
    public int getMinHeight() {
        // These bounds are fixed for every environment, whereas a vanilla server's Nether and End
        // span 0 to 256.
        return -64;
    }

    @Override
    public int getMaxHeight() {
        return 320;
    }

    /**
     * Makes this a flat world, as a generator would: every chunk, made or still to be made, gets a
     * layer of the material at the height, where that block is air. Without it the world is all air.
     */
    public void setGround(@NotNull Material material, int y) {
        this.ground = (StandInBlockData) material.createBlockData();
        this.groundY = y;
        chunks.values().forEach(this::fillGround);
    }

    private void fillGround(StandInChunk chunk) {
        StandInBlockData layer = ground;
        if (layer == null) {
            return;
        }
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                if (chunk.getData(x, groundY, z) == null) {
                    chunk.setData(x, groundY, z, layer.clone());
                }
            }
        }
    }

    /** The chunk at chunk coordinates; made (all air, or with the ground) when first reached, which fires ChunkLoadEvent. */
    @NotNull StandInChunk chunkAt(int x, int z) {
        long key = chunkKey(x, z);
        StandInChunk chunk = chunks.get(key);
        if (chunk != null) {
            return chunk;
        }
        StandInChunk made = new StandInChunk(this, x, z);
        fillGround(made);
        StandInChunk present = chunks.putIfAbsent(key, made);
        if (present != null) {
            return present;
        }
        server.getPluginManager().callEvent(new ChunkLoadEvent(made));
        return made;
    }

    private static long chunkKey(int x, int z) {
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }

    @Override
    public @NotNull Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public @NotNull Block getBlockAt(@NotNull Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public @NotNull Biome getBiome(int x, int y, int z) {
        // The stub always gives plains, whatever the coordinates, unlike Bukkit, which gives the
        // biome stored at that block.
        return Biome.PLAINS;
    }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        Integer highest = chunkAt(x >> 4, z >> 4).highestY(x, z);
        return highest == null ? getMinHeight() : highest;
    }

    @Override
    public @NotNull Chunk getChunkAt(int x, int z) {
        return chunkAt(x, z);
    }

    @Override
    public @NotNull Chunk getChunkAt(@NotNull Location location) {
        return chunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return chunks.containsKey(chunkKey(x, z));
    }

    @Override
    public Chunk @NotNull [] getLoadedChunks() {
        return chunks.values().toArray(new Chunk[0]);
    }

    void addEntity(@NotNull StandInEntity entity) {
        if (!entities.contains(entity)) {
            entities.add(entity);
        }
    }

    void removeEntity(@NotNull StandInEntity entity) {
        entities.remove(entity);
    }

    @Override
    public @NotNull List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    @Override
    public @NotNull List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (StandInEntity entity : entities) {
            if (entity instanceof Player) {
                players.add((Player) entity);
            }
        }
        return players;
    }

    @Override
    public @NotNull Collection<Entity> getNearbyEntities(@NotNull Location location, double x, double y, double z) {
        return getNearbyEntities(location, x, y, z, null);
    }

    /** The entities whose position is within x, y, z of the location on each axis. */
    @Override
    public @NotNull Collection<Entity> getNearbyEntities(@NotNull Location location, double x, double y, double z, @Nullable Predicate<Entity> filter) {
        return getNearbyEntities(new BoundingBox(location.getX() - x, location.getY() - y, location.getZ() - z,
                location.getX() + x, location.getY() + y, location.getZ() + z), filter);
    }

    @Override
    public @NotNull Collection<Entity> getNearbyEntities(@NotNull BoundingBox box) {
        return getNearbyEntities(box, null);
    }

    private Collection<Entity> getNearbyEntities(BoundingBox box, Predicate<Entity> filter) {
        List<Entity> result = new ArrayList<>();
        for (StandInEntity entity : entities) {
            Location at = entity.getLocation();
            // Only the entity's position is tested here, whereas Bukkit counts an entity whose
            // bounding box overlaps the box.
            if (box.contains(at.getX(), at.getY(), at.getZ()) && (filter == null || filter.test(entity))) {
                result.add(entity);
            }
        }
        return result;
    }

    @Override
    public @NotNull Entity spawnEntity(@NotNull Location location, @NotNull EntityType type) {
        if (type == EntityType.PLAYER) {
            throw new IllegalArgumentException("Players join, they are not spawned");
        }
        StandInEntity entity = StandInEntity.create(server, type, at(location));
        addEntity(entity);
        return entity;
    }

    @Override
    public @NotNull Item dropItem(@NotNull Location location, @NotNull ItemStack item) {
        StandInEntity.ItemEntity entity = new StandInEntity.ItemEntity(server, at(location), item);
        addEntity(entity);
        return entity;
    }

    /** The stand-in simulates no blast: the explosion is recorded, and the blocks stay. */
    @Override
    public boolean createExplosion(@NotNull Location location, float power) {
        explosions.add(location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ() + " power " + power);
        return true;
    }

    /** Explosions created in this world ("x y z power p"). */
    public @NotNull List<String> getExplosions() {
        return new ArrayList<>(explosions);
    }

    @Override
    public void playSound(@NotNull Location location, @NotNull Sound sound, float volume, float pitch) {
        // Every player in the world hears the sound here, however far away, while Bukkit sends it
        // only to players in range of the location.
        for (StandInEntity entity : entities) {
            if (entity instanceof StandInPlayer) {
                ((StandInPlayer) entity).playSound(location, sound, volume, pitch);
            }
        }
    }

    @Override
    public void playEffect(@NotNull Location location, @NotNull Effect effect, int data) {
        // Likewise every player gets the effect here, while Bukkit limits it to players within a
        // radius of the location.
        for (StandInEntity entity : entities) {
            if (entity instanceof StandInPlayer) {
                ((StandInPlayer) entity).playEffect(location, effect, data);
            }
        }
    }

    private Location at(Location location) {
        Location copy = location.clone();
        copy.setWorld(this);
        return copy;
    }

    @Override
    public String toString() {
        return "World{" + name + "}";
    }
}
