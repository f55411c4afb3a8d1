// Stand-in for the Bukkit server API (org.bukkit.Material): the block and item types the plug-in names.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import standin.StandInBlockData;

public enum Material {
    AIR(Kind.AIR),

    // Solid blocks.
    STONE(Kind.SOLID), GRASS_BLOCK(Kind.SOLID), SAND(Kind.SOLID), GRAVEL(Kind.SOLID), FARMLAND(Kind.SOLID),
    GOLD_BLOCK(Kind.SOLID), IRON_BLOCK(Kind.SOLID), SNOW_BLOCK(Kind.SOLID), ICE(Kind.SOLID), REDSTONE_ORE(Kind.SOLID),
    TNT(Kind.SOLID), TARGET(Kind.SOLID), NOTE_BLOCK(Kind.SOLID), JUKEBOX(Kind.SOLID), DISPENSER(Kind.SOLID),
    CHEST(Kind.SOLID), TRAPPED_CHEST(Kind.SOLID), ENDER_CHEST(Kind.SOLID), BARREL(Kind.SOLID), BEACON(Kind.SOLID),
    BELL(Kind.SOLID), CAMPFIRE(Kind.SOLID), SOUL_CAMPFIRE(Kind.SOLID), CAULDRON(Kind.SOLID), COMPOSTER(Kind.SOLID),
    LECTERN(Kind.SOLID), BEEHIVE(Kind.SOLID), BEE_NEST(Kind.SOLID), RESPAWN_ANCHOR(Kind.SOLID), PISTON(Kind.SOLID),
    STICKY_PISTON(Kind.SOLID), DRAGON_EGG(Kind.SOLID), ANVIL(Kind.SOLID), CHIPPED_ANVIL(Kind.SOLID),
    DAMAGED_ANVIL(Kind.SOLID), FLOWER_POT(Kind.SOLID), TURTLE_EGG(Kind.SOLID), FLOWERING_AZALEA(Kind.SOLID),
    GLASS_PANE(Kind.SOLID), LIME_STAINED_GLASS_PANE(Kind.SOLID), RED_STAINED_GLASS_PANE(Kind.SOLID),
    PLAYER_HEAD(Kind.SOLID), SKELETON_SKULL(Kind.SOLID), RED_BED(Kind.SOLID, 1), OAK_TRAPDOOR(Kind.SOLID),
    SNOW(Kind.SOLID),

    // Blocks one can walk through.
    WATER(Kind.BLOCK), LAVA(Kind.BLOCK), POWDER_SNOW(Kind.BLOCK), TRIPWIRE(Kind.BLOCK), REDSTONE_WIRE(Kind.BLOCK), MOVING_PISTON(Kind.BLOCK),
    STONE_PRESSURE_PLATE(Kind.BLOCK), OAK_SIGN(Kind.BLOCK, 16), OAK_WALL_SIGN(Kind.BLOCK, 16),

    // Items that are no block.
    ARMOR_STAND(Kind.ITEM, 16), END_CRYSTAL(Kind.ITEM), FIRE_CHARGE(Kind.ITEM), FISHING_ROD(Kind.ITEM, 1),
    SHEARS(Kind.ITEM, 1), LAVA_BUCKET(Kind.ITEM, 1), WATER_BUCKET(Kind.ITEM, 1), MINECART(Kind.ITEM, 1),
    HOPPER_MINECART(Kind.ITEM, 1), TNT_MINECART(Kind.ITEM, 1), OAK_BOAT(Kind.ITEM, 1), PAPER(Kind.ITEM);

    private enum Kind { AIR, SOLID, BLOCK, ITEM }

    private final Kind kind;
    private final int maxStackSize;

    Material(Kind kind) {
        this(kind, 64);
    }

    Material(Kind kind, int maxStackSize) {
        this.kind = kind;
        this.maxStackSize = maxStackSize;
    }

    public boolean isAir() {
        return kind == Kind.AIR;
    }

    /** Blocks that entities cannot pass through. */
    public boolean isSolid() {
        return kind == Kind.SOLID;
    }

    /** Whether this can stand in the world as a block (air included). */
    public boolean isBlock() {
        return kind != Kind.ITEM;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public @NotNull NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /** Fresh block data of this block type with its default states. */
    public @NotNull BlockData createBlockData() {
        if (!isBlock()) {
            throw new IllegalArgumentException("Not a block type: " + this);
        }
        return StandInBlockData.of(this);
    }

    /** The material of the name, ignoring case, spaces for underscores and a "minecraft:" prefix; null if none. */
    public static @Nullable Material matchMaterial(@NotNull String name) {
        String plain = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (plain.startsWith("MINECRAFT:")) {
            plain = plain.substring("MINECRAFT:".length());
        }
        try {
            return valueOf(plain);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
