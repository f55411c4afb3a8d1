/*
 * Integration that handles land-spawn teleport requests. It finds the land container at the
 * destination chunk and hands it to SpawnUtil.teleportToSpawn, saving and publishing the container
 * when that call reports a change. It reports itself as enabled, non-beta and non-legacy, and
 * reads its previous version from a stored setting.
 */
package me.selsarel.lands.spawn;

import me.selsarel.lands.Lands;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.map.SpawnType;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.handler.integration.Integration;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.teleportation.TeleportRequest;
import me.selsarel.lands.teleportation.Teleportation;
import me.selsarel.lands.util.SpawnUtil;

import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LandSpawnFlag implements Integration {

    @Override
    public @NotNull String getId() {
        return "53313";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isBeta() {
        return false;
    }

    @Override
    public @Nullable Teleportation handleTeleport(@NotNull AreaFilter area, @NotNull TeleportRequest teleport) {
        // Requests with any other key skip all the work and return null.
        if (SpawnType.LAND_SPAWN.toString().equals(teleport.key)) {
            World world = teleport.destination.getWorld();

            if (world != null) {
                // Each lookup below, world, land world and chunk container, can come back null,
                // and any miss ends in the null return at the bottom.
                LandWorldImpl landWorld = Lands.getPlugin().getDatabase().getWorld(world);

                if (landWorld != null) {
                    LandContainer container = landWorld.getChunkAt(teleport.destination.getChunkX(), teleport.destination.getChunkZ(), false);

                    if (container != null) {
                        // The cast requires the area filter to be a LandPlayerBase, otherwise a
                        // ClassCastException is thrown. The player's admin land-edit permission is
                        // passed through, and the callback persists the container only when it is
                        // told something changed.
                        var result = SpawnUtil.teleportToSpawn((LandPlayerBase) area, container.getLandData(), area.getPlayer().hasPermission("lands.admin.land_edit"), false, false, true, true, (changed) -> {
                            if (changed) {
                                container.saveAndPublishToRedis();
                            }
                        });

                        return result.teleport;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public boolean isLegacy() {
        return false;
    }

    @Override
    public @NotNull String getPreviousVersion() {
        // When no version_prev setting is stored, the running plugin's own version is returned
        // instead.
        Object version = Lands.getPlugin().getDatabase().getSetting("version_prev");
        return version == null ? Lands.getPlugin().getDescription().getVersion() : version.toString();
    }
}
