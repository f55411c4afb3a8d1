/*
 * Keeps the registry of role, natural and player flags, each kind in its own name map, and maps a
 * player's use of a block to the role flag that governs it. register fills the maps only while
 * Lands is loaded but not yet enabled, and refuses names that are invalid or already taken.
 * Lookups normalize the key through ConfigUtil before reading a map. loadDefaultPlayerFlags fills
 * the shared default player flag set from config. reloadFlagConfig then reads that set, together
 * with the display, default and war lists from config, to set each flag's state and to rebuild the
 * four public link lists, so it should run after loadDefaultPlayerFlags.
 */
package me.selsarel.lands.flags.registry;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.framework.util.BlockMaterialSets;
import me.selsarel.lands.Lands;
import me.selsarel.lands.api.exceptions.FlagConflictException;
import me.selsarel.lands.api.flags.FlagRegistry;
import me.selsarel.lands.api.flags.enums.FlagModule;
import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.NaturalFlag;
import me.selsarel.lands.api.flags.type.PlayerFlag;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.flags.type.parent.Flag;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.settings.Config;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Powerable;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.material.PressureSensor;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlagRegistryImpl implements FlagRegistry {

    @Override
    public @Nullable RoleFlag getInteract(@NotNull Block block, @Nullable ItemStack item) {
        Preconditions.checkNotNull(block, "Block cannot be null");

        BlockData data = block.getBlockData();

        // The inventory check comes first, so a block whose state holds an inventory counts as a
        // container even if its data is also Openable or Powerable.
        if (block.getState() instanceof BlockInventoryHolder) {
            return Flags.INTERACT_CONTAINER;
        } else if (data instanceof Openable) {
            // Openable is tested before Powerable, so a block whose data is both takes the door or
            // trapdoor flag rather than the mechanism flag.
            return Tag.TRAPDOORS.isTagged(block.getType()) ? Flags.INTERACT_TRAPDOOR : Flags.INTERACT_DOOR;
        } else if (data instanceof Powerable || data instanceof PressureSensor) {
            // A lectern that reaches this branch gets no flag at all.
            return block.getType() == Material.LECTERN ? null : Flags.INTERACT_MECHANISM;
        }

        Material type = block.getType();

        // Only blocks that matched none of the data checks above reach this switch.
        switch (type) {
            case BEACON:
            case BEE_NEST:
            case ANVIL:
            case CHIPPED_ANVIL:
            case DAMAGED_ANVIL:
            case JUKEBOX:
            case BEEHIVE:
                return Flags.INTERACT_CONTAINER;
            case CAMPFIRE:
            case SOUL_CAMPFIRE:
                // With an empty hand a campfire maps to no flag, and with an item in hand it is
                // treated as a container.
                return item == null ? null : Flags.INTERACT_CONTAINER;
            case DRAGON_EGG:
            case RESPAWN_ANCHOR:
            case NOTE_BLOCK:
                return Flags.INTERACT_GENERAL;
            case FLOWER_POT:
                return item == null ? null : Flags.BLOCK_PLACE;
            case COMPOSTER:
                // An empty hand on a composter counts as breaking, and an item counts as placing.
                return item == null ? Flags.BLOCK_BREAK : Flags.BLOCK_PLACE;
            case TARGET:
            case REDSTONE_WIRE:
                return Flags.INTERACT_MECHANISM;
        }

        // This is the fallback for blocks the switch did not handle. Any of the three break-on-use
        // sets makes the use count as breaking.
        if (BlockMaterialSets.BREAK_ON_USE.contains(type) || BlockMaterialSets.BREAK_ON_USE_VARIANTS.contains(type) || BlockMaterialSets.BREAK_ON_USE_OTHERS.contains(type)) {
            return Flags.BLOCK_BREAK;
        } else if (Tag.BEDS.isTagged(type)) {
            return Flags.INTERACT_GENERAL;
        } else {
            // Null means no role flag is mapped for this block and hand.
            return null;
        }
    }

    /**
     * The pattern also accepts an empty string, so isValidName rejects length zero separately.
     */
    private final static Pattern NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9_]*$");

    /**
     * reloadFlagConfig clears and refills these four lists in place, so a reference held elsewhere
     * sees the new contents.
     */
    public final List<RoleFlag> role_links = new ArrayList<>();
    public final List<RoleFlag> role_links_fly = new ArrayList<>();
    public final List<RoleFlag> region_links = new ArrayList<>();
    public final List<RoleFlag> region_links_fly = new ArrayList<>();
    private final Map<String, RoleFlag> roleFlagsByName = new HashMap<>();
    private final Map<String, NaturalFlag> naturalFlagsByName = new HashMap<>();
    private final Map<String, PlayerFlag> playerFlagsByName = new HashMap<>();
    /**
     * loadDefaultPlayerFlags fills this set and reloadFlagConfig reads it to set player flag
     * defaults.
     */
    private final Set<PlayerFlag> defaultPlayerFlags = new HashSet<>();
    /**
     * Flags added here are not in any name map, so get, register and the display setup never see
     * them.
     */
    private final Collection<Flag<?>> otherFlags = new ArrayList<>();

    @Override
    public @Nullable Flag<?> get(@NotNull String key) {
        // Role flags are searched first, then natural flags. Player flags are never searched,
        // which is why register checks them separately.
        key = ConfigUtil.normalize(key);

        Flag<?> flag = this.roleFlagsByName.get(key);

        if (flag == null) {
            return this.naturalFlagsByName.get(key);
        } else {
            return flag;
        }
    }

    @NotNull
    public Set<PlayerFlag> getDefaultPlayerFlags() {
        // Returns the live set, so changes made by the caller affect the registry.
        return this.defaultPlayerFlags;
    }

    @Override
    public @Nullable NaturalFlag getNatural(@NotNull String key) {
        return this.naturalFlagsByName.get(ConfigUtil.normalize(key));
    }

    @Override
    public @NotNull Collection<NaturalFlag> getNaturalFlags() {
        // Returns a live view of the map values, not a copy.
        return this.naturalFlagsByName.values();
    }

    public Collection<Flag<?>> getOtherFlags() {
        return this.otherFlags;
    }

    @Override
    public @Nullable PlayerFlag getPlayer(@NotNull String key) {
        return this.playerFlagsByName.get(ConfigUtil.normalize(key));
    }

    @Override
    public @NotNull Collection<PlayerFlag> getPlayerFlags() {
        return this.playerFlagsByName.values();
    }

    @NotNull
    public Map<Plugin, List<Flag<?>>> getFlagsByPlugin(boolean showDefaultLands) {
        Map<Plugin, List<Flag<?>>> flagsByPlugin = new HashMap<>();
        Lands lands = Lands.getPlugin();

        // When showDefaultLands is false, flags owned by Lands itself are dropped. Only role and
        // natural flags are grouped here; player flags are left out.
        this.getRoleFlags().stream().filter(flag -> showDefaultLands || !flag.getPlugin().equals(lands)).forEach(flag -> flagsByPlugin.computeIfAbsent(flag.getPlugin(), plugin -> new ArrayList<>()).add(flag));
        this.getNaturalFlags().stream().filter(flag -> showDefaultLands || !flag.getPlugin().equals(lands)).forEach(flag -> flagsByPlugin.computeIfAbsent(flag.getPlugin(), plugin -> new ArrayList<>()).add(flag));

        return flagsByPlugin;
    }

    @Override
    public @Nullable RoleFlag getRole(@NotNull String key) {
        return this.roleFlagsByName.get(ConfigUtil.normalize(key));
    }

    @Override
    public @NotNull Collection<RoleFlag> getRoleFlags() {
        return this.roleFlagsByName.values();
    }

    @Override
    public @NotNull List<RoleFlag> getRoleFlags(@NotNull RoleFlagCategory category) {
        // Defaults to the LAND module.
        return this.getRoleFlags(category, FlagModule.LAND);
    }

    @Override
    public @NotNull List<RoleFlag> getRoleFlags(@NotNull RoleFlagCategory category, @NotNull FlagModule module) {
        // Scans every role flag and builds a new list on each call.
        return this.roleFlagsByName.values().stream().filter(flag -> flag.getCategory() == category && flag.getModule() == module).collect(Collectors.toList());
    }

    @Override
    public boolean isValidName(@NotNull String name) {
        // The pattern is tested on the normalized name, but the length is taken from the raw name.
        // For example, "my_flag" (7 chars) passes, a 21-char name fails, and "" fails on the
        // length check.
        return name != null && NAME_PATTERN.matcher(ConfigUtil.normalize(name)).matches() && name.length() <= 20 && name.length() > 0;
    }

    public void addOtherFlag(Flag<?> flag) {
        this.otherFlags.add(flag);
    }

    @Override
    public @NotNull Flag<?> register(@NotNull Flag<?> flag) {
        Preconditions.checkNotNull(flag, "Flag is null");

        // This order is a precondition: Lands must exist and must not yet be enabled, otherwise
        // registration throws.
        Plugin plugin = Lands.getPlugin();

        if (plugin == null) {
            throw new IllegalStateException("Lands hasn't loaded yet.");
        } else if (plugin.isEnabled()) {
            throw new IllegalStateException("Flags need to be registered in onLoad of your plugin before Lands is fully enabled.");
        } else if (!this.isValidName(flag.getName())) {
            throw new IllegalArgumentException("The provided flag name is invalid: " + flag.getName() + " It contains invalid charaters or it is longer than 20 chars.");
        } else {
            // A player flag name is checked only when the new flag is itself a player flag. A role
            // or natural flag can therefore share a name with an existing player flag.
            Flag<?> exists = get(flag.getName());
            if (exists == null && flag instanceof PlayerFlag) {
                exists = getPlayer(flag.getName());
            }
            if (exists != null) {
                throw new FlagConflictException(exists, "A flag with the name '" + flag.getName() + "' does already exist.");
            }

            // The flag is stored under getName() as given, while lookups normalize the key first.
            // A flag that is none of the three types passes the checks but is stored in no map.
            if (flag instanceof RoleFlag) {
                roleFlagsByName.put(flag.getName(), (RoleFlag) flag);
            } else if (flag instanceof NaturalFlag) {
                naturalFlagsByName.put(flag.getName(), (NaturalFlag) flag);
            } else if (flag instanceof PlayerFlag) {
                playerFlagsByName.put(flag.getName(), (PlayerFlag) flag);
            }

            return flag;
        }
    }

    public final void reloadFlagConfig() {
        // The display flags from the roles config are split by category: MANAGEMENT flags go to
        // role_links and ACTION flags go to region_links.
        List<RoleFlag> flags = Lands.getPlugin().getRolesConfig().getDisplayFlags();

        this.role_links.clear();
        this.role_links.addAll(flags.stream().filter(flag -> flag.getCategory() == RoleFlagCategory.MANAGEMENT).collect(Collectors.toList()));
        this.role_links_fly.clear();
        // Each fly list is the subset of its source list whose flags apply in subareas, so it must
        // be rebuilt after that source list.
        this.role_links_fly.addAll(this.role_links.stream().filter(Flag::isApplyInSubareas).collect(Collectors.toList()));
        this.region_links.clear();
        this.region_links.addAll(flags.stream().filter(flag -> flag.getCategory() == RoleFlagCategory.ACTION).collect(Collectors.toList()));
        this.region_links_fly.clear();
        this.region_links_fly.addAll(this.region_links.stream().filter(Flag::isApplyInSubareas).collect(Collectors.toList()));

        // setup player flags
        LandsConfig config = LandsConfig.getInstance();

        List<String> display = ConfigUtil.toStringList(config.getValue("player.flags.display_2"));
        // With "all" every player flag is shown; otherwise unknown names are removed with a
        // warning.
        boolean displayAll = display.contains("all");

        if (!displayAll) {
            display.removeIf((flag) -> {
                if (this.getPlayer(flag) == null) {
                    LandsLogger.warning("Invalid player flag (option: 'player.flags.display_2_list' in config.yml): " + flag);
                    return true;
                } else {
                    return false;
                }
            });
        }

        Lands lands = Lands.getPlugin();

        for (PlayerFlag flag : this.getPlayerFlags()) {
            String name = flag.getName();

            flag.setDisplay(displayAll || display.contains(name));

            // Always keep default state from 3rd party flags in their own hands.
            if (!flag.getDefaultState() || flag.getPlugin().equals(lands)) {
                // This runs only when the default is false or Lands owns the flag. A third-party
                // flag whose default is true keeps it; any other flag gets true only if it is in
                // defaultPlayerFlags.
                flag.setDefaultState(this.defaultPlayerFlags.contains(flag));
            }
        }

        // Now setup default flags for the areas.
        List<String> areaDisplay = ConfigUtil.toStringList(config.getValue("chunk.land-flags.display"));
        List<String> areaDefault = ConfigUtil.toStringList(config.getValue("chunk.land-flags.default"));
        List<String> areaWars = ConfigUtil.toStringList(Config.getInstance().getValue("land-flags"));
        boolean areaDisplayAll = areaDisplay.contains("all");

        if (areaDisplayAll) {
            // "all" is removed so the check below does not warn about it as an invalid name.
            areaDisplay.remove("all");
        }

        // Unknown names could never match a flag name anyway, so removing them only serves to log
        // each one.
        areaDisplay.removeIf(flag -> {
            if (this.getNatural(flag) == null) {
                LandsLogger.logSeparator();
                LandsLogger.warning("Invalid land flag (option: 'area.land-flags.display_list' in config.yml): " + flag);
                return true;
            } else {
                return false;
            }
        });

        areaDefault.removeIf(flag -> {
            if (this.getNatural(flag) == null) {
                LandsLogger.logSeparator();
                LandsLogger.warning("Invalid land flag (option: 'default_list' in config.yml): " + flag);
                return true;
            } else {
                return false;
            }
        });

        areaWars.removeIf(flag -> {
            if (this.getNatural(flag) == null) {
                LandsLogger.logSeparator();
                LandsLogger.warning("Invalid land flag (option: 'land-flags' in wars.yml): " + flag);
                return true;
            } else {
                return false;
            }
        });

        for (NaturalFlag flag : this.getNaturalFlags()) {
            String flagName = flag.getName();

            flag.setDisplay(areaDisplayAll || areaDisplay.contains(flagName));

            // Always keep default state from 3rd party flags in their own hands.
            if (!flag.getDefaultState() || flag.getPlugin().equals(lands)) {
                flag.setDefaultState(areaDefault.contains(flagName));
            }

            // War activity is set for every natural flag, including third-party ones, from the war
            // list.
            flag.setActiveInWar(areaWars.contains(flagName));
        }
    }

    public final void loadDefaultPlayerFlags() {
        try {
            // Clearing first keeps a reload from carrying over defaults that were removed from the
            // config.
            this.defaultPlayerFlags.clear();
            ConfigUtil.toStringList(LandsConfig.getInstance().getValue("player.flags.default_2")).forEach((name) -> {
                PlayerFlag flag = getPlayer(name);

                if (flag == null) {
                    LandsLogger.warning("Invalid player flag (option: 'player.flags.default_2_list' in config.yml): " + name);
                } else {
                    // RECEIVE_INVITES becomes a default only while land invites are enabled in
                    // config.
                    if (flag != Flags.RECEIVE_INVITES || LandsConfig.getInstance().getBoolean("land.invite.enabled")) {
                        defaultPlayerFlags.add(flag);
                        // This only sets defaults to true; flags that are not listed keep their
                        // old default until reloadFlagConfig resets them.
                        flag.setDefaultState(true); // Update default state for flag.
                    }
                }
            });
        } catch (Throwable e) {
            // Any failure is logged, and the set may be left only partly filled.
            LandsLogger.error("Failed to set flag collections", e);
        }
    }

}
