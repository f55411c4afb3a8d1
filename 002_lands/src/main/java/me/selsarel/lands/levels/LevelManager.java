/*
 * Reads the "levels" configuration into two ordered lists, one of land levels and one of nation
 * levels, each level built from the requirements, attributes and commands in its own section.
 * loadConfig walks the "land" and then the "nation" section in key order, numbering levels from 1.
 * It then links neighbouring levels, indexes nation potion effects by level and picks the creation
 * level. Its finally block makes sure each list has an entry before publishing the first entries
 * as the static defaults. loadAttributes rewrites a legacy "values" section into "attributes" and
 * saves the file before parsing. Requirements are anonymous Requirement subclasses that measure
 * progress on a MemberHolder.
 */
package me.selsarel.lands.levels;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import me.selsarel.lands.common.config.ConfigFile;
import me.selsarel.lands.core.config.ConfigType;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.Lands;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.levels.Requirement;
import me.selsarel.lands.api.levels.attribute.LevelAttribute;
import me.selsarel.lands.api.levels.attribute.impl.ChunksAttribute;
import me.selsarel.lands.api.levels.attribute.impl.EffectsAmountAttribute;
import me.selsarel.lands.api.levels.attribute.impl.EffectsAttribute;
import me.selsarel.lands.api.levels.attribute.impl.UpkeepAttribute;
import me.selsarel.lands.api.levels.requirement.CachedRequirement;
import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.api.nation.Nation;
import me.selsarel.lands.gui.menu.levels.effects.PotionEffectText;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.levels.AbstractLevel;
import me.selsarel.lands.levels.structure.NationLevel;
import me.selsarel.lands.levels.LandLevel;
import me.selsarel.lands.levels.NoneLandLevel;
import me.selsarel.lands.levels.NoneLevel;
import me.selsarel.lands.settings.nation.NationConfig;

