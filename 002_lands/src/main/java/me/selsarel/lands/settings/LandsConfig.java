/*
 * Holds the plugin's main configuration as one shared instance made by initialize, and most
 * feature switches are read on demand through the inherited getters. loadOptions parses the file
 * and corrects bad values: it fills static tables of claim worlds, wild worlds and particle
 * visualizations, caches parsed lists such as command blacklists and excluded UUIDs, and writes
 * fixed values back for options that are out of range or malformed. Several results go into public
 * static fields here and in other classes, so callers read them without the instance. The static
 * world lookups normalize names with the same ConfigUtil.normalize call that loading uses, so
 * lookups hit the stored keys.
 */
package me.selsarel.lands.settings;

import com.google.common.collect.ImmutableMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.config.ConfigType;
import me.selsarel.lands.common.config.ConfigFile;
import me.selsarel.lands.core.config.expiration.Expiration;
import me.selsarel.lands.core.platform.ServerType;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.common.util.NameRules;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.Lands;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.map.CombatTagImpl;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.impl.blockcoord.ViewDistanceConstants;
import me.selsarel.lands.visualization.ChunkBorderVisualization;
import me.selsarel.lands.visualization.ParticleSettings;
import me.selsarel.lands.integration.vault.bank.BankEconomyDefault;
import me.selsarel.lands.api.configuration.MainConfig;
import me.selsarel.lands.api.inbox.InboxCategory;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("FieldMayBeFinal")
public class LandsConfig extends ConfigFile implements MainConfig {

    /**
     * Claim worlds keyed by normalized world name, each with the Y range parsed from its config
     * entry; filled by loadOptions only while the map is empty.
     */
    public static final HashMap<String, WorldHeight> claimWorlds = new HashMap<>();

    /**
     * Particle settings per key under visualization.type, rebuilt entry by entry on each
     * loadOptions pass.
     */
    private static final Map<String, ParticleSettings> visualizations = new HashMap<>();

    /**
     * Owner and member expiration rules start empty and are replaced from land.expiration.owner
     * and land.expiration.member during loadOptions.
     */
    public static Expiration ownerExpiration = new Expiration(Collections.emptyList());
    public static Expiration memberExpiration = new Expiration(Collections.emptyList());
    public static NamespacedKey landsKey = new NamespacedKey(Lands.getPlugin(), "Lands");
    public static boolean enabledFlag = false;
    public static int randomTeleportMinDistance;
    public static boolean chatForward;
    public static ChunkBorderVisualization.Style outlineMode = ChunkBorderVisualization.Style.LINE;
    /**
     * Normalized wild world names, plus "*" when every world counts; replaced with a new set on
     * each loadOptions pass.
     */
    private static HashSet<String> wildWorlds;
    private static LandsConfig instance;

    public final boolean isDatabaseStorage() {
        // Database storage is reported as off on a MULTIPAPER server even when land.storage is
        // true.
        return this.getBoolean("land.storage") && LandsLogger.getPlatform().getServerType() != ServerType.MULTIPAPER;
    }

    public final boolean isMainBlockEnabled() {
        return this.getBoolean("land.creation.mainblock.enabled");
    }

    private LandsConfig(Lands lands) {
        super(lands, lands.getDataFolder().getAbsolutePath(), "config", "[Lands]");
        // The file is loaded during construction, so the instance is ready once initialize returns
        // it.
        load();
    }

    @Override
    public void addDefaults(ImmutableMap.@NotNull Builder<String, Object> builder) {
        // Each listed key defaults to false when it is missing from the file.
        builder.put("upkeep", false).put("taxes", false).put("relations", false).put("enabled_16", false).put("enabled_13", false)
                .put("enabled_6", false).put("enabled_22", false).put("rent", false).put("sell", false);
    }

    public final boolean isSubAreasEnabled() {
        return this.getBoolean("sub-area.enabled");
    }

