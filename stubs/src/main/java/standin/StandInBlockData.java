// Stand-in server (for the Bukkit server API): block data of a material, with nested kinds for blocks that
// face a way, turn, open or get powered.
package standin;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Powerable;
import org.bukkit.block.data.Rotatable;
import org.bukkit.block.data.type.Chest;
import org.bukkit.block.data.type.Sign;
import org.bukkit.block.data.type.WallSign;
import org.jetbrains.annotations.NotNull;

public class StandInBlockData implements BlockData {
    private static final Set<BlockFace> HORIZONTAL = EnumSet.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST);
    private static final Set<BlockFace> ALL_SIX = EnumSet.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST, BlockFace.UP, BlockFace.DOWN);

    private final Material material;

    protected StandInBlockData(@NotNull Material material) {
        this.material = material;
    }

    /** Fresh data of the material's kind with default states. */
    public static @NotNull StandInBlockData of(@NotNull Material material) {
        switch (material) {
            case OAK_SIGN:
                return new StandingSign(material);
            case OAK_WALL_SIGN:
                return new WallSignData(material);
            case PLAYER_HEAD:
            case SKELETON_SKULL:
                return new RotatableData(material);
            case CHEST:
            case TRAPPED_CHEST:
                return new ChestData(material);
            case DISPENSER:
            case PISTON:
            case STICKY_PISTON:
            case BARREL:
                return new DirectionalData(material, ALL_SIX);
            case ENDER_CHEST:
            case ANVIL:
            case CHIPPED_ANVIL:
            case DAMAGED_ANVIL:
            case BEEHIVE:
            case BEE_NEST:
            case BELL:
            case CAMPFIRE:
            case SOUL_CAMPFIRE:
                return new DirectionalData(material, HORIZONTAL);
            case LECTERN:
                return new LecternData(material);
            case OAK_TRAPDOOR:
                // Keeps only the open state; the Bukkit server gives a trapdoor TrapDoor data that
                // also has a facing, a half, power and water.
                return new OpenableData(material);
            case STONE_PRESSURE_PLATE:
                return new PowerableData(material);
            // Every other material gets plain data with no states, so other sign, head, chest or
            // trapdoor materials get no Sign, Rotatable or Directional data here, whereas the
            // Bukkit server gives each material its own data type with all its states.
            default:
                return new StandInBlockData(material);
        }
    }

    @Override
    public @NotNull Material getMaterial() {
        return material;
    }

    /** The states after the material, e.g. "[facing=north]"; empty when none. */
    protected @NotNull String states() {
        return "";
    }

    @Override
    public @NotNull String getAsString() {
        return material.getKey() + states();
    }

    @Override
    public @NotNull StandInBlockData clone() {
        try {
            return (StandInBlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlockData && ((StandInBlockData) o).getAsString().equals(getAsString());
    }

    @Override
    public int hashCode() {
        return getAsString().hashCode();
    }

    @Override
    public String toString() {
        return "BlockData{" + getAsString() + "}";
    }

    private static String lower(Enum<?> value) {
        return value.name().toLowerCase(Locale.ROOT);
    }

    /** Faces one of the given faces (north by default). */
    public static class DirectionalData extends StandInBlockData implements Directional {
        private final Set<BlockFace> faces;
        private BlockFace facing = BlockFace.NORTH;

        DirectionalData(@NotNull Material material, @NotNull Set<BlockFace> faces) {
            super(material);
            this.faces = faces;
        }

        @Override
        public @NotNull BlockFace getFacing() {
            return facing;
        }

        @Override
        public void setFacing(@NotNull BlockFace facing) {
            if (!faces.contains(facing)) {
                throw new IllegalArgumentException("Invalid face " + facing + " for " + getMaterial() + ", must be one of " + faces);
            }
            this.facing = facing;
        }

        @Override
        public @NotNull Set<BlockFace> getFaces() {
            return EnumSet.copyOf(faces);
        }

        @Override
        protected @NotNull String states() {
            return "[facing=" + lower(facing) + "]";
        }
    }

    /** Turned to one of the 16 horizontal faces (north by default). */
    public static class RotatableData extends StandInBlockData implements Rotatable {
        private BlockFace rotation = BlockFace.NORTH;

        RotatableData(@NotNull Material material) {
            super(material);
        }

        @Override
        public @NotNull BlockFace getRotation() {
            return rotation;
        }

        @Override
        public void setRotation(@NotNull BlockFace rotation) {
            if (rotation == BlockFace.UP || rotation == BlockFace.DOWN || rotation == BlockFace.SELF) {
                throw new IllegalArgumentException("Invalid rotation " + rotation);
            }
            this.rotation = Objects.requireNonNull(rotation);
        }

        @Override
        protected @NotNull String states() {
            // Writes the face name, e.g. "[rotation=north]", where the Bukkit server writes the
            // game's number from 0 to 15, e.g. "[rotation=0]".
            return "[rotation=" + lower(rotation) + "]";
        }
    }

    public static class StandingSign extends RotatableData implements Sign {
        StandingSign(@NotNull Material material) {
            super(material);
        }
    }

    public static class WallSignData extends DirectionalData implements WallSign {
        WallSignData(@NotNull Material material) {
            super(material, HORIZONTAL);
        }
    }

    /**
     * Its string, and so equals and hashCode, carries only facing, not the chest type or
     * waterlogged state that the Bukkit server's string includes.
     */
    public static class ChestData extends DirectionalData implements Chest {
        private Type type = Type.SINGLE;

        ChestData(@NotNull Material material) {
            super(material, HORIZONTAL);
        }

        @Override
        public @NotNull Type getType() {
            return type;
        }

        @Override
        public void setType(@NotNull Type type) {
            this.type = type;
        }
    }

    /** A lectern faces a way and is powered while a page turns. */
    public static class LecternData extends DirectionalData implements Powerable {
        private boolean powered;

        LecternData(@NotNull Material material) {
            super(material, HORIZONTAL);
        }

        @Override
        public boolean isPowered() {
            return powered;
        }

        @Override
        public void setPowered(boolean powered) {
            this.powered = powered;
        }

        @Override
        protected @NotNull String states() {
            return "[facing=" + lower(getFacing()) + ",powered=" + powered + "]";
        }
    }

    public static class OpenableData extends StandInBlockData implements Openable {
        private boolean open;

        OpenableData(@NotNull Material material) {
            super(material);
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        public void setOpen(boolean open) {
            this.open = open;
        }

        @Override
        protected @NotNull String states() {
            return "[open=" + open + "]";
        }
    }

    public static class PowerableData extends StandInBlockData implements Powerable {
        private boolean powered;

        PowerableData(@NotNull Material material) {
            super(material);
        }

        @Override
        public boolean isPowered() {
            return powered;
        }

        @Override
        public void setPowered(boolean powered) {
            this.powered = powered;
        }

        @Override
        protected @NotNull String states() {
            return "[powered=" + powered + "]";
        }
    }
}