import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LevelManager extends ConfigFile {
    public static final Map<String, CachedRequirement> landRequirementCache = new HashMap<>();
    public static final Map<String, CachedRequirement> nationRequirementCache = new HashMap<>();
    /**
     * Set in loadConfig's finally block to the first land level, and returned by getLandLevel for
     * any index past the end of the list.
     */
    public static LandLevel defaultLandLevel;
    /**
     * A level-1 LandLevel titled with the "value.none" message, created only when loadConfig runs
     * to completion without returning early or throwing.
     */
    public static LandLevel noLevel;
    public static NationLevel defaultNationLevel;
    /**
     * True only when "land.enabled" is set and at least one level section was parsed. Falling back
     * to the built-in entry level resets it to false.
     */
    public static boolean landEnabled;
    public static boolean nationEnabled;
    /**
     * Each nation effect maps to the nation level whose effects attribute contains it. Because
     * registeredEffects drops repeats, an effect listed by several levels is recorded under the
     * first of them.
     */
    public final Map<PotionEffect, NationLevel> effectNationLevels = new HashMap<>();
    /**
     * Every effect accepted so far across all nation levels. An effect equal to one already here
     * is skipped when a later level lists it again.
     */
    public final List<PotionEffect> registeredEffects = new ArrayList<>();
    /**
     * Index 0 holds level 1. loadConfig fills these lists only while both are empty, so each
     * instance parses them once.
     */
    private final List<LandLevel> landLevels = new ArrayList<>();
    private final List<NationLevel> nationLevels = new ArrayList<>();
    /**
     * Chosen at the end of loadConfig: a land level picked by the nation creation setting when
     * nations are enabled, otherwise the first land level.
     */
    @Nullable
    public LandLevel creationLevel;
    @Nullable
    public Sound levelUpSound;
    @Nullable
    public Sound levelDownSound;
    /**
     * Read from "general.keep-level"; it stays unchanged when loadConfig returns early because
     * levels are already loaded.
     */
    private boolean keepLevel;

    public boolean getKeepLevel() {
        return keepLevel;
    }

    public LevelManager() {
        super(Lands.getPlugin(), "levels");

        // populate:
        load();
    }

    @Override
    public ConfigType getMode() {
        return LandsConfig.getInstance().getMode();
    }

    public List<LandLevel> getLandLevels() {
        return landLevels;
    }

    @NotNull
    public LandLevel getLandLevel(int level) {
        // The argument is a list index, so level 1 sits at index 0. Any index at or beyond the
        // size falls back to the first level, not the last: with 3 levels, getLandLevel(3) returns
        // defaultLandLevel. A negative index is not caught and throws from ArrayList.get.
        if (level >= landLevels.size())
            return defaultLandLevel;

        return landLevels.get(level);
    }

    @NotNull
    public NationLevel getNationLevel(int level) {
        // Same fallback as getLandLevel: an out-of-range index yields the first nation level.
        if (level >= nationLevels.size())
            return defaultNationLevel;

        return nationLevels.get(level);
    }

    public List<NationLevel> getNationLevels() {
        return nationLevels;
    }

    @NotNull
    public Map<Plugin, List<Requirement>> collectRequirementsByPlugin(List<? extends AbstractLevel> levels) {
        final Map<Plugin, List<Requirement>> requirements = new HashMap<>();

        for (AbstractLevel level : levels) {
            for (Requirement requirement : level.getRequirements()) {
                final List<Requirement> list = requirements.computeIfAbsent(requirement.getPlugin(), k -> new ArrayList<>());

                boolean add = true;

                // Duplicates are detected by name, not by object equality, so two differently
                // configured requirements with the same name still collapse into one.
                for (Requirement addedRequirement : list) {
                    if (addedRequirement.getName().equals(requirement.getName())) {
                        add = false;
                        break;
                    }
                }

                if (add)
                    list.add(requirement);
            }
        }

        return requirements;
    }

    @Override
    public void addDefaults(ImmutableMap.Builder<String, Object> builder) {
        // Both level systems default to disabled, so a missing flag leaves only the placeholder
        // levels.
        builder.put("land.enabled", false)
                .put("nation.enabled", false);
    }

    @Override
    protected void loadConfig(FileConfiguration config) {
        // A non-empty list means levels were already loaded. A repeat call then changes nothing:
        // the old levels, keepLevel, creationLevel and noLevel all stay as they were.
        if (!landLevels.isEmpty() || !nationLevels.isEmpty())
            return;

        keepLevel = config.getBoolean("general.keep-level");

        try {
            ConfigurationSection landSection = config.getConfigurationSection("land");

            // When the "land" section is absent nothing is added here, and the empty-list handling
            // below supplies the entry level and clears landEnabled.
            if (landSection != null) {
                if (!landSection.getBoolean("enabled")) {
                    // The disabled placeholder keeps the list non-empty, so the default-entry
                    // branch is skipped and linking a single level does nothing.
                    landLevels.add(new NoneLandLevel());
                    landEnabled = false;
                } else {
                    landEnabled = true;
                    // load land levels
                    ConfigurationSection section = landSection.getConfigurationSection("levels");
                    if (section != null) {
                        // i advances for every key, including keys that are not sections. Level
                        // numbers therefore follow key positions and can skip: keys a, b (a plain
                        // value), c give levels 1 and 3.
                        int i = 1;
                        for (String key : section.getKeys(false)) {
                            ConfigurationSection levelSection = section.getConfigurationSection(key);

                            if (levelSection != null) {
                                String title;
                                if (levelSection.contains("title")) {
                                    // The section key is the fallback, though contains("title")
                                    // already guarantees a value is present.
                                    title = levelSection.getString("title", key);
                                } else {
                                    title = "undefined_" + i;
                                    warnLevel(key, "Name not defined. Add 'name' to the level configuration.");
                                }

                                // Requirements are read before attributes. loadAttributes may
                                // rewrite this section and save the file, which does not affect
                                // the requirements already built.
                                landLevels.add(new LandLevel(loadRequirements(true, i, levelSection),
                                        i, title,
                                        loadAttributes(true, i, config, levelSection), loadCommands(levelSection)));
                            }

                            i++;
                        }
                    }

                    // load sounds
                    levelUpSound = loadSound(config, "sound.up");
                    levelDownSound = loadSound(config, "sound.down");
                }
            }

            ConfigurationSection nationSection = config.getConfigurationSection("nation");

            if (nationSection != null) {
                if (!nationSection.getBoolean("enabled")) {
                    // Mirrors the land branch: a single NoneLevel placeholder marks nations as
                    // disabled.
                    nationLevels.add(new NoneLevel());
                    nationEnabled = false;
                } else {
                    ConfigurationSection section = nationSection.getConfigurationSection("levels");
                    nationEnabled = true;

                    if (section != null) {
                        // Numbering follows key positions as in the land loop, so skipped
                        // non-section keys leave gaps.
                        int i = 1;
                        for (String key : section.getKeys(false)) {
                            ConfigurationSection configurationSection = section.getConfigurationSection(key);

                            if (configurationSection != null) {
                                String title;

                                if (configurationSection.contains("title")) {
                                    // Unlike the land loop no default title is passed;
                                    // contains("title") ensures one exists.
                                    title = configurationSection.getString("title");
                                } else {
                                    title = "undefined_" + i;
                                    warnLevel(key, "Name not defined. Add 'name' to the level configuration.");
                                }

                                nationLevels.add(new NationLevel(loadRequirements(false, i, configurationSection),
                                        i, title,
                                        loadAttributes(false, i, config, configurationSection), loadCommands(configurationSection)));
                            }

                            i++;
                        }
                    }
                }
            }

            // Reached when the land section is missing or its levels section has no usable
            // entries. A built-in level 1 is added, and land levels are treated as disabled.
            if (landLevels.isEmpty()) {
                log(Level.WARNING, "No land levels configured. Adding default entry level.");
                landLevels.add(new LandLevel(1, "Land"));
                landEnabled = false;
            } else {
                // Only parsed or placeholder lists are linked; the built-in fallback is a single
                // level with no neighbours.
                linkLevels(landLevels);
            }

            if (nationLevels.isEmpty()) {
                log(Level.WARNING, "No nation levels configured. Adding default entry level.");
                nationLevels.add(new NationLevel(1, "Nation"));
                nationEnabled = false;
            } else {
                linkLevels(nationLevels);

                for (NationLevel level : nationLevels) {
                    // Levels without an "effects" attribute, including every level when effects
                    // were filtered out, add nothing to the index.
                    EffectsAttribute effectAttribute = (EffectsAttribute) level.getAttribute("effects");

                    if (effectAttribute == null)
                        continue;

                    for (PotionEffect effect : effectAttribute.getEffects()) {
                        effectNationLevels.put(effect, level);
                    }
                }
            }

            if (nationEnabled) {
                // The setting is clamped to at least 1 and read as a 1-based level number. A value
                // of 0 becomes 1 and picks index 0. With 3 land levels, a value of 5 logs the
                // warning and picks index 2.
                int creationLevel = Math.max(NationConfig.getInstance().getInt("creation.level"), 1);

                if (creationLevel > landLevels.size()) {
                    log(Level.WARNING, "The option 'creation.level' in nations.yml is invalid. The level with the index '" + creationLevel + "' does not exist. Using latest instead.");
                    this.creationLevel = landLevels.get(landLevels.size() - 1);
                } else {
                    this.creationLevel = landLevels.get(creationLevel - 1);
                }
            } else {
                // With nations disabled the first land level is used, whatever the nation config
                // says.
                this.creationLevel = landLevels.get(0);
            }
        } finally {
            // The finally block runs even when parsing throws, so getLandLevel and getNationLevel
            // always have a first element to return. Any exception still propagates afterwards,
            // skipping the noLevel assignment.
            if (landLevels.isEmpty())
                landLevels.add(new LandLevel(1, "Invalid Levels Config"));

            if (nationLevels.isEmpty())
                nationLevels.add(new NationLevel(1, "Invalid Levels Config"));

            // assign entry levels
            defaultLandLevel = landLevels.get(0);
            defaultNationLevel = nationLevels.get(0);
        }

        noLevel = new LandLevel(1, Messages.getInstance().getString("value.none"));
    }

    /**
     * Builds this level's attributes keyed by attribute name. The LinkedHashMap keeps config
     * order, and entries that parse to zero or are disabled are left out. The land flag decides
     * whether upkeep uses the land or nation setting and whether effects are read at all.
     */
    private Map<String, LevelAttribute> loadAttributes(boolean land, int level, FileConfiguration config, ConfigurationSection levelSection) {
        ConfigurationSection attributes = levelSection.getConfigurationSection("attributes");
        final Map<String, LevelAttribute> map = new LinkedHashMap<>();

        // migrate the legacy 'values' section to 'attributes'
        if (attributes == null) {
            // Each legacy key becomes attributes.<name>.value, taking the larger of a flat number
            // and a nested "required". For example, values.chunks: 10 gives 10, and
            // values.chunks.required: 10 also gives 10 because the flat read returns 0 for a
            // section.
            if ((attributes = levelSection.getConfigurationSection("values")) != null) {
                for (String name : attributes.getKeys(false)) {
                    levelSection.set("attributes." + name + ".value", Math.max(attributes.getInt(name), attributes.getInt(name + ".required")));
                    // Only "chunks" gets the claims description; every other legacy key is
                    // described as an upkeep percentage.
                    levelSection.set("attributes." + name + ".description", name.equalsIgnoreCase("chunks") ? "&7{value} claims" : "&7{value}% upkeep cost");
                }

                List<String> effects;

                // Preset effect lists are written only for the second and third levels; every
                // other level gets an empty list.
                if (level == 2) {
                    effects = new ArrayList<>(Arrays.asList("JUMP", "SPEED", "FAST_DIGGING", "DOLPHINS_GRACE"));
                } else if (level == 3) {
                    effects = new ArrayList<>(Arrays.asList("JUMP:2", "SPEED:2", "FAST_DIGGING:2", "DOLPHINS_GRACE:2", "ABSORPTION", "NIGHT_VISION", "LUCK", "INCREASE_DAMAGE", "HEALTH_BOOST"));
                } else {
                    effects = new ArrayList<>();
                }

                // assign effects
                levelSection.set("attributes.effects.value", effects);
                levelSection.set("attributes.effects.description", "&a+ Unlock effects: {value}");

                // assign max effects
                levelSection.set("attributes.effects_amount.value", level - 1);
                levelSection.set("attributes.effects_amount.description", "&a+ Have {value} effects active at once");

                // remove 'values' section
                levelSection.set("values", null);

                // update attributes
                attributes = levelSection.getConfigurationSection("attributes");
                // The rewritten section is written to disk right away, once for each level that
                // still had a legacy "values" section.
                save();
            }
        }

        if (attributes != null) {
            for (String cfgName : attributes.getKeys(false)) {
                // get the config section
                ConfigurationSection section = attributes.getConfigurationSection(cfgName);
                if (section == null) continue;

                // get description
                String description = section.getString("description", "value.none");

                // create the attribute instance depending on the name
                LevelAttribute attribute = null;
                String name = ConfigUtil.normalize(cfgName);

                switch (name) {
                    case "chunks":
                        int value = section.getInt("value", 0);

                        // A zero or missing value yields no attribute. A value of 25 with the
                        // description "&7{value} claims" gives "&7 25 claims" without the space:
                        // "&725 claims".
                        if (value != 0) {
                            attribute = new ChunksAttribute(name, description.replace("{value}", String.valueOf(value)), value);
                        }
                        break;
                    case "upkeep":
                        // Upkeep is kept only when upkeep is switched on for the matching holder
                        // type, and only when its percentage is non-zero.
                        if (land ? LandsConfig.getInstance().isUpkeepEnabled(false) : NationConfig.getInstance().isUpkeepEnabled()) {
                            final double upkeepCostPercentage = section.getDouble("value", 0);

                            if (upkeepCostPercentage != 0) {
                                attribute = new UpkeepAttribute(name, description.replace("{value}", NumberFormatter.format(upkeepCostPercentage)), upkeepCostPercentage);
                            }
                        }
                        break;
                    case "effects":
                        // Effects apply to nation levels only; on land levels the entry is
                        // ignored.
                        if (!land) {
                            final List<PotionEffect> effects = new ArrayList<>();
                            for (String effectString : section.getStringList("value")) {
                                // Entries are TYPE or TYPE:LEVEL with a 1-based level. "SPEED:2"
                                // gives amplifier 1, while "SPEED" has no second part, so the
                                // index exception is swallowed and the amplifier stays 0.
                                final String[] split = effectString.split(":");
                                final PotionEffectType type = PotionEffectType.getByName(split[0]);

                                if (type == null) {
                                    warnLevel(levelSection.getName(), "Invalid effect type: " + split[0]);
                                    continue;
                                }

                                int amplifier = 0;
                                try {
                                    amplifier = Integer.parseInt(split[1]) - 1;
                                } catch (IndexOutOfBoundsException ignored) {
                                } catch (NumberFormatException e) {
                                    // A non-numeric level logs a warning and keeps amplifier 0, so
                                    // the effect is still added.
                                    warnLevel(levelSection.getName(), "Invalid effect amplifier: " + split[1]);
                                }

                                // Built with duration -1 and both boolean flags true. The equality
                                // check below depends on all of these fields matching.
                                PotionEffect effect = new PotionEffect(type, -1, amplifier, true, true);

                                // An effect already unlocked by an earlier level is skipped here
                                // and does not appear in this level's description.
                                if (registeredEffects.contains(effect)) {
                                    continue;
                                }

                                effects.add(effect);
                                registeredEffects.add(effect);
                            }

                            // If every entry was invalid or already registered, no effects
                            // attribute is created for this level.
                            if (!effects.isEmpty()) {
                                StringBuilder effectString = new StringBuilder();
                                for (Iterator<PotionEffect> iterator = effects.iterator(); iterator.hasNext(); ) {
                                    PotionEffect effect = iterator.next();
                                    // Each effect name is grey, with dark-grey comma separators
                                    // between entries but none after the last.
                                    effectString.append(ChatColor.GRAY).append(PotionEffectText.format(effect));

                                    if (iterator.hasNext())
                                        effectString.append(ChatColor.DARK_GRAY).append(", ");
                                }

                                attribute = new EffectsAttribute(name, description.replace("{value}", effectString.toString()), effects);
                            }
                        }
                        break;
                    case "effects_amount":
                        int effectsAmount = 0;

                        if (section.contains("value")) {
                            // Negative values are clamped to 0, and a zero amount creates no
                            // attribute.
                            effectsAmount = Math.max(0, section.getInt("value"));
                        } else {
                            warnLevel(levelSection.getName(), "'effects_amount' atttribute: 'value' option is missing.");
                        }

                        if (effectsAmount != 0) {
                            attribute = new EffectsAmountAttribute(name, description.replace("{value}", String.valueOf(effectsAmount)), effectsAmount);
                        }
                        break;
                }

                if (attribute != null) {
                    // Keys come from the attribute itself, so a second config key that normalizes
                    // to the same name replaces the first.
                    map.put(attribute.getName(), attribute);
                }
            }
        } else if (level != 1) {
            // Level 1 may omit attributes without a warning; later levels log one.
            warnLevel(String.valueOf(level), "Values are not defined. Add the 'values' section to the level configuration.");
        }

        return map;
    }

    /**
     * Returns a two-element array: index 0 holds the "reached" commands and index 1 the "down"
     * commands. Both are empty when the level has no commands section.
     */
    private Collection<String>[] loadCommands(ConfigurationSection levelSection) {
        final ConfigurationSection commandSection = levelSection.getConfigurationSection("commands");
        final List<String> reach;
        final List<String> down;

        if (commandSection != null) {
            reach = commandSection.getStringList("reached");
            down = commandSection.getStringList("down");
        } else {
            reach = Collections.emptyList();
            down = Collections.emptyList();
        }

        return new Collection[]{reach, down};
    }

    /**
     * Builds the level's requirements keyed by normalized name; a HashMap, so config order is not
     * kept. A requirement with a zero or negative threshold is skipped by continue, so it never
     * reaches the map.
     */
    private Map<String, Requirement> loadRequirements(boolean land, int level, ConfigurationSection levelSection) {
        ConfigurationSection requirements = levelSection.getConfigurationSection("requirements");
        final Map<String, Requirement> map = new HashMap<>();

        if (requirements != null) {
            for (String cfgName : requirements.getKeys(false)) {

                ConfigurationSection section = requirements.getConfigurationSection(cfgName);
                if (section == null) continue;

                String title = ConfigUtil.colorize(section.getString("title", "Requirement Name"));
                List<String> description = section.getStringList("description");
                String name = ConfigUtil.normalize(cfgName);

                Requirement requirement = null;

                float requiredFloat;
                if (land) {
                    switch (ConfigUtil.normalize(name)) {
                        case "members":
                            // Thresholds are read as whole numbers and clamped at 0. Zero means no
                            // requirement, which also drops negative settings.
                            requiredFloat = Math.max(section.getInt("required", 0), 0);

                            if (requiredFloat == 0)
                                continue;

                            // Progress is shown as "current/required" in grey, both truncated to
                            // integers.
                            requirement = new me.selsarel.lands.api.levels.Requirement(Lands.getPlugin(), name, title, description, requiredFloat, String.valueOf((int) requiredFloat)) {

                                @Override
                                @NotNull
                                public String getProgressDisplay(@NotNull MemberHolder memberHolder) {
                                    return ChatColor.GRAY + String.valueOf((int) getValue(memberHolder)) + '/' + (int) required;
                                }

                                @Override
                                public float getValue(@NotNull MemberHolder memberHolder) {
                                    // Counts one less than getMembersAmount(), so a holder with 5
                                    // members reports 4 toward the threshold.
                                    return memberHolder.getMembersAmount() - 1F;
                                }
                            };

                            break;
                        case "chunks":
                            requiredFloat = Math.max(section.getInt("required", 0), 0);

                            if (requiredFloat == 0)
                                continue;

                            requirement = new me.selsarel.lands.api.levels.Requirement(Lands.getPlugin(), name, title, description, requiredFloat, String.valueOf((int) requiredFloat)) {

                                @Override
                                @NotNull
                                public String getProgressDisplay(@NotNull MemberHolder memberHolder) {
                                    return ChatColor.GRAY + String.valueOf((int) getValue(memberHolder)) + '/' + (int) required;
                                }

                                @Override
                                public float getValue(@NotNull MemberHolder memberHolder) {
                                    return memberHolder.getChunksAmount();
                                }
                            };

                            break;
                        case "balance":
                            // Balances keep their decimal value. The base Requirement receives a
                            // float copy, while the display uses the double and its formatted
                            // text.
                            final double requiredBalance = Math.max(section.getDouble("required", 0.0), 0.0);

                            if (requiredBalance == 0.0)
                                continue;

                            final String requiredFormated = NumberFormatter.format(requiredBalance);

                            requirement = new me.selsarel.lands.api.levels.Requirement(Lands.getPlugin(), name, title, description, (float) requiredBalance, requiredFormated) {

                                @Override
                                @NotNull
                                public String getProgressDisplay(@NotNull MemberHolder memberHolder) {
                                    // The land balance display reads getBalance() directly rather
                                    // than the float from getValue, so it keeps full double
                                    // precision.
                                    return ChatColor.GRAY + NumberFormatter.format(memberHolder.getBalance()) + "/" + NumberFormatter.format(requiredBalance);
                                }

                                @Override
                                public float getValue(@NotNull MemberHolder memberHolder) {
                                    return (float) memberHolder.getBalance();
                                }
                            };

                            break;
                    }
                } else {
                    // The nation branch adds a "lands" requirement and computes balance across
                    // member lands.
                    switch (ConfigUtil.normalize(name)) {
                        case "members":
                            requiredFloat = Math.max(section.getInt("required", 0), 0);

                            if (requiredFloat == 0)
                                continue;

                            requirement = new me.selsarel.lands.api.levels.Requirement(Lands.getPlugin(), name, title, description, requiredFloat, String.valueOf((int) requiredFloat)) {

                                @Override
                                @NotNull
                                public String getProgressDisplay(@NotNull MemberHolder memberHolder) {
                                    return ChatColor.GRAY + String.valueOf((int) getValue(memberHolder)) + '/' + (int) required;
                                }

                                @Override
                                public float getValue(@NotNull MemberHolder memberHolder) {
                                    return memberHolder.getMembersAmount() - 1F;
                                }
                            };

                            break;
                        case "lands":
                            requiredFloat = Math.max(section.getInt("required", 0), 0);

                            if (requiredFloat == 0)
                                continue;

                            requirement = new me.selsarel.lands.api.levels.Requirement(Lands.getPlugin(), name, title, description, requiredFloat, String.valueOf((int) requiredFloat)) {

                                @Override
                                @NotNull
                                public String getProgressDisplay(@NotNull MemberHolder memberHolder) {
                                    return ChatColor.GRAY + String.valueOf((int) getValue(memberHolder)) + '/' + (int) required;
                                }

                                @Override
                                public float getValue(@NotNull MemberHolder memberHolder) {
                                    // Assumes the holder is a Nation and reports one less than its
                                    // land count, so a nation with 3 lands reports 2.
                                    return ((Nation) memberHolder).getLands().size() - 1F;
                                }
                            };

                            break;
                        case "chunks":
                            requiredFloat = Math.max(section.getInt("required", 0), 0);

                            if (requiredFloat == 0)
                                continue;

                            requirement = new me.selsarel.lands.api.levels.Requirement(Lands.getPlugin(), name, title, description, requiredFloat, String.valueOf((int) requiredFloat)) {

                                @Override
                                @NotNull
                                public String getProgressDisplay(@NotNull MemberHolder memberHolder) {
                                    return ChatColor.GRAY + String.valueOf((int) getValue(memberHolder)) + '/' + (int) required;
                                }

                                @Override
                                public float getValue(@NotNull MemberHolder memberHolder) {
                                    return memberHolder.getChunksAmount();
                                }
                            };

                            break;
                        case "balance":
                            final double requiredBalance = Math.max(section.getDouble("required", 0.0), 0.0);

                            if (requiredBalance == 0.0)
                                continue;

                            final String requiredFormated = NumberFormatter.format(requiredBalance);

                            requirement = new me.selsarel.lands.api.levels.Requirement(Lands.getPlugin(), name, title, description, (float) requiredBalance, requiredFormated) {

                                @Override
                                @NotNull
                                public String getProgressDisplay(@NotNull MemberHolder memberHolder) {
                                    // Unlike the land variant, the display formats the float sum
                                    // from getValue.
                                    return ChatColor.GRAY + NumberFormatter.format((double) getValue(memberHolder)) + '/' + NumberFormatter.format(requiredBalance);
                                }

                                @Override
                                public float getValue(@NotNull MemberHolder memberHolder) {
                                    // Sums getBalance() of every land in the nation into a float,
                                    // so an empty land list gives 0.
                                    float balance = 0;

                                    for (Land land : ((Nation) memberHolder).getLands()) {
                                        balance += land.getBalance();
                                    }

                                    return balance;
                                }
                            };

                            break;
                    }
                }


                if (requirement != null)
                    map.put(name, requirement);
            }
        } else if (level != 1) {
            // As with attributes, level 1 may have no requirements without a warning.
            warnLevel(String.valueOf(level), "Requirements are not defined. Add the 'requirements' section to the level configuration.");
        }

        return map;
    }

    @Nullable
    private Sound loadSound(ConfigurationSection config, String path) {
        // An absent or empty path yields null, meaning no sound is played for that change.
        String input = config.getString(path, "");
        if (input.isEmpty()) return null;

        Sound sound;

        try {
            // The configured text is converted to enum-constant form before lookup. An unknown
            // name logs a warning and returns null instead of throwing.
            sound = Sound.valueOf(ConfigUtil.toEnumName(input));
        } catch (IllegalArgumentException exception) {
            log(Level.WARNING, "Invalid sound: " + input);
            return null;
        }

        return sound;
    }

    private void warnLevel(String level, String message) {
        // Messages are prefixed with the level key or number, as in "3 -> message".
        log(Level.WARNING, level + " -> " + message);
    }

    // links each level with its predecessor and successor
    private void linkLevels(List<? extends AbstractLevel> levels) {
        // The first level gets no previous level and the last gets no next, since links are set
        // only between consecutive pairs. For levels 1, 2, 3, level 2 is linked to both 1 and 3.
        AbstractLevel lastLevel = null;

        for (AbstractLevel level : levels) {
            if (lastLevel != null) {
                level.setPrevious(lastLevel);
                lastLevel.setNext(level);
            }

            lastLevel = level;
        }
    }
}
