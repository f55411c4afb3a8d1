/*
 * Loads the main config file from the plugin data folder into a single shared instance and turns
 * raw options into checked, derived and cached values. create builds the one instance and
 * getInstance returns it, so getInstance yields null until create has run. Each onLoad pass parses
 * worlds, command blacklists, visualization styles and numeric limits, correcting bad values with
 * a logged warning. It publishes results into static fields here and into statics of other
 * classes, and the static helpers here read those fields. Claim worlds are parsed only while none
 * are known and the relations switch only on the first load, so later loads keep them.
 */
package me.selsarel.lands.config;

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

import me.selsarel.lands.Lands;
import me.selsarel.lands.nations.NationsModule;
import me.selsarel.lands.framework.LandsLog;
import me.selsarel.lands.framework.config.ConfigFile;
import me.selsarel.lands.framework.config.LandMode;
import me.selsarel.lands.framework.config.entry.EntryFactory;
import me.selsarel.lands.framework.EventUtils.ColorUtil;
import me.selsarel.lands.framework.EventUtils.NameLimits;
import me.selsarel.lands.api.configuration.Configuration;
import me.selsarel.lands.api.configuration.NationsConfig;
import me.selsarel.lands.api.configuration.WarsConfig;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.command.map.CombatTagImpl;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.core.location.RenderFlag;
import me.selsarel.lands.integration.vault.wholenumber.DefaultWholeNumberEconomy;
import me.selsarel.lands.visualization.ChunkBorderVisualization;
import me.selsarel.lands.visualization.ParticleStyle;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LandsConfig extends ConfigFile implements Configuration {

    /**
     * Claim-world names, normalized by ColorUtil.normalize, mapped to their allowed height range;
     * filled by onLoad and read by the static world checks.
     */
    public static final HashMap<String, HeightRange> claimWorlds = new HashMap<>();
    /**
     * Particle style for each key under visualization.type, rewritten entry by entry on each load.
     */
    private final static Map<String, ParticleStyle> visualizations = new HashMap<>();
    /**
     * Starts empty and is replaced on each load by the factory built from land.expiration.owner;
     * memberExpiration below gets land.expiration.member the same way.
     */
    public static EntryFactory ownerExpiration = new EntryFactory(Collections.emptyList());
    public static EntryFactory memberExpiration = new EntryFactory(Collections.emptyList());
    /**
     * Created when the class is first loaded, using the plugin returned by Lands.getPlugin().
     */
    public static NamespacedKey landsKey = new NamespacedKey(Lands.getPlugin(), "Lands");
    public static boolean loaded = false;
    public static int randomTeleportMinDistance;
    public static boolean chatForward;
    /**
     * Set on each load from visualization.only-corners: CORNERS when true, LINE otherwise.
     */
    public static ChunkBorderVisualization.OutlineMode visualizationMode = ChunkBorderVisualization.OutlineMode.LINE;
    /**
     * Null until the first onLoad, so isWildWorld and getWildWorlds assume a load has already
     * happened.
     */
    private static HashSet<String> wildWorlds;

    private static LandsConfig instance;

    public final boolean isStorage() {
        return getBoolean("land.storage");
    }

    public final boolean isMainblockEnabled() {
        return getBoolean("land.creation.mainblock.enabled");
    }

    @Override
    public @NotNull WarsConfig getWarsConfig() {
        return WarConfig.getInstance();
    }

    @Override
    public @NotNull NationsConfig getNationsConfig() {
        return NationsModule.getInstance();
    }

    /**
     * Private so that create is the only way to build the instance; passes the data folder path,
     * the name config and the tag [Lands] to the base class.
     */
    private LandsConfig(Lands lands) {
        super(lands, lands.getDataFolder().getAbsolutePath(), "config", "[Lands]");
        initialize();
    }

    @Override
    public void addBasicModeDefaults(ImmutableMap.@NotNull Builder<String, Object> builder) {
        builder.put("upkeep", false).put("taxes", false).put("relations", false).put("enabled_16", false).put("enabled_13", false).put("enabled_6", false).put("enabled_22", false).put("rent", false).put("sell", false);
    }

    public final boolean isSubAreaEnabled() {
        return getBoolean("sub-area.enabled");
    }

    /**
     * True only when the flag introduction.reminder.<option> is on and the player's playtime in
     * seconds is still below introduction.max-playtime; with a limit of 3600, a player at 1200
     * seconds is reminded and one at 3600 is not.
     */
    public boolean shouldRemindIntroduction(PlayerLandData player, String option) {
        boolean option1 = getBoolean("introduction.reminder." + option);
        if (!option1) {
            return false;
        } else {
            return LandsLog.getInstance().getPlayerStorage().getPlayer(player.getUID()).getPlaytime(TimeUnit.SECONDS) < getLong("introduction.max-playtime");
        }
    }

    /**
     * The first call builds the instance; later calls return that same instance and ignore the
     * argument passed.
     */
    public static LandsConfig create(Lands lands) {
        if (instance == null) {
            instance = new LandsConfig(lands);
        }
        return instance;
    }

    public boolean isUpkeepAllowed(boolean requireEconomy) {
        // Needs the features.upkeep flag; when requireEconomy is true it also needs an economy
        // other than DefaultWholeNumberEconomy, so with that economy only callers that pass true
        // get false.
        return getBoolean("features.upkeep") && (!requireEconomy || !(Lands.getPlugin().getEconomy() instanceof DefaultWholeNumberEconomy));
    }

    public Set<String> getClaimWorldNames() {
        // Returns the key set view of the static map, not a copy.
        return claimWorlds.keySet();
    }

    public static LandsConfig getInstance() {
        return instance;
    }

    public final boolean isMonsterSpawnerProtected() {
        return getBoolean("area.land-flags.monster_spawn.spawners");
    }

    @Nullable
    public static HeightRange getHeightRange(String name) {
        return claimWorlds.get(ColorUtil.normalize(name));
    }

    public boolean isColoredNames() {
        return getBoolean("land.creation.color");
    }

    public boolean isSpacesAllowed() {
        return getBoolean("land.creation.spaces");
    }

    /**
     * A leading # means six hex digits read in pairs, so #FF8000 gives red 255, green 128, blue 0;
     * any other text is read as one decimal integer of packed RGB, so 16711680 gives pure red.
     * Short or malformed text throws, which onLoad catches and replaces with lime.
     */
    public static Color parseColor(String string) {
        if (string.startsWith("#")) {
            return Color.fromRGB(
                    Integer.valueOf(string.substring(1, 3), 16),
                    Integer.valueOf(string.substring(3, 5), 16),
                    Integer.valueOf(string.substring(5, 7), 16));
        } else {
            return Color.fromRGB(Integer.parseInt(string));
        }
    }

    public static boolean isClaimWorld(World world) {
        return isClaimWorldName(world.getName());
    }

    public static boolean isClaimWorldName(String world) {
        return claimWorlds.containsKey(ColorUtil.normalize(world));
    }

    public static boolean isWildWorld(String world) {
        // A * entry in the list makes every world a wild world.
        return wildWorlds.contains(ColorUtil.normalize(world)) || wildWorlds.contains("*");
    }

    public static Collection<String> getWildWorlds() {
        return wildWorlds;
    }

    public static ParticleStyle getVisualization(String string) {
        return visualizations.get(string);
    }

    public boolean isTaxesEnabled() {
        // Unlike upkeep, taxes are always off with DefaultWholeNumberEconomy, whatever
        // features.taxes says.
        return getBoolean("features.taxes") && !(Lands.getPlugin().getEconomy() instanceof DefaultWholeNumberEconomy);
    }

    @Override
    protected void onLoad(boolean first) {
        // Recomputed on every load so a changed basic-mode option takes effect.
        mode = getBoolean("basic-mode") ? LandMode.BASIC : LandMode.NORMAL;

        FileConfiguration cfg = getFileConfiguration();
        // Parsed only while the map is empty, so once any world has been read, later loads keep
        // the first set.
        if (claimWorlds.isEmpty()) {
            computeOption("general.claim-worlds", () -> {
                // entries are written as "world", "world:yMin" or "world:yMin:yMax"
                for (String string : getStringList("general.claim-worlds")) {
                    // For world_nether:0:128 the range is 0 to 128; a bare name keeps -64 to 319,
                    // and a bad number keeps that bound's default after a warning, so
                    // world:abc:100 gives -64 to 100.
                    String[] split = string.split(":");
                    String name = ColorUtil.normalize(split[0]);
                    int yMin = -64;
                    int yMax = 319;

                    if (split.length > 1) {
                        try {
                            yMin = Integer.parseInt(split[1]);
                        } catch (NumberFormatException ex) {
                            log(Level.WARNING, "Invalid y-min value at world entry. Value must be a number: " + split[1] + " Entry: " + string);
                        }

                        if (split.length > 2) {
                            try {
                                yMax = Integer.parseInt(split[2]);
                            } catch (NumberFormatException ex2) {
                                log(Level.WARNING, "Invalid y-max value at world entry. Value must be a number: " + split[2] + " Entry: " + string);
                            }
                        }
                    }

                    claimWorlds.put(name, new HeightRange(yMin, yMax));
                }
            });
        }

        randomTeleportMinDistance = getInt("random-teleport.distance.min");
        // A new set is built on each load, so entries removed from the file disappear on reload.
        wildWorlds = new HashSet<>();
        computeOption("random-teleport.wild-worlds", () -> {
            ColorUtil.addAllNormalized(getStringList("random-teleport.wild-worlds"), wildWorlds);
        });

        // The built-in command names are removed, so the cached set holds only extra aliases.
        HashSet<String> aliases = new HashSet<>();
        ColorUtil.addAllNormalized(getStringList("command.lands-aliases"), aliases);
        aliases.remove("lands");
        aliases.remove("l");
        aliases.remove("land");
        setCached("command.lands-aliases", aliases);

        if (claimWorlds.isEmpty()) {
            log(Level.WARNING, "You should to add a world to 'general.claim-worlds'.");
        }

        try {
            // Building the formatter is only a check: an invalid pattern throws and the option is
            // replaced with a fixed default.
            new SimpleDateFormat(getString("general.date-format.general"));
        } catch (Exception ex) {
            set("general.date-format.general", "MM/dd/yyyy hh:mm:ss");
            log(Level.WARNING, "Incorrect date format: general.date-format.general Using default now.");
        }

        computeOption("land.creation.name-length", () -> {
            // Values above NameLimits.MAX_NAME_LENGTH are lowered to it.
            if (getInt("land.creation.name-length") > NameLimits.MAX_NAME_LENGTH) {
                log(Level.WARNING, "Invalid max name length. Can't be bigger than " + NameLimits.MAX_NAME_LENGTH + ". Auto correcting to " + NameLimits.MAX_NAME_LENGTH + ".");
                set("land.creation.name-length", NameLimits.MAX_NAME_LENGTH);
            }
        });

        // A title delay below 1 is raised to 1.
        if (getInt("land.titles.delay") < 1) {
            set("land.titles.delay", 1);
        }

        final String cost_mode = getString("chunk.cost-increase.mode");
        // Any mode other than PERCENTAGE or ADD, in any letter case, is rewritten to DEFAULT.
        if (!cost_mode.equalsIgnoreCase("PERCENTAGE") && !cost_mode.equalsIgnoreCase("ADD")) {
            set("chunk.cost-increase.mode", "DEFAULT");
        }

        // Normalizes each entry of the returned list in place, or caches an empty list when no
        // list is returned.
        computeOption("command.lands-aliases", () -> {
            List<String> aliases1 = getStringList("command.lands-aliases");

            if (aliases1 != null) {
                for (int i = 0; i < aliases1.size(); i++) {
                    aliases1.set(i, ColorUtil.normalize(aliases1.get(i)));
                }
            } else {
                setCached("command.lands-aliases", new ArrayList<>());
            }
        });

        // Each non-blank entry is normalized and split on spaces, so home set becomes the tokens
        // home and set; entries made only of spaces are skipped.
        computeOption("command.blacklist.nottrusted", () -> {
            List<String[]> nottrusted = new ArrayList<>();
            for (String cmd : (List<String>) getStringList("command.blacklist.nottrusted")) {
                if (cmd.replace(" ", "").isEmpty()) {
                    continue;
                }

                nottrusted.add(ColorUtil.normalize(cmd).split(" "));
            }

            setCached("command.blacklist.nottrusted", nottrusted);
        });

        // Parsed the same way as the nottrusted list and cached under its own key.
        computeOption("command.blacklist.general", () -> {
            List<String[]> general = new ArrayList<>();
            for (String cmd : (List<String>) getStringList("command.blacklist.general")) {
                if (cmd.replace(" ", "").isEmpty()) {
                    continue;
                }

                general.add(ColorUtil.normalize(cmd).split(" "));
            }

            setCached("command.blacklist.general", general);
        });

        // Builds one ParticleStyle per visualization type; each part falls back on its own, so one
        // wrong value does not drop the whole type.
        for (String key : cfg.getConfigurationSection("visualization.type").getKeys(false)) {
            Color color;

            try {
                color = parseColor(getString("visualization.type." + key + ".color"));
            } catch (Exception ex) {
                color = Color.LIME;
                log(Level.WARNING, "Incorrect color value: visualization.type." + key + ".color. Using default now. Color is hex value? Color picker: https://www.google.com/search?q=color+picker");
            }

            Particle particle;

            try {
                particle = Particle.valueOf(getString("visualization.type." + key + ".particle"));
            } catch (IllegalArgumentException ex) {
                particle = Particle.REDSTONE;
                log(Level.WARNING, "Incorrect particle value: visualization.type." + key + ".particle. Using default now.");
            }

            Material material;
            // A blank block name, or the selection type, means no block, so AIR is used.
            if (getString("visualization.type." + key + ".block").replace(" ", "").length() == 0 || key.equals("selection")) {
                material = Material.AIR;
            } else {
                try {
                    material = Material.valueOf(getString("visualization.type." + key + ".block"));
                } catch (IllegalArgumentException ex) {
                    material = Material.AIR;
                    log(Level.WARNING, "Incorrect block type: visualization.type." + key + ".block.");
                }
            }

            // Dust size is fixed at 3; duration and rows are read for each type.
            visualizations.put(key, new ParticleStyle(particle, new Particle.DustOptions(color, 3F), getInt("visualization.type." + key + ".duration"), getInt("visualization.type." + key + ".rows"), material));
        }

        if (getBoolean("visualization.only-corners")) {
            visualizationMode = ChunkBorderVisualization.OutlineMode.CORNERS;
        } else {
            visualizationMode = ChunkBorderVisualization.OutlineMode.LINE;
        }

        try {
            // An unknown material name falls back to GOLD_BLOCK.
            setCached("top-lands.hologram.item", Material.valueOf(getString("top-lands.hologram.item")));
        } catch (IllegalArgumentException ex) {
            log(Level.WARNING, "Incorrect material value: top-lands.hologram.item. Using default (GOLD_BLOCK) instead.");
            setCached("top-lands.hologram.item", Material.GOLD_BLOCK);
        }

        // Reads top-lands.exclude-uids but caches the parsed set under exclude-uids; entries that
        // are not valid UUIDs are skipped with a warning.
        computeOption("exclude-uids", () -> {
            List<String> exclude2 = getStringList("top-lands.exclude-uids");
            Set<UUID> exclude = new HashSet<>();

            for (String string : exclude2) {
                UUID uid;

                try {
                    uid = UUID.fromString(string);
                } catch (IllegalArgumentException ex) {
                    log(Level.WARNING, "Invalid UID at option: top-lands.exclude-uids");
                    continue;
                }

                exclude.add(uid);
            }

            setCached("exclude-uids", exclude);
        });

        registerKeys("o", "sp", "placer", "type", "radius");

        // A maximum below 1 is replaced with 15000.
        if (getInt("random-teleport.distance.max") < 1) {
            set("random-teleport.distance.max", 15000);
        }

        // The camp name check is handed to LandsLog.schedule instead of running now; an invalid
        // name becomes {player}'sCamp, and the result is written back either way.
        LandsLog.schedule(() -> computeOption("camp.default-name", () -> {
            String name = getString("camp.default-name");

            if (!ColorUtil.isValidName(Bukkit.getConsoleSender(), name, true, getInt("land.creation.name-length"), NameLimits.MAX_NAME_LENGTH, true, true)) {
                log(Level.WARNING, "Option 'camp.default-name' is invalid. Setting to default.");
                name = "{player}'sCamp";
            }

            set("camp.default-name", name);
        }), true);

        // These values are pushed into statics of other classes, so those classes see new values
        // only after a load.
        CombatTagImpl.combatTimeoutStatic = getLong("land.combat.tag.tag");
        chatForward = getBoolean("land.chat.forward");
        RenderFlag.areaRadius = getInt("visualization.view.area-radius");
        computeOption("land.creation.claim-radius", () -> {
            int radius = getInt("land.creation.claim-radius");

            // number of chunks in a square of the given radius around the center chunk
            int amount;
            // A radius below 1 claims just the center chunk; otherwise the side is 2r+1, so radius
            // 2 gives a 5 by 5 square of 25 chunks, stored under claim-radius.amount.
            if (radius < 1) {
                amount = 1;
            } else {
                radius = radius * 2 + 1;
                amount = radius * radius;
            }

            set("claim-radius.amount", amount);
        });
        // The interval is kept at 1 day or more.
        withOption("economic.interval.days", (interval) -> {
            set(interval.path, Math.max(1, interval.getInt()));
        });

        // The path suffix decides which static factory receives the result.
        for (String setting : new String[]{"land.expiration.owner", "land.expiration.member"}) {
            EntryFactory factory = getEntryFactory(setting);

            if (setting.endsWith("owner")) {
                ownerExpiration = factory;
            } else {
                memberExpiration = factory;
            }
        }

        // Read only on the first load, so later loads keep the first value; BaseConfig relies on
        // it to hide the relations setting.
        if (first) {
            relationsEnabled = getBoolean("features.relations");
            InboxCategory.RELATIONS.setEnabled(relationsEnabled);
        }
    }

    /**
     * Null until onLoad or getMode first sets it.
     */
    private LandMode mode = null;
    private boolean relationsEnabled;

    @Override
    public LandMode getMode() {
        // Computed on demand so callers such as WebConfig.getMode get a value even before the
        // first onLoad.
        if (mode == null) {
            mode = getBoolean("basic-mode") ? LandMode.BASIC : LandMode.NORMAL;
        }

        return mode;
    }

    public boolean isRentEnabled() {
        // Rent counts as enabled when either renting or selling is allowed.
        return getBoolean("land.rent.rent") || getBoolean("land.rent.sell");
    }

    public boolean isRelationsEnabled() {
        return relationsEnabled;
    }

    /**
     * Y bounds of one claim world as parsed from general.claim-worlds; the fields are public and
     * can be changed.
     */
    public static class HeightRange {
        public int minY;
        public int maxY;

        public HeightRange(int min, int max) {
            this.minY = min;
            this.maxY = max;
        }
    }
}
