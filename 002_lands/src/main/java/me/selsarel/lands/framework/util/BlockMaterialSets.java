package me.selsarel.lands.framework.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import me.selsarel.lands.common.LandsLogger;

import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.entity.EntityType;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.NotNull;

/**
 * Groups of block types, item types, entity types, biomes and potion effects that the protection
 * rules treat alike. Each group is built from names, so a type that the running server version
 * does not know is simply left out.
 */
public final class BlockMaterialSets {

    /**
     * Crops and other plants: breaking one needs the harvest flag, placing one the plant flag, and
     * their growth is a natural flag. Modifiable: a listener may take a type out.
     */
    public static final Set<Material> PLANTS = materials(name -> false,
            "WHEAT", "CARROTS", "POTATOES", "BEETROOTS", "MELON", "PUMPKIN", "MELON_STEM", "PUMPKIN_STEM",
            "ATTACHED_MELON_STEM", "ATTACHED_PUMPKIN_STEM", "SUGAR_CANE", "CACTUS", "COCOA", "NETHER_WART",
            "SWEET_BERRY_BUSH", "BAMBOO", "BAMBOO_SAPLING", "KELP", "KELP_PLANT", "CAVE_VINES", "CAVE_VINES_PLANT",
            "AZALEA", "FLOWERING_AZALEA", "CHORUS_FLOWER", "CHORUS_PLANT", "TORCHFLOWER_CROP", "PITCHER_CROP",
            "OAK_SAPLING", "SPRUCE_SAPLING", "BIRCH_SAPLING", "JUNGLE_SAPLING", "ACACIA_SAPLING", "DARK_OAK_SAPLING",
            "CHERRY_SAPLING", "MANGROVE_PROPAGULE", "BROWN_MUSHROOM", "RED_MUSHROOM", "CRIMSON_FUNGUS", "WARPED_FUNGUS");

    /**
     * Items that change a sign's text when used on it.
     */
    public static final Set<Material> SIGN_DECORATIONS = materials(name -> name.endsWith("_DYE"),
            "INK_SAC", "GLOW_INK_SAC", "HONEYCOMB");

    /**
     * Items used on a block that only need access to the area, not a build flag.
     */
    public static final Set<Material> AREA_ACCESS_ITEMS = materials(name -> name.endsWith("_SPAWN_EGG"),
            "FIREWORK_ROCKET", "ENDER_EYE", "GLASS_BOTTLE", "BONE_MEAL");

    /**
     * Tools used on a block that only need access to the area, not a build flag.
     */
    public static final Set<Material> AREA_ACCESS_TOOLS = materials(
            name -> name.endsWith("_AXE") || name.endsWith("_SHOVEL") || name.endsWith("_HOE"),
            "SHEARS", "FLINT_AND_STEEL", "BRUSH");

    /**
     * Blocks that hold items.
     */
    public static final Set<Material> CONTAINERS = materials(name -> name.endsWith("SHULKER_BOX"),
            "CHEST", "TRAPPED_CHEST", "BARREL", "FURNACE", "BLAST_FURNACE", "SMOKER", "HOPPER", "DROPPER",
            "DISPENSER", "BREWING_STAND", "CHISELED_BOOKSHELF", "DECORATED_POT", "CRAFTER");

    /**
     * Blocks that using takes apart or empties, so using them needs the break flag.
     */
    public static final Set<Material> BREAK_ON_USE = materials(name -> false,
            "CAKE", "DRAGON_EGG", "SWEET_BERRY_BUSH", "CAVE_VINES", "CAVE_VINES_PLANT", "FLOWER_POT", "BEEHIVE",
            "BEE_NEST", "PUMPKIN");

    /**
     * The variants of the blocks above: potted plants and cakes with a candle.
     */
    public static final Set<Material> BREAK_ON_USE_VARIANTS = materials(
            name -> name.startsWith("POTTED_") || name.endsWith("CANDLE_CAKE"));

    /**
     * Other blocks whose content a click takes out.
     */
    public static final Set<Material> BREAK_ON_USE_OTHERS = materials(name -> false,
            "CHISELED_BOOKSHELF", "DECORATED_POT", "SUSPICIOUS_SAND", "SUSPICIOUS_GRAVEL");

    /**
     * Blocks that snow and frost form; their forming is governed by the snow-melt flag.
     */
    public static final Set<Material> snowMeltMaterials = materials(name -> false,
            "SNOW", "SNOW_BLOCK", "ICE", "FROSTED_ICE", "POWDER_SNOW");

    /**
     * Blocks that plants and plant-like cover spread into; governed by the plant-growth flag.
     */
    public static final Set<Material> plantGrowthMaterials = materials(name -> false,
            "GRASS_BLOCK", "MYCELIUM", "MOSS_BLOCK", "MOSS_CARPET", "CRIMSON_NYLIUM", "WARPED_NYLIUM", "VINE",
            "CAVE_VINES", "GLOW_LICHEN", "BROWN_MUSHROOM", "RED_MUSHROOM", "BAMBOO", "KELP", "SUGAR_CANE",
            "CACTUS", "SCULK", "SCULK_VEIN");

