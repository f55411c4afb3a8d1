package me.selsarel.lands.framework.utils;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.bukkit.entity.EntityType;

/**
 * Groups of entity types for the protection of interactions with entities. Types this server does
 * not know are left out.
 */
public final class EntityTypes {

    /** Entities whose interactions land protection does not handle. */
    public static final Set<EntityType> ignoredEntities = of("PLAYER", "EXPERIENCE_ORB", "DROPPED_ITEM", "ITEM", "ARROW", "SPECTRAL_ARROW", "FALLING_BLOCK");

    /** Entities players use: ride, open, milk, shear, feed or leash. */
    public static final Set<EntityType> interactableEntities = of(
            "HORSE", "DONKEY", "MULE", "LLAMA", "TRADER_LLAMA", "SKELETON_HORSE", "ZOMBIE_HORSE", "CAMEL", "PIG", "STRIDER",
            "MINECART", "MINECART_CHEST", "MINECART_HOPPER", "MINECART_FURNACE", "MINECART_TNT", "MINECART_COMMAND", "MINECART_MOB_SPAWNER",
            "CHEST_MINECART", "HOPPER_MINECART", "FURNACE_MINECART", "TNT_MINECART", "BOAT", "CHEST_BOAT",
            "COW", "MUSHROOM_COW", "MOOSHROOM", "SHEEP", "GOAT", "WOLF", "CAT", "OCELOT", "PARROT", "FOX", "RABBIT", "CHICKEN",
            "TURTLE", "PANDA", "BEE", "AXOLOTL", "ALLAY", "SNIFFER", "FROG", "TADPOLE", "ARMADILLO", "LEASH_HITCH");

    /** Entities that nothing can be done with by interacting: monsters and wild creatures. */
    public static final Set<EntityType> passiveEntities = of(
            "ZOMBIE", "HUSK", "DROWNED", "SKELETON", "STRAY", "WITHER_SKELETON", "CREEPER", "SPIDER", "CAVE_SPIDER", "ENDERMAN",
            "SLIME", "MAGMA_CUBE", "BLAZE", "GHAST", "PHANTOM", "WITCH", "SILVERFISH", "ENDERMITE", "GUARDIAN", "ELDER_GUARDIAN",
            "SHULKER", "PILLAGER", "VINDICATOR", "EVOKER", "VEX", "RAVAGER", "HOGLIN", "ZOGLIN", "PIGLIN", "PIGLIN_BRUTE",
            "ZOMBIFIED_PIGLIN", "WARDEN", "BAT", "SQUID", "GLOW_SQUID", "COD", "SALMON", "PUFFERFISH", "TROPICAL_FISH", "DOLPHIN",
            "POLAR_BEAR", "IRON_GOLEM", "SNOWMAN", "SNOW_GOLEM");

    private EntityTypes() {
    }

    private static Set<EntityType> of(String... names) {
        Set<EntityType> types = EnumSet.noneOf(EntityType.class);

        for (String name : names) {
            try {
                types.add(EntityType.valueOf(name));
            } catch (IllegalArgumentException ignored) {
                // Not on this server version.
            }
        }

        return Collections.unmodifiableSet(types);
    }
}
