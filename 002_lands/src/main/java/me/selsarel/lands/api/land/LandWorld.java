package me.selsarel.lands.api.land;

import java.util.UUID;

import me.selsarel.lands.api.applicationframework.util.ULID;
import me.selsarel.lands.api.flags.type.NaturalFlag;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.player.LandPlayer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A world the plug-in manages.
 */
public interface LandWorld {

    @NotNull ULID getULID();

    @NotNull String getName();

    @NotNull World getWorld();

    boolean isChunkLoaded(int x, int z);

    @Nullable Area getArea(@NotNull Location location);

    @Nullable Area getArea(int x, int y, int z);

    /**
     * Like {@link #getArea(int, int, int)}, but also where the chunk is not loaded.
     */
    @Nullable Area getAreaByUnloaded(int x, int y, int z);

    @Nullable Land getLandByChunk(int x, int z);

    @Nullable Land getLandByUnloadedChunk(int x, int z);

    /**
     * Whether the natural flag is set at the location: in the area there, or in the wilderness.
     */
    boolean hasNaturalFlag(@NotNull Location location, @NotNull NaturalFlag flag);

    /**
     * Whether the player may do what the flag stands for at the location; tells them why not if
     * notify is set.
     */
    boolean hasRoleFlag(@NotNull LandPlayer player, @NotNull Location location, @NotNull RoleFlag flag, @Nullable Material material, boolean notify);

    boolean hasRoleFlag(@NotNull Player player, @NotNull Location location, @NotNull RoleFlag flag, @Nullable Material material, boolean notify);

    boolean hasRoleFlag(@NotNull UUID player, @NotNull Location location, @NotNull RoleFlag flag);

    /**
     * @deprecated use {@link #hasRoleFlag(Player, Location, RoleFlag, Material, boolean)}
     */
    @Deprecated
    boolean hasFlag(@NotNull Player player, @NotNull Location location, @Nullable Material material, @NotNull RoleFlag flag, boolean message);

    /**
     * Whether the player may do what the flag stands for in the wilderness at the location.
     */
    boolean hasWildernessRoleFlag(@NotNull LandPlayer player, @NotNull Location location, @NotNull RoleFlag flag, boolean notify);
}