    public boolean shouldRemindIntroduction(LandPlayerBase player, String optionName) {
        // Checked first so that no player data is fetched when this reminder option is off.
        if (!getBoolean("introduction.reminder." + optionName)) {
            return false; //don't even bother sending the reminder if it is not enabled
        }
        // The reminder is due only while the player's recorded playtime, in seconds, is below the
        // time read from introduction.max-playtime.
        return ((LandsLogger.getCore().getNameCache().getOfflineData(player.getUID()).getPlaytime(TimeUnit.SECONDS)) < (getTime("introduction.max-playtime")));
    }

    public static LandsConfig initialize(Lands lands) {
        // Only the first call builds the instance; later calls return it and ignore their
        // argument.
        if (LandsConfig.instance == null) {
            LandsConfig.instance = new LandsConfig(lands);
        }

        return LandsConfig.instance;
    }

    public boolean isUpkeepEnabled(boolean money) {
        // With money false the economy is ignored; with money true, upkeep also counts as off when
        // the economy is a BankEconomyDefault.
        return getBoolean("features.upkeep") && (!money || !(Lands.getPlugin().getEconomy() instanceof BankEconomyDefault));
    }

    public Set<String> getClaimWorldNames() {
        return claimWorlds.keySet();
    }

    public static LandsConfig getInstance() {
        return instance;
    }

    public final boolean isRedisEnabled() {
        return getBoolean("database.redis.enabled");
    }

    public boolean isBankFallbackPersonal() {
        return getBoolean("land.bank.fallback-personal");
    }

    public final int getChunkDistance(boolean isCamp) {
        // True reads land.chunk-distance.land and false reads land.chunk-distance.nation.
        return getInt("land.chunk-distance." + (isCamp ? "land" : "nation"));
    }

    public final int getChunkDistanceFor(ClaimedLand land) {
        // A land with no nation uses the land distance; one in a nation uses the nation distance.
        return this.getChunkDistance(land.getNation() == null);
    }

    public final boolean isClaimRefundEnabled() {
        return getBoolean("land.claimblock.refund");
    }

    public final boolean isMonsterSpawnersFlagged() {
        return getBoolean("chunk.land-flags.monster_spawn.spawners");
    }

    @Nullable
    public static WorldHeight getClaimWorld(String worldName) {
        // The name is normalized the same way as the keys stored by loadOptions; returns null when
        // the world is not a claim world.
        return claimWorlds.get(ConfigUtil.normalize(worldName));
    }

    public boolean isColorEnabled() {
        return getBoolean("land.creation.color");
    }

    public boolean isFormatEnabled() {
        return getBoolean("land.creation.format");
    }

    public boolean isSpacesEnabled() {
        return getBoolean("land.creation.spaces");
    }

    /**
     * A leading "#" means six hex digits, e.g. "#FF8000" gives red 255, green 128, blue 0;
     * otherwise the whole string is one decimal RGB number, e.g. "16711680" is pure red. A short
     * or malformed string throws, and loadOptions catches this and uses LIME.
     */
    public static Color parseColor(String color) {
        // Check if the color is a hex value
        if (color.startsWith("#")) {
            // Extract RGB components from the hex value
            int red = Integer.valueOf(color.substring(1, 3), 16);
            int green = Integer.valueOf(color.substring(3, 5), 16);
            int blue = Integer.valueOf(color.substring(5, 7), 16);

            // Create and return the corresponding Minecraft color using their Color class
            return Color.fromRGB(red, green, blue);
        } else {
            // If the color is not a hex value, try to parse it as an integer
            return Color.fromRGB(Integer.parseInt(color));
        }
    }

    public static boolean isClaimWorld(World world) {
        return isClaimWorldName(world.getName());
    }

    public static boolean isClaimWorldName(String worldName) {
        return claimWorlds.containsKey(ConfigUtil.normalize(worldName));
    }

    public static boolean isWildWorld(String name) {
        // A "*" entry makes every world a wild world, whatever its name.
        return wildWorlds.contains(ConfigUtil.normalize(name)) || wildWorlds.contains("*");
    }

    public static Collection<String> getWildWorlds() {
        return wildWorlds;
    }

    public static ParticleSettings getVisualization(String key) {
        return visualizations.get(key);
    }

    public boolean isTaxesEnabled() {
        // Taxes count as off whenever the economy is a BankEconomyDefault, even with
        // features.taxes set.
        return getBoolean("features.taxes") && !(Lands.getPlugin().getEconomy() instanceof BankEconomyDefault);
    }

