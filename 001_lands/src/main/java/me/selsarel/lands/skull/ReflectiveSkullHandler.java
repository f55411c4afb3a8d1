/*
 * Sets a skull's owner on versions where the world handle is reached by reflection. It writes the
 * block data through Bukkit and then sets a game profile on the internal skull tile entity, as
 * long as SkullSupport.level is not 0.
 */
package me.selsarel.lands.skull;

import java.lang.reflect.Method;
import java.util.UUID;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.utils.version.types.ServerVersion;

import net.minecraft.core.BlockPosition;
import net.minecraft.world.level.block.entity.TileEntitySkull;

import org.bukkit.block.Skull;
import org.bukkit.block.data.Rotatable;

public class ReflectiveSkullHandler extends SkullHandler {

    public ReflectiveSkullHandler(ServerVersion parent) {
        super(parent);
    }

    @Override
    public void applySkullOwner(Skull skull, UUID uuid, Rotatable rotatable) {
        try {
            if (SkullSupport.level == 0) {
                // At level 0 nothing is applied at all, neither block data nor profile.
                return;
            }

            // getWorld and getHandle are looked up on the runtime classes of the skull and its
            // world, so no versioned craft class is referenced.
            Method getWorldMethod = skull.getClass().getMethod("getWorld");
            getWorldMethod.setAccessible(true);

            Object world = getWorldMethod.invoke(skull);

            Method getHandleMethod = world.getClass().getMethod("getHandle");
            getHandleMethod.setAccessible(true);

            Object handle = getHandleMethod.invoke(world);

            // Block data is written and the snapshot flushed before the profile is set on the live
            // tile entity, so the flush can't replace the profile. The tile entity's update() then
            // applies the profile change.
            skull.setBlockData(rotatable);
            skull.update(true, false);

            BlockPosition position = new BlockPosition(skull.getX(), skull.getY(), skull.getZ());

            Method getTileEntityMethod = handle.getClass().getMethod("getTileEntity", BlockPosition.class);
            getTileEntityMethod.setAccessible(true);
            TileEntitySkull tileEntitySkull = (TileEntitySkull) getTileEntityMethod.invoke(handle, position);

            if (tileEntitySkull != null && uuid != null) {
                tileEntitySkull.setGameProfile(LandsLogger.getInstance().getPlayerManager().getPlayerProfile(uuid).toGameProfile());
                tileEntitySkull.update();
            }
        } catch (Throwable e) {
            // Reflection errors and exceptions thrown by invoked methods reach the caller as
            // thrown, without being wrapped.
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
