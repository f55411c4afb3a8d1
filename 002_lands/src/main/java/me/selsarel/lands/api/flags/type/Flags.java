package me.selsarel.lands.api.flags.type;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import me.selsarel.lands.api.flags.type.parent.Flag;
import me.selsarel.lands.api.handler.APIHandler;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The built-in flags. The fields are set when the plug-in registers its flags on start.
 */
public final class Flags {

    public static RoleFlag BLOCK_BREAK;
    public static RoleFlag BLOCK_PLACE;
    public static RoleFlag ATTACK_PLAYER;
    public static RoleFlag ATTACK_ANIMAL;
    public static RoleFlag ATTACK_MONSTER;
    public static RoleFlag BLOCK_IGNITE;
    public static RoleFlag INTERACT_GENERAL;
    public static RoleFlag INTERACT_MECHANISM;
    public static RoleFlag INTERACT_CONTAINER;
    public static RoleFlag INTERACT_DOOR;
    public static RoleFlag INTERACT_TRAPDOOR;
    public static RoleFlag INTERACT_VILLAGER;
    public static RoleFlag FLY;
    public static RoleFlag SPAWN_TELEPORT;
    public static RoleFlag LAND_ENTER;
    public static RoleFlag VEHICLE_USE;
    public static RoleFlag ITEM_PICKUP;
    public static RoleFlag ENDER_PEARL;
    public static RoleFlag TRAMPLE_FARMLAND;
    public static RoleFlag HARVEST;
    public static RoleFlag SHEAR;
    public static RoleFlag PLANT;
    public static RoleFlag ELYTRA;
    public static RoleFlag NO_DAMAGE;
    public static RoleFlag PLAYER_TRUST;
    public static RoleFlag PLAYER_UNTRUST;
    public static RoleFlag PLAYER_SETROLE;
    public static RoleFlag LAND_CLAIM;
    public static RoleFlag LAND_CLAIM_BORDER;
    public static RoleFlag SPAWN_SET;
    public static RoleFlag SETTING_EDIT_LAND;
    public static RoleFlag SETTING_EDIT_ROLE;
    public static RoleFlag SETTING_EDIT_TAXES;
    public static RoleFlag SETTING_EDIT_VARIOUS;
    public static RoleFlag BALANCE_WITHDRAW;
    public static RoleFlag AREA_ASSIGN;
    public static RoleFlag PLAYER_BAN;
    public static RoleFlag WAR_MANAGE;
    public static NaturalFlag ENTITY_GRIEFING;
    public static NaturalFlag TNT_GRIEFING;
    public static NaturalFlag PISTON_GRIEFING;
    public static NaturalFlag MONSTER_SPAWN;
    public static NaturalFlag PHANTOM_SPAWN;
    public static NaturalFlag ANIMAL_SPAWN;
    public static NaturalFlag WATERFLOW_ALLOW;
    public static NaturalFlag TITLE_HIDE;
    public static NaturalFlag REQUEST_ACCEPT;
    public static NaturalFlag FIRE_SPREAD;
    public static NaturalFlag LEAF_DECAY;
    public static NaturalFlag PLANT_GROWTH;
    public static NaturalFlag SNOW_MELT;
    public static NaturalFlag WITHER_ATTACK_ANIMAL;
    public static NaturalFlag BLOCK_SPREADING;
    public static RoleFlag NATION_EDIT;
    public static PlayerFlag ENTER_MESSAGES;
    public static PlayerFlag RECEIVE_INVITES;
    public static PlayerFlag SHOW_INBOX;

    private Flags() {
    }

    /**
     * The registered flag of this name, built-in or of another plug-in; null if there is none.
     */
    public static @Nullable Flag<?> get(@NotNull String name) {
        return APIHandler.getInstance().getFlagRegistry().get(name);
    }

    /**
     * Points each of the fields above at the flag that is registered under its name now, so that
     * code which reads the fields gets the same flag objects as the registry. Fields that are not
     * set yet, or whose flag is not registered, are left as they are.
     */
    public static void initializeLegacySupport() throws IllegalAccessException {
        for (Field field : Flags.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || !Flag.class.isAssignableFrom(field.getType())) {
                continue;
            }
            Flag<?> current = (Flag<?>) field.get(null);
            if (current == null) {
                continue;
            }
            Flag<?> registered = get(current.getName());
            if (registered != null && field.getType().isInstance(registered)) {
                field.set(null, registered);
            }
        }
    }

    /**
     * The flag a player needs to use the block with an empty hand, or null if that needs none.
     */
    public static @Nullable RoleFlag getInteract(@NotNull Block block) {
        return getInteract(block, null);
    }

    /**
     * The flag a player needs to use the block with the item in hand, or null if that needs none.
     */
    public static @Nullable RoleFlag getInteract(@NotNull Block block, @Nullable ItemStack item) {
        return APIHandler.getInstance().getFlagRegistry().getInteract(block, item);
    }
}