    /**
     * Animals: attacking one needs the animal flag, and their natural spawning is a natural flag.
     */
    public static final Set<EntityType> animalTypes = entities(
            "COW", "MUSHROOM_COW", "MOOSHROOM", "PIG", "SHEEP", "CHICKEN", "HORSE", "DONKEY", "MULE", "SKELETON_HORSE",
            "ZOMBIE_HORSE", "LLAMA", "TRADER_LLAMA", "RABBIT", "CAT", "OCELOT", "WOLF", "PARROT", "FOX", "PANDA",
            "POLAR_BEAR", "TURTLE", "BEE", "GOAT", "AXOLOTL", "FROG", "TADPOLE", "CAMEL", "SNIFFER", "ARMADILLO",
            "STRIDER", "SQUID", "GLOW_SQUID", "DOLPHIN", "COD", "SALMON", "PUFFERFISH", "TROPICAL_FISH", "BAT",
            "ALLAY", "SNOWMAN", "IRON_GOLEM", "WANDERING_TRADER");

    /**
     * Monsters: attacking one needs the monster flag, and their natural spawning is a natural flag.
     */
    public static final Set<EntityType> monsterTypes = entities(
            "ZOMBIE", "ZOMBIE_VILLAGER", "HUSK", "DROWNED", "SKELETON", "STRAY", "WITHER_SKELETON", "BOGGED", "CREEPER",
            "SPIDER", "CAVE_SPIDER", "ENDERMAN", "ENDERMITE", "SILVERFISH", "WITCH", "SLIME", "MAGMA_CUBE", "BLAZE",
            "GHAST", "PIG_ZOMBIE", "ZOMBIFIED_PIGLIN", "PIGLIN", "PIGLIN_BRUTE", "HOGLIN", "ZOGLIN", "PHANTOM",
            "GUARDIAN", "ELDER_GUARDIAN", "SHULKER", "VEX", "VINDICATOR", "EVOKER", "PILLAGER", "RAVAGER",
            "ILLUSIONER", "GIANT", "WITHER", "ENDER_DRAGON", "WARDEN", "BREEZE");

    /**
     * Biomes that a random teleport never picks: open water.
     */
    public static final Set<Biome> FORBIDDEN_BIOMES = biomes(name -> name.contains("OCEAN") || name.contains("RIVER"));

    /**
     * Potion effects that harm the one who gets them; splashing them on others is an attack.
     */
    public static final Set<PotionEffectType> relevantEffects = effects(
            "POISON", "HARM", "INSTANT_DAMAGE", "WITHER", "SLOW", "SLOWNESS", "WEAKNESS", "BLINDNESS", "CONFUSION",
            "NAUSEA", "HUNGER", "SLOW_DIGGING", "MINING_FATIGUE", "LEVITATION", "UNLUCK", "BAD_OMEN", "DARKNESS");

    private BlockMaterialSets() {
    }

    // The types named, and those whose name matches; a modifiable set.
    /**
     * Builds the groups now, at start-up, rather than at their first use in a listener, and logs
     * their sizes.
     */
    public static void load() {
        LandsLogger.debug("Block groups: " + PLANTS.size() + " plants, " + CONTAINERS.size() + " containers, "
                + (BREAK_ON_USE.size() + BREAK_ON_USE_VARIANTS.size() + BREAK_ON_USE_OTHERS.size()) + " used by breaking, "
                + animalTypes.size() + " animals, " + monsterTypes.size() + " monsters, " + FORBIDDEN_BIOMES.size() + " forbidden biomes.");
    }

    private static Set<Material> materials(@NotNull Predicate<String> matches, @NotNull String... names) {
        List<String> named = Arrays.asList(names);
        Set<Material> set = new HashSet<>();
        for (Material material : Material.values()) {
            if (named.contains(material.name()) || matches.test(material.name())) {
                set.add(material);
            }
        }

        return set;
    }

    private static Set<EntityType> entities(@NotNull String... names) {
        List<String> named = Arrays.asList(names);
        Set<EntityType> set = new HashSet<>();
        for (EntityType type : EntityType.values()) {
            if (named.contains(type.name())) {
                set.add(type);
            }
        }

        return Collections.unmodifiableSet(set);
    }

    private static Set<Biome> biomes(@NotNull Predicate<String> matches) {
        Set<Biome> set = new HashSet<>();
        for (Biome biome : Biome.values()) {
            if (matches.test(biome.name())) {
                set.add(biome);
            }
        }

        return Collections.unmodifiableSet(set);
    }

    private static Set<PotionEffectType> effects(@NotNull String... names) {
        Set<PotionEffectType> set = new HashSet<>();
        for (String name : names) {
            PotionEffectType type = PotionEffectType.getByName(name);
            if (type != null) {
                set.add(type);
            }
        }

        return Collections.unmodifiableSet(set);
    }
}
