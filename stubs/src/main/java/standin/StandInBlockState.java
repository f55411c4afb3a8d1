// Stand-in server (for the Bukkit server API): a snapshot of a block, with nested kinds for signs, heads and
// containers; update() writes it back.
package standin;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Dispenser;
import org.bukkit.block.Sign;
import org.bukkit.block.Skull;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.Inventory;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.profile.PlayerProfile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StandInBlockState implements BlockState {
    protected final StandInBlock block;
    private final Material originalType;
    private BlockData data;

    StandInBlockState(@NotNull StandInBlock block) {
        this.block = block;
        this.data = block.getBlockData();
        this.originalType = data.getMaterial();
    }

    @Override
    public @NotNull Block getBlock() {
        return block;
    }

    @Override
    public @NotNull World getWorld() {
        return block.getWorld();
    }

    @Override
    public @NotNull Location getLocation() {
        return block.getLocation();
    }

    @Override
    public int getX() {
        return block.getX();
    }

    @Override
    public int getY() {
        return block.getY();
    }

    @Override
    public int getZ() {
        return block.getZ();
    }

    @Override
    public @NotNull Material getType() {
        return data.getMaterial();
    }

    @Override
    public void setType(@NotNull Material type) {
        if (type != data.getMaterial()) {
            data = type.createBlockData();
        }
    }

    @Override
    public @NotNull BlockData getBlockData() {
        return data.clone();
    }

    @Override
    public void setBlockData(@NotNull BlockData data) {
        this.data = data.clone();
    }

    @Override
    public boolean update() {
        return update(false, true);
    }

    @Override
    public boolean update(boolean force) {
        return update(force, true);
    }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        // Compares the live block with the type at snapshot time; the Bukkit server compares it
        // with the state's current type, so after setType to another material, update() without
        // force fails there but writes here.
        if (!force && block.getType() != originalType) {
            return false;
        }
        block.setBlockData(data, applyPhysics);
        // The chunk drops the extra data when the material changes, so sign lines, owner and
        // plug-in data are written only when the block keeps its type.
        if (block.getType() == originalType) {
            writeExtra(block.tile());
        }
        return true;
    }

    /** Writes what this kind of state keeps beside the block data; called by update. */
    protected void writeExtra(@NotNull StandInChunk.TileData tile) {
        // a plain block keeps nothing beside its data
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + block + ", " + data.getAsString() + "}";
    }

    /** A block with extra data; its plug-in data is a snapshot too, written back by update. */
    public abstract static class Tile extends StandInBlockState implements TileState {
        private final StandInPersistentDataContainer data;

        Tile(@NotNull StandInBlock block) {
            super(block);
            this.data = block.tile().data.copy();
        }

        @Override
        public @NotNull PersistentDataContainer getPersistentDataContainer() {
            return data;
        }

        @Override
        protected void writeExtra(@NotNull StandInChunk.TileData tile) {
            tile.data = data.copy();
        }
    }

    /** A sign and its four lines. */
    public static class SignState extends Tile implements Sign {
        private final String[] lines;

        SignState(@NotNull StandInBlock block) {
            super(block);
            this.lines = block.tile().lines.clone();
        }

        @Override
        public @NotNull String[] getLines() {
            return lines.clone();
        }

        @Override
        public @NotNull String getLine(int index) {
            return lines[index];
        }

        @Override
        public void setLine(int index, @NotNull String line) {
            lines[index] = Objects.requireNonNull(line, "line");
        }

        @Override
        protected void writeExtra(@NotNull StandInChunk.TileData tile) {
            super.writeExtra(tile);
            System.arraycopy(lines, 0, tile.lines, 0, lines.length);
        }
    }

    /** A head and its owner. */
    public static class SkullState extends Tile implements Skull {
        private PlayerProfile owner;

        SkullState(@NotNull StandInBlock block) {
            super(block);
            this.owner = block.tile().owner;
        }

        @Override
        public boolean hasOwner() {
            return owner != null;
        }

        @Override
        public @Nullable OfflinePlayer getOwningPlayer() {
            if (owner == null) {
                return null;
            }
            return owner.getUniqueId() != null ? Bukkit.getOfflinePlayer(owner.getUniqueId()) : Bukkit.getOfflinePlayer(Objects.requireNonNull(owner.getName()));
        }

        @Override
        public void setOwningPlayer(@NotNull OfflinePlayer player) {
            this.owner = new StandInPlayerProfile(player.getUniqueId(), player.getName());
        }

        @Override
        public @Nullable PlayerProfile getOwnerProfile() {
            return owner == null ? null : owner.clone();
        }

        @Override
        public void setOwnerProfile(@Nullable PlayerProfile profile) {
            this.owner = profile == null ? null : profile.clone();
        }

        @Override
        protected void writeExtra(@NotNull StandInChunk.TileData tile) {
            super.writeExtra(tile);
            tile.owner = owner;
        }
    }

    /** A chest, barrel or the like: its inventory is the block's own, not a snapshot. */
    public static class ContainerState extends Tile implements BlockInventoryHolder {
        ContainerState(@NotNull StandInBlock block) {
            super(block);
        }

        @Override
        public @NotNull Inventory getInventory() {
            StandInChunk.TileData tile = block.tile();
            synchronized (tile) {
                if (tile.inventory == null) {
                    boolean dispenser = getType() == Material.DISPENSER;
                    String name = getType().name().replace('_', ' ').toLowerCase(java.util.Locale.ROOT);
                    // Every container but a dispenser gets 27 chest slots, even a chest whose data
                    // is left or right, which the Bukkit server shows as a 54-slot double chest
                    // inventory.
                    tile.inventory = new StandInInventory(dispenser ? InventoryType.DISPENSER : InventoryType.CHEST,
                            dispenser ? 9 : 27, Character.toUpperCase(name.charAt(0)) + name.substring(1), this);
                }
                return tile.inventory;
            }
        }
    }

    public static class DispenserState extends ContainerState implements Dispenser {
        DispenserState(@NotNull StandInBlock block) {
            super(block);
        }
    }
}
