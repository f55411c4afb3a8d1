/*
 * A campfire variant of the main land block, which MainBlock.create picks when the land type is
 * CAMP. It replaces the barrel and bell with a single campfire part and uses its own position as
 * the center. Its hologram sits one block up instead of three. Every interaction goes straight to
 * handleInteract, skipping the parent's cancellation, barrel and flag checks.
 */
package me.selsarel.lands.land.cache.block;

import java.util.Arrays;
import java.util.List;

import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.api.land.block.LandBlockType;
import me.selsarel.lands.area.model.LandContainer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.player.PlayerInteractEvent;
import org.jetbrains.annotations.NotNull;

public class CampBlock extends MainBlock {

    public CampBlock(@NotNull LandContainer container, @NotNull BlockPosition position) {
        super(container, position);
    }

    public CampBlock(@NotNull LandContainer container, @NotNull BlockPosition position, boolean hologram) {
        super(container, position, hologram);
    }

    @Override
    public @NotNull Material getMaterial() {
        return Material.CAMPFIRE;
    }

    @Override
    public @NotNull LandBlockType getType() {
        return LandBlockType.MAIN_CAMP;
    }

    // A camp consists of a single block, so its own position is the center.
    @Override
    public BlockPosition computeCenter(@NotNull BlockPosition position) {
        return this.position;
    }

    @Override
    protected @NotNull Location getLocation() {
        // The 0.5 offsets on x and z move the anchor to the middle of the block, and 1 up puts it
        // just above the campfire. MainBlock uses 3 because its bell stands one block higher.
        return position.toLocation().add(0.5D, 1D, 0.5D);
    }

    @Override
    public void onInteract(PlayerInteractEvent event) {
        handleInteract(event.getPlayer());
    }

    @Override
    protected Material getInteractMaterial() {
        return Material.CAMPFIRE;
    }

    @Override
    public final @NotNull List<BlockPart> getBlockParts() {
        return Arrays.asList(new BlockPart(new BlockPosition(position.world, position.x, position.y, position.z), Material.CAMPFIRE));
    }
}
