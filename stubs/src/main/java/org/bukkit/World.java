// Stand-in for the Bukkit server API (org.bukkit.World): a world of chunks, blocks and entities.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface World {
    @NotNull String getName();

    @NotNull UUID getUID();

    @NotNull Environment getEnvironment();

    @NotNull Location getSpawnLocation();

    boolean setSpawnLocation(@NotNull Location location);

    int getMinHeight();

    int getMaxHeight();

    @NotNull Block getBlockAt(int x, int y, int z);

    @NotNull Block getBlockAt(@NotNull Location location);

    @NotNull Biome getBiome(int x, int y, int z);

    /** The y of the highest block that is not air in the column; the minimum height when all is air. */
    int getHighestBlockYAt(int x, int z);

    /** Chunk coordinates are block coordinates shifted right by 4. */
    @NotNull Chunk getChunkAt(int x, int z);

    @NotNull Chunk getChunkAt(@NotNull Location location);

    boolean isChunkLoaded(int x, int z);

    Chunk @NotNull [] getLoadedChunks();

    @NotNull List<Entity> getEntities();

    @NotNull List<Player> getPlayers();

    @NotNull Collection<Entity> getNearbyEntities(@NotNull Location location, double x, double y, double z);

    @NotNull Collection<Entity> getNearbyEntities(@NotNull Location location, double x, double y, double z, @Nullable Predicate<Entity> filter);

    @NotNull Collection<Entity> getNearbyEntities(@NotNull BoundingBox box);

    @NotNull Entity spawnEntity(@NotNull Location location, @NotNull EntityType type);

    @NotNull Item dropItem(@NotNull Location location, @NotNull ItemStack item);

    /** Breaks no blocks at power 0; the stand-in records the explosion and returns whether it happened. */
    boolean createExplosion(@NotNull Location location, float power);

    void playSound(@NotNull Location location, @NotNull Sound sound, float volume, float pitch);

    void playEffect(@NotNull Location location, @NotNull Effect effect, int data);

    enum Environment {
        NORMAL, NETHER, THE_END
    }
}