    /**
     * Load config options.
     */
    @Override
    protected void loadOptions(boolean loadData) {
        // Mode is set on every load, so getMode's lazy fallback is only used before the first
        // load.
        this.mode = this.getBoolean("basic-mode") ? ConfigType.BASIC : ConfigType.NORMAL;

        FileConfiguration configuration = getConfiguration();

        // Claim worlds are parsed only while the map is empty, so a later reload keeps the entries
        // from the first load.
        if (claimWorlds.isEmpty()) {
            load("general.claim-worlds", () -> {
                List<String> claimWorlds = getStringList("general.claim-worlds");

                for (String claimWorld : claimWorlds) {
                    // Entries take the form name, name:minY or name:minY:maxY;
                    // "world_nether:0:255" gives Y 0 to 255, and a missing or non-numeric part
                    // keeps the default -64 or 319 after a warning.
                    String[] parts = claimWorld.split(":");
                    String worldName = ConfigUtil.normalize(parts[0]);
                    int minY = -64;
                    int maxY = 319;

                    if (parts.length > 1) {
                        try {
                            minY = Integer.parseInt(parts[1]);
                        } catch (NumberFormatException e) {
                            this.log(Level.WARNING, "Invalid y-min value at world entry. Value must be a number: " + parts[1] + " Entry: " + claimWorld);
                        }

                        if (parts.length > 2) {
                            try {
                                maxY = Integer.parseInt(parts[2]);
                            } catch (NumberFormatException e) {
                                this.log(Level.WARNING, "Invalid y-max value at world entry. Value must be a number: " + parts[2] + " Entry: " + claimWorld);
                            }
                        }
                    }

                    this.claimWorlds.put(worldName, new WorldHeight(minY, maxY));
                }
            });
        }

        this.randomTeleportMinDistance = this.getInt("random-teleport.distance.min");

        // A fresh set on every pass, so names removed from the config stop counting as wild.
        this.wildWorlds = new HashSet<>();
        load("random-teleport.wild-worlds", () -> ConfigUtil.addNormalized(this.getStringList("random-teleport.wild-worlds"), this.wildWorlds));

        //command
        Set<String> alias = new HashSet<>();
        ConfigUtil.addNormalized(getStringList("command.lands-aliases"), alias);
        // The plugin's own command names are dropped from the alias list before it is cached.
        alias.remove("lands");
        alias.remove("l");
        alias.remove("land");
        cache("command.lands-aliases", alias);

        if (claimWorlds.isEmpty()) {
            this.log(Level.WARNING, "You should to add a world to 'general.claim-worlds'.");
        }

        try {
            // Building a SimpleDateFormat checks the pattern; a bad one throws and the option is
            // reset to the default pattern.
            new SimpleDateFormat(getString("general.date-format.general"));
        } catch (Exception e) {
            set("general.date-format.general", "MM/dd/yyyy hh:mm:ss");
            this.log(Level.WARNING, "Incorrect date format: general.date-format.general Using default now.");
        }

        load("land.creation.name-length", () -> {
            // Names are capped at NameRules.maxLength; a larger configured value is written back
            // as that cap.
            if (getInt("land.creation.name-length") > (NameRules.maxLength)) {
                log(Level.WARNING, "Invalid max name length. Can't be bigger than " + NameRules.maxLength + ". Auto correcting to " + NameRules.maxLength + ".");
                this.set("land.creation.name-length", NameRules.maxLength);
            }
        });

        // Title delay is kept at least 1.
        if (this.getInt("land.titles.delay") < 1) {
            this.set("land.titles.delay", 1);
        }

        String costMode = getString("chunk.cost-increase.mode");

        // Case-insensitive: any mode other than PERCENTAGE or ADD, such as "MULTIPLY", is replaced
        // with DEFAULT, while "add" stays as written.
        if (!costMode.equalsIgnoreCase("PERCENTAGE") && !costMode.equalsIgnoreCase("ADD")) {
            this.set("chunk.cost-increase.mode", "DEFAULT");
        }

        load("command.lands-aliases", () -> {
            List<String> alis = getStringList("command.lands-aliases");

            if (alis != null) {
                // Normalizes the alias list in place, entry by entry.
                for (int i = 0; i < alis.size(); i++) {
                    alis.set(i, ConfigUtil.normalize(alis.get(i)));
                }
            } else {
                cache("command.lands-aliases", new ArrayList<>());
            }
        });

        load("command.blacklist.nottrusted", () -> {
            List<String[]> blacklist = new ArrayList<>();

            for (String entry : getStringList("command.blacklist.nottrusted")) {
                // Blank or space-only entries are skipped; each other entry is normalized and
                // stored as its space-separated words, so multi-word commands are matched word by
                // word.
                if (entry.replace(" ", "").isEmpty()) {
                    continue;
                }

                blacklist.add(ConfigUtil.normalize(entry).split(" "));
            }

            cache("command.blacklist.nottrusted", blacklist);
        });

        load("command.blacklist.general", () -> {
            List<String[]> blacklist = new ArrayList<>();

            for (String entry : getStringList("command.blacklist.general")) {
                if (entry.replace(" ", "").isEmpty()) {
                    continue;
                }

                blacklist.add(ConfigUtil.normalize(entry).split(" "));
            }

            cache("command.blacklist.general", blacklist);
        });

        // Builds one ParticleSettings per key under visualization.type; bad colors fall back to
        // LIME and bad particle names to REDSTONE, each with a warning.
        for (String key : configuration.getConfigurationSection("visualization.type").getKeys(false)) {
            Color color;

            try {
                String colorString = getString("visualization.type." + key + ".color");
                color = parseColor(colorString);
            } catch (Exception e) {
                color = Color.LIME;
                this.log(Level.WARNING, "Incorrect color value: visualization.type." + key + ".color. Using default now. Color is hex value? Color picker: https://www.google.com/search?q=color+picker");
            }

            Particle particle;

            try {
                particle = Particle.valueOf(getString("visualization.type." + key + ".particle"));
            } catch (IllegalArgumentException e) {
                particle = Particle.REDSTONE;
                this.log(Level.WARNING, "Incorrect particle value: visualization.type." + key + ".particle. Using default now.");
            }

            Material material;
            // The "selection" key and blank block values always get AIR; an unknown block name
            // also gives AIR after a warning.
            if (!getString("visualization.type." + key + ".block").replace(" ", "").isEmpty() && !key.equals("selection")) {
                try {
                    material = Material.valueOf(getString("visualization.type." + key + ".block"));
                } catch (IllegalArgumentException e) {
                    material = Material.AIR;
                    this.log(Level.WARNING, "Incorrect block type: visualization.type." + key + ".block.");
                }
            } else {
                material = Material.AIR;
            }

            // The dust options use size 3 with the parsed color.
            visualizations.put(key, new ParticleSettings(particle, new Particle.DustOptions(color, 3), getInt("visualization.type." + key + ".duration"),
                    this.getInt("visualization.type." + key + ".rows"), material));
        }

        if (getBoolean("visualization.only-corners")) {
            LandsConfig.outlineMode = ChunkBorderVisualization.Style.CORNERS;
        } else {
            LandsConfig.outlineMode = ChunkBorderVisualization.Style.LINE;
        }

        try {
            // An unknown material name falls back to GOLD_BLOCK.
            cache("top-lands.hologram.item", Material.valueOf(getString("top-lands.hologram.item")));
        } catch (IllegalArgumentException e) {
            this.log(Level.WARNING, "Incorrect material value: top-lands.hologram.item. Using default (GOLD_BLOCK) instead.");
            cache("top-lands.hologram.item", Material.GOLD_BLOCK);
        }

        load("exclude-uids", () -> {
            // Read from top-lands.exclude-uids but cached under "exclude-uids"; each entry that is
            // not a valid UUID is logged and skipped.
            List<String> exclude = getStringList("top-lands.exclude-uids");
            Set<UUID> uuids = new HashSet<>();

            for (String uid : exclude) {
                UUID uuid;

                try {
                    uuid = UUID.fromString(uid);
                } catch (IllegalArgumentException e) {
                    this.log(Level.WARNING, "Invalid UID at option: top-lands.exclude-uids");
                    continue;
                }

                uuids.add(uuid);
            }

            cache("exclude-uids", uuids);
        });

        addKeys("o", "sp", "placer", "type", "radius");

        // A maximum teleport distance below 1 is replaced with 15000.
        if (this.getInt("random-teleport.distance.max") < 1) {
            this.set("random-teleport.distance.max", 15000);
        }

        // The camp name check runs through LandsLogger.schedule rather than inline; a name that
        // fails ConfigUtil.validateName is replaced with "{player}'sCamp".
        LandsLogger.schedule(() -> {
            load("camp.default-name", () -> {
                String name = getString("camp.default-name");

                if (ConfigUtil.validateName(name, true, true, getInt("land.creation.name-length"), NameRules.maxLength, true, true).failed((AreaFilter) null)) {
                    this.log(Level.WARNING, "Option 'camp.default-name' is invalid. Setting to default.");
                    name = "{player}'sCamp";
                }

                this.set("camp.default-name", name);
            });
        }, true);

        CombatTagImpl.defaultDuration = this.getTime("land.combat.tag.tag");
        this.chatForward = this.getBoolean("land.chat.forward");
        ViewDistanceConstants.loadDistanceBlocks = this.getInt("visualization.view.area-radius");
        load("land.creation.claim-radius", () -> {
            int amount;
            int radius = getInt("land.creation.claim-radius");

            // The radius counts chunks around the center: radius 2 gives a 5 by 5 square, so 25
            // chunks; 0 or less gives 1.
            if (radius < 1) {
                amount = 1;
            } else {
                int side = (radius*2 + 1);
                amount = side*side;
            }

            this.set("claim-radius.amount", amount);
        });

        loadValue("economic.interval.days", (value) -> {
            // The interval in days is kept at least 1.
            this.set(value.path, Math.max(1, value.getInt()));
        });

        String[] expirations = {"land.expiration.owner", "land.expiration.member"};

        for (String path : expirations) {
            Expiration expiration = this.getExpiration(path);

            // Paths ending in "owner" set the owner rule; the other path sets the member rule.
            if (path.endsWith("owner")) {
                ownerExpiration = expiration;
            } else {
                memberExpiration = expiration;
            }
        }

        // Relations are read only when loadData is true, so a pass with false keeps the earlier
        // value and the inbox category state.
        if (loadData) {
            this.relationsEnabled = getBoolean("features.relations");
            InboxCategory.RELATIONS.setEnabled(relationsEnabled);
        }

        this.loadValue("database.redis.server-name", (value) -> {
            // Spaces are removed first; an empty result becomes "server-1", and a name over 32
            // characters keeps only its first 32.
            String name = value.getString().replace(" ", "");

            if (name.length() < 1) {
                this.log(Level.WARNING, "server-name must have at least one character.");
                name = "server-1";
            } else if (name.length() > 32) {
                this.log(Level.WARNING, "server-name can't be longer than 32 characters.");
                name = name.substring(0, 32);
            }

            set(value.path, name);
        });
    }

    /**
     * Set only by a loadOptions pass with loadData true, false before that.
     */
    private boolean relationsEnabled;

    private ConfigType mode = null;

    @Override
    public ConfigType getMode() {
        // Computed here if asked for before loadOptions has set it.
        if (this.mode == null) {
            this.mode = this.getBoolean("basic-mode") ? ConfigType.BASIC : ConfigType.NORMAL;
        }

        return this.mode;
    }

    public boolean isRentEnabled() {
        // Rent features count as on when either renting or selling is enabled.
        return getBoolean("land.rent.rent") || getBoolean("land.rent.sell");
    }

    public final boolean areRelationsEnabled() {
        return this.relationsEnabled;
    }

    public final boolean isRelationsBroadcast() {
        return this.getBoolean("relations.broadcast");
    }

    /**
     * Y bounds of a claim world, defaulting to -64 and 319 when its entry gives none.
     */
    public static class WorldHeight {
        public int minY;
        public int maxY;

        public WorldHeight(int minY, int maxY) {
            this.minY = minY;
            this.maxY = maxY;
        }
    }
}
