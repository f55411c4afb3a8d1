/*
 * Creates the plugin's own flags and publishes each one through a static field of Flags.
 * registerFlags fetches the running Lands instance and its FlagRegistry. For each flag it then
 * builds a role, natural, nation or player-setting flag object, passes it to register, and stores
 * the returned value in Flags, cast to the field's type. Statements run in source order, grouped
 * as action and management role flags, then natural flags, then player settings, so flags reach
 * the registry in the order written here. The plugin instance and its registry must be available
 * when the method is called.
 */
package me.selsarel.lands.flag.impl;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.FlagRegistry;
import me.selsarel.lands.api.flags.enums.FlagTarget;
import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.NaturalFlag;
import me.selsarel.lands.api.flags.type.PlayerFlag;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.flags.type.parent.Flag;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.implementation.api.flags.types.CustomRoleFlag;
import me.selsarel.lands.implementation.api.flags.types.NaturalFlagImpl;
import me.selsarel.lands.internal.flag.impl.types.NationFlag;
import me.selsarel.lands.flag.player.PlayerSettingFlag;

public final class FlagRegistrar {

    /**
     * Private so that the class is used only through registerFlags.
     */
    private FlagRegistrar() {
    }

    /**
     * Each statement constructs one flag, registers it and assigns the value register returns to
     * its Flags field. A field is set only after its own register call returns, so an exception in
     * one call leaves every later field in this method unassigned.
     */
    public static void registerFlags() {
        // Read from the static plugin accessor, so the plugin instance must already be set when
        // this runs; the same instance is passed into every flag constructor below.
        final Lands plugin = Lands.getPlugin();
        final FlagRegistry flagRegistry = plugin.getFlagRegistry();

        // ACTION
        Flags.BLOCK_BREAK = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, RoleFlagCategory.ACTION, "block_break"));
        // The three-argument form gives only plugin, category and name; variants further down add
        // two booleans and, for some, an explicit FlagTarget and a role predicate.
        Flags.BLOCK_PLACE = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, RoleFlagCategory.ACTION, "block_place"));
        Flags.ATTACK_PLAYER = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, RoleFlagCategory.ACTION, "attack_player"));
        Flags.ATTACK_ANIMAL = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, RoleFlagCategory.ACTION, "attack_animal"));
        Flags.ATTACK_MONSTER = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, RoleFlagCategory.ACTION, "attack_monster"));
        // Unlike its neighbours, the argument is not cast to RoleFlag before register, but the
        // result is still cast, so the stored type is the same.
        Flags.BLOCK_IGNITE = (RoleFlag) flagRegistry.register(new CustomRoleFlag
                (plugin, RoleFlagCategory.ACTION, "block_ignite"));
        Flags.INTERACT_GENERAL = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, RoleFlagCategory.ACTION, "interact_general"));
        Flags.INTERACT_MECHANISM = (RoleFlag) flagRegistry.register(new CustomRoleFlag
                (plugin, RoleFlagCategory.ACTION, "interact_mechanism"));
        Flags.INTERACT_CONTAINER = (RoleFlag) flagRegistry.register(new CustomRoleFlag
                (plugin, RoleFlagCategory.ACTION, "interact_container"));
        Flags.INTERACT_DOOR = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, RoleFlagCategory.ACTION, "interact_door"));
        Flags.INTERACT_TRAPDOOR = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, RoleFlagCategory.ACTION, "interact_trapdoor"));
        Flags.INTERACT_VILLAGER = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, RoleFlagCategory.ACTION, "interact_villager"));
        Flags.FLY = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, RoleFlagCategory.ACTION, "fly"));
        // Passes the booleans true then false, the same pair the predicate-based ACTION flags
        // below use, while the other ACTION flags above leave them to the shorter constructor.
        Flags.SPAWN_TELEPORT = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, RoleFlagCategory.ACTION, "spawn_teleport", true, false));
        Flags.LAND_ENTER = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, RoleFlagCategory.ACTION, "land_enter"));
        Flags.VEHICLE_USE = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, RoleFlagCategory.ACTION, "vehicle_use"));
        Flags.ITEM_PICKUP = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, RoleFlagCategory.ACTION, "item_pickup"));
        Flags.ENDER_PEARL = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, RoleFlagCategory.ACTION, "ender_pearl"));
        // From here the constructor also takes a FlagTarget, PLAYER for these, and a lambda that
        // maps a role, possibly null, to a boolean.
        Flags.TRAMPLE_FARMLAND = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, FlagTarget.PLAYER, RoleFlagCategory.ACTION, "trample_farmland", true, false, (role) -> {
                    // True for a null role or for any role type other than VISITOR; for example, a
                    // VISITOR role gives false and any non-VISITOR role gives true. HARVEST, SHEAR
                    // and PLANT repeat this exact test.
                    return (role == null) || (role.getType() != RoleType.VISITOR);
                }));
        Flags.HARVEST = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, FlagTarget.PLAYER, RoleFlagCategory.ACTION, "harvest", true, false, (role) -> {
                    return (role == null) || (role.getType() != RoleType.VISITOR);
                }));
        Flags.SHEAR = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, FlagTarget.PLAYER, RoleFlagCategory.ACTION, "shear", true, false, (role) -> {
                    return (role == null) || (role.getType() != RoleType.VISITOR);
                }));
        Flags.PLANT = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, FlagTarget.PLAYER , RoleFlagCategory.ACTION, "plant", true, false, (role) -> {
                    return (role == null) || (role.getType() != RoleType.VISITOR);
                }));
        Flags.ELYTRA = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, FlagTarget.PLAYER, RoleFlagCategory.ACTION, "elytra", true, false, (role) -> {
                    // Returns true for every role, visitors included, in contrast to the VISITOR
                    // check used by the four flags above.
                    return true;
                }));
        // Target is ADMIN rather than PLAYER. setDisplayName and setDescription run on the new
        // flag before registration, and their results are cast back to RoleFlag and then Flag so
        // the whole chain can be passed to register.
        Flags.NO_DAMAGE = (RoleFlag) flagRegistry.register((Flag) ((RoleFlag) new CustomRoleFlag
                (plugin, FlagTarget.ADMIN, RoleFlagCategory.ACTION, "no_damage", true, false, (role) -> {
                    // Returns false for every role, the opposite of the ELYTRA predicate.
                    return false;
                }).setDisplayName("No Damage")).setDescription("Should players of this role be immune to any damage other than pvp or monsters?" +
                " Damage through players or monsters can be toggled through additional flags."));

        /**
         * MANAGEMENT
         */
        Flags.PLAYER_TRUST = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, RoleFlagCategory.MANAGEMENT, "player_trust", true, true));
        // Every MANAGEMENT flag passes true as its second boolean. The first is true for trust,
        // untrust, setrole, the setting_edit flags and player_ban, and false for claiming, border
        // claiming, spawn setting, withdrawing, area assigning and war management.
        Flags.PLAYER_UNTRUST = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, RoleFlagCategory.MANAGEMENT, "player_untrust", true, true));
        Flags.PLAYER_SETROLE = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, RoleFlagCategory.MANAGEMENT, "player_setrole", true, true));
        Flags.LAND_CLAIM = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, RoleFlagCategory.MANAGEMENT, "land_claim", false, true));
        Flags.LAND_CLAIM_BORDER = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, RoleFlagCategory.MANAGEMENT, "land_claim_border", false, true));
        Flags.SPAWN_SET = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, RoleFlagCategory.MANAGEMENT, "spawn_set", false, true));
        Flags.SETTING_EDIT_LAND = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, RoleFlagCategory.MANAGEMENT, "setting_edit_land", true, true));
        Flags.SETTING_EDIT_ROLE = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, RoleFlagCategory.MANAGEMENT, "setting_edit_role", true, true));
        Flags.SETTING_EDIT_TAXES = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, RoleFlagCategory.MANAGEMENT, "setting_edit_taxes", true, true));
        Flags.SETTING_EDIT_VARIOUS = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, RoleFlagCategory.MANAGEMENT, "setting_edit_various", true, true));
        Flags.BALANCE_WITHDRAW = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, RoleFlagCategory.MANAGEMENT, "balance_withdraw", false, true));
        Flags.AREA_ASSIGN = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, RoleFlagCategory.MANAGEMENT, "area_assign", false, true));
        Flags.PLAYER_BAN = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, RoleFlagCategory.MANAGEMENT, "player_ban", true, true));
        Flags.WAR_MANAGE = (RoleFlag) flagRegistry.register((RoleFlag) new CustomRoleFlag
                (plugin, RoleFlagCategory.MANAGEMENT, "war_manage", false, true));

        /**
         * OTHER
         */
        Flags.ENTITY_GRIEFING = (NaturalFlag) flagRegistry.register(new NaturalFlagImpl(plugin, "entity_griefing"));
        // Natural flags built from plugin and name only fall back on the constructor's own target
        // and booleans; TITLE_HIDE and REQUEST_ACCEPT below give FlagTarget.SYSTEM and their
        // booleans explicitly.
        Flags.TNT_GRIEFING = (NaturalFlag) flagRegistry.register(new NaturalFlagImpl(plugin, "tnt_griefing"));
        Flags.PISTON_GRIEFING = (NaturalFlag) flagRegistry.register(new NaturalFlagImpl(plugin, "piston_griefing"));
        Flags.MONSTER_SPAWN = (NaturalFlag) flagRegistry.register(new NaturalFlagImpl(plugin, "monster_spawn"));
        Flags.PHANTOM_SPAWN = (NaturalFlag) flagRegistry.register(new NaturalFlagImpl(plugin, "phantom_spawn"));
        Flags.ANIMAL_SPAWN = (NaturalFlag) flagRegistry.register(new NaturalFlagImpl(plugin, "animal_spawn"));
        Flags.WATERFLOW_ALLOW = (NaturalFlag) flagRegistry.register(new NaturalFlagImpl(plugin, "waterflow_allow"));
        // Booleans false then true; it differs from REQUEST_ACCEPT on the next line only in the
        // second one.
        Flags.TITLE_HIDE = (NaturalFlag) flagRegistry.register(new NaturalFlagImpl(plugin, FlagTarget.SYSTEM, "title_hide", false, true));
        Flags.REQUEST_ACCEPT = (NaturalFlag) flagRegistry.register(new NaturalFlagImpl(plugin, FlagTarget.SYSTEM, "request_accept", false, false));
        Flags.FIRE_SPREAD = (NaturalFlag) flagRegistry.register(new NaturalFlagImpl(plugin, "fire_spread"));
        Flags.LEAF_DECAY = (NaturalFlag) flagRegistry.register(new NaturalFlagImpl(plugin, "leaf_decay"));
        Flags.PLANT_GROWTH = (NaturalFlag) flagRegistry.register(new NaturalFlagImpl(plugin, "plant_growth"));
        Flags.SNOW_MELT = (NaturalFlag) flagRegistry.register(new NaturalFlagImpl(plugin, "snow_melt"));
        Flags.WITHER_ATTACK_ANIMAL = (NaturalFlag) flagRegistry.register(new NaturalFlagImpl(plugin, "wither_attack_animal"));
        Flags.BLOCK_SPREADING = (NaturalFlag) flagRegistry.register(new NaturalFlagImpl(plugin, "block_spreading"));
        // NationFlag takes only plugin and name and is stored as a RoleFlag, unlike the natural
        // flags around it.
        Flags.NATION_EDIT = (RoleFlag) flagRegistry.register((RoleFlag) new NationFlag(plugin, "nation_edit"));

        /**
         * PLAYER SETTINGS
         */
        Flags.ENTER_MESSAGES = (PlayerFlag) flagRegistry.register(new PlayerSettingFlag(plugin, "enter_messages"));
        // Player settings use PlayerSettingFlag with plugin and name and are stored as PlayerFlag,
        // the same way as ENTER_MESSAGES above.
        Flags.RECEIVE_INVITES = (PlayerFlag) flagRegistry.register(new PlayerSettingFlag(plugin, "receive_invites"));
        // Last registration; once this line completes, every Flags field assigned in this method
        // has been set.
        Flags.SHOW_INBOX = (PlayerFlag) flagRegistry.register(new PlayerSettingFlag(plugin, "show_inbox"));
    }
}
