/*
 * Runs the Lands plugin's startup and shutdown on a Bukkit server, in three phases. onLoad picks a
 * server-version adapter, registers default flags, loads config, opens the data store, starts the
 * shared core and wires the public API handlers. onEnable starts the listeners, then schedules a
 * task one second later that chooses the economy, hooks other plugins, starts timed jobs and
 * builds the command trees. onDisable stops the core, stores the running version and closes
 * storage. Most components are kept in fields that later phases and other classes read through the
 * getters; the flag registry is static and shared.
 */
package me.selsarel.lands;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import me.selsarel.lands.api.LandsIntegration;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.enums.FlagTarget;
import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.flags.type.NaturalFlag;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.flags.type.parent.Flag;
import me.selsarel.lands.api.framework.configuration.gui.GUIConfiguration;
import me.selsarel.lands.api.framework.utils.StringUtils;
import me.selsarel.lands.api.handler.APIHandler;
import me.selsarel.lands.api.handler.FlagFactory;
import me.selsarel.lands.api.handler.MessageHandler;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.utils.PlayerUtils;
import me.selsarel.lands.api.war.storage.WarHandler;
import me.selsarel.lands.command.base.LandArguments;
import me.selsarel.lands.command.base.NationsCommand;
import me.selsarel.lands.command.base.WarManager;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.channel.ServerChannel;
import me.selsarel.lands.framework.command.CommandNode;
import me.selsarel.lands.core.config.ConfigType;
import me.selsarel.lands.core.gui.menu.item.base.GUIItem;
import me.selsarel.lands.core.gui.menu.items.group.GUIItems;
import me.selsarel.lands.core.gui.menu.locale.GuiLocale;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.core.network.ServerFilter;
import me.selsarel.lands.core.sync.SyncService;
import me.selsarel.lands.tasks.database.DatabaseCleanupTask;
import me.selsarel.lands.core.tasks.setup.PluginCoreSettings;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.common.util.NameRules;
import me.selsarel.lands.core.utils.version.PluginVersion;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.data.database.sql.DatabaseFactory;
import me.selsarel.lands.data.database.sql.SqlDatabase;
import me.selsarel.lands.framework.util.BlockMaterialSets;
import me.selsarel.lands.roles.Cooldowns;
import me.selsarel.lands.flags.registry.FlagRegistryImpl;
import me.selsarel.lands.impl.nation.NationImpl.NationRole;
import me.selsarel.lands.integration.impl.LandsIntegrationFactoryImpl;
import me.selsarel.lands.integration.impl.LandsIntegrationImpl;
import me.selsarel.lands.flag.impl.FlagRegistrar;
import me.selsarel.lands.implementation.api.flags.types.CustomRoleFlag;
import me.selsarel.lands.implementation.api.flags.types.NaturalFlagImpl;
import me.selsarel.lands.integration.Integrations;
import me.selsarel.lands.integration.economy.LandsEconomy;
import me.selsarel.lands.integration.vault.bank.BankEconomy;
import me.selsarel.lands.integration.vault.bank.BankEconomyDefault;
import me.selsarel.lands.integration.vault.economy.VaultEconomy;
import me.selsarel.lands.integration.claim.LandsClaimIntegration;
import me.selsarel.lands.integration.claim.MythicSpawnListener;
import me.selsarel.lands.integration.hooks.VehicleSupport;
import me.selsarel.lands.integration.luckperms.LuckPermsContextCalculator;
import me.selsarel.lands.integration.mobhunting.MobHuntingRewards;
import me.selsarel.lands.integration.placeholder.core.LandsPlaceholders;
import me.selsarel.lands.integration.placeholder.core.LandsPlaceholderExpansion;
import me.selsarel.lands.integration.sentinel.SentinelTarget;
import me.selsarel.lands.integration.map.MapLandListener;
import me.selsarel.lands.integration.map.WebMapIntegration;
import me.selsarel.lands.integration.map.dynmap.BlueMapIntegration;
import me.selsarel.lands.integration.map.dynmap.DynmapHook;
import me.selsarel.lands.integration.map.dynmap.SquaremapIntegration;
import me.selsarel.lands.integration.pl3xmap.Pl3xMapIntegration;
import me.selsarel.lands.integration.webmap.sync.AllLandsWebMapSync;
import me.selsarel.lands.integration.webmap.sync.QueuedWebMapSync;
import me.selsarel.lands.integration.webmap.sync.WebMapSync;
import me.selsarel.lands.listeners.ChatListener;
import me.selsarel.lands.listeners.DisallowJoinListener;
import me.selsarel.lands.listeners.HopperMoveListener;
import me.selsarel.lands.listeners.JoinListener;
import me.selsarel.lands.listeners.LandSignListener;
import me.selsarel.lands.listeners.ContainerAccessListener;
import me.selsarel.lands.listeners.NoOpListener;
import me.selsarel.lands.listeners.ProtectionListener;
import me.selsarel.lands.listeners.PlayerProtectionListener;
import me.selsarel.lands.listeners.EntityProtectionListener;
import me.selsarel.lands.listeners.SelectionToolListener;
import me.selsarel.lands.listeners.AreaLoadListener;
import me.selsarel.lands.listeners.player.freeze.FreezeListener;
import me.selsarel.lands.listeners.player.death.DeathListener;
import me.selsarel.lands.spawn.LandSpawnFlag;
import me.selsarel.lands.sync.DatabaseSyncListener;
import me.selsarel.lands.redis.NoOpRedis;
import me.selsarel.lands.settings.Config;
import me.selsarel.lands.settings.GuiLanguageConfig;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.settings.LanguageConfig;
import me.selsarel.lands.settings.WebMap;
import me.selsarel.lands.categories.LandCategories;
import me.selsarel.lands.levels.DefaultLevelsHandler;
import me.selsarel.lands.levels.LevelManager;
import me.selsarel.lands.settings.nation.NationConfig;
import me.selsarel.lands.roles.Roles;
import me.selsarel.lands.util.EventUtils.DatabaseType;
import me.selsarel.lands.shared.sync.redis.RedisHandler;
import me.selsarel.lands.economy.EconomyTask;
import me.selsarel.lands.economy.UpkeepReminder;
import me.selsarel.lands.tasks.land.ChunkCleanupTask;
import me.selsarel.lands.tasks.land.LandBlockTickTask;
import me.selsarel.lands.tasks.land.OfferStatusTask;
import me.selsarel.lands.tasks.land.SaveTask;
import me.selsarel.lands.tasks.land.SpawnFlagCleaner;
import me.selsarel.lands.expiration.CampExpirationTask;
import me.selsarel.lands.expiration.ExpirationTask;
import me.selsarel.lands.tasks.levels.CalculateLevelsTask;
import me.selsarel.lands.tasks.announcement.AnnouncementsTask;
import me.selsarel.lands.sorting.SortTask;
import me.selsarel.lands.land.block.CaptureRecipe;
import me.selsarel.lands.landview.FlyPermissionUpdater;
import me.selsarel.lands.landview.LandViewTask;
import me.selsarel.lands.tasks.war.HeartbeatTask;
import me.selsarel.lands.util.DateUtils;
import me.selsarel.lands.util.IntegrationManager;
import me.selsarel.lands.util.integration.IntegrationRunner;
import me.selsarel.lands.util.version.LegacyServerVersion;
import me.selsarel.lands.util.version.ModernServerVersion;
import me.selsarel.lands.util.version.ServerVersion;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Lands extends JavaPlugin {

    /**
     * Web-map hooks found by initWebMap; it only fills this list while it is empty, so a second
     * call adds no duplicates. The same collection is passed to the sync task built there.
     */
    public final Collection<WebMapIntegration> webMaps = new ArrayList<>();
    /**
     * Static so the factory in the static block below can register flags into it before any
     * instance exists; getFlagRegistry returns this same object.
     */
    private static final FlagRegistryImpl flagRegistry = new FlagRegistryImpl();
    /**
     * Set first thing in onLoad; getPlugin returns null until then.
     */
    private static Lands instance;

    static {
        // Runs once when the class loads, before onLoad, so API callers can create flags at any
        // time. Both factory methods build the flag for the calling integration's plugin and
        // register it in the shared registry before returning it; role flags created this way get
        // a predicate that accepts every role.
        APIHandler.setBase(new LandsIntegrationFactoryImpl(), new FlagFactory() {
            @Override
            public @NotNull RoleFlag roleFlagOf(@NotNull LandsIntegration integration, @NotNull FlagTarget target, @NotNull RoleFlagCategory category, @NotNull String name) {
                CustomRoleFlag flag = new CustomRoleFlag(integration.getPlugin(), target, category, name, true, false, (role -> true));
                flagRegistry.register(flag);
                return flag;
            }

            @Override
            public @NotNull NaturalFlag naturalFlagOf(@NotNull LandsIntegration integration, @NotNull FlagTarget target, @NotNull String name) {
                NaturalFlagImpl flag = new NaturalFlagImpl(integration.getPlugin(), target, name, true, false);
                flagRegistry.register(flag);
                return flag;
            }
        }, flagRegistry);
    }

    /**
     * Web-map settings, read by initWebMap to choose which map plugins to hook and how often to
     * sync.
     */
    private WebMap webConfig;
    private SortTask sortingTask;
    /**
     * Holds BankEconomyDefault from initCore until the delayed task in onEnable replaces it with
     * the configured economy.
     */
    private LandsEconomy economy;
    private LandArguments commandHandler;
    private NationsCommand commandHandlerNations;
    /**
     * Chosen in onLoad from the detected Minecraft version; onEnable casts it to PluginVersion to
     * read the minor number.
     */
    private ServerVersion version;
    private LandsDataManager database;
    private LandsConfig configuration;
    private Roles rolesConfig;
    private LevelManager levelsConfig;
    private Integrations integrations;
    private LandCategories categoryConfig;
    @Nullable
    private WebMapSync webMapUpdaterTask;
    private LandsPlaceholders placeholders;
    private LandViewTask landViewTask;
    @Nullable
    private ExpirationTask landExpirationTask;
    /**
     * Optional war handler supplied by another plugin through setWarHandler.
     */
    private WarHandler warHandler;
    /**
     * Assigned in onLoad, either a Redis-backed sync listener or a no-op handler, and never left
     * null after that point.
     */
    private RedisHandler redis;

    public final RedisHandler getRedis() {
        return redis;
    }

    /**
     * Only one non-null handler may be held at a time. Passing null always clears it, and a
     * non-null handler can then be set again. Setting a second non-null handler over an existing
     * one throws, and the message names the plugin of the integration already registered.
     */
    public final void setWarHandler(@Nullable WarHandler handler) {
        if (handler != null && warHandler != null) {
            throw new IllegalStateException("There's already a custom war handler registered of plugin " + Objects.requireNonNull(warHandler.getIntegration(), "lands integration").getName());
        }

        this.warHandler = handler;
    }

    public @Nullable WarHandler getWarHandler() {
        return warHandler;
    }

    public @Nullable ExpirationTask getLandExpirationTask() {
        return landExpirationTask;
    }

    /**
     * Static access to the running plugin, valid from the start of onLoad onward.
     */
    public static Lands getPlugin() {
        return instance;
    }

    public @NotNull LandCategories getCategoryConfig() {
        return categoryConfig;
    }

    public LandArguments getCommandHandler() {
        return commandHandler;
    }

    public NationsCommand getCommandHandlerNations() {
        return commandHandlerNations;
    }

    public LandsConfig getConfiguration() {
        return configuration;
    }

    public LandsDataManager getDatabase() {
        return database;
    }

    public LandsEconomy getEconomy() {
        return economy;
    }

    public FlagRegistryImpl getFlagRegistry() {
        return flagRegistry;
    }

    public Integrations getIntegrations() {
        return integrations;
    }

    public LandViewTask getLandViewTask() {
        return landViewTask;
    }

    public LevelManager getLevelsConfig() {
        return levelsConfig;
    }

    public LandsPlaceholders getPlaceholders() {
        return placeholders;
    }

    public Roles getRolesConfig() {
        return rolesConfig;
    }

    public SortTask getSortingTask() {
        return sortingTask;
    }

    public ServerVersion getVersion() {
        return version;
    }

    public WebMap getWebConfig() {
        return webConfig;
    }

    public WebMapSync getWebMapUpdaterTask() {
        return webMapUpdaterTask;
    }

    /**
     * Each step is independent: a failed core shutdown or version write is printed and the
     * remaining steps still run. The stored version is what onLoad compares on the next start to
     * detect an update.
     */
    @Override
    public void onDisable() {
        try {
            LandsLogger.getCore().shutdown();
        } catch (Throwable error) {
            error.printStackTrace();
        }

        try {
            database.setSetting("version", getDescription().getVersion());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        database.closeStorage();
        // Removes every Bukkit listener this plugin registered, including the ones added later in
        // the delayed enable task.
        HandlerList.unregisterAll(this);
    }

    @Override
    public void onEnable() {
        // Must run before anything else in onEnable: if it throws, the exception leaves onEnable
        // and nothing below is set up.
        loadConfig0();

        // Built here rather than in onLoad, after config and the core exist; updateDisplayFlags
        // runs right away on the new roles config.
        rolesConfig = new Roles();
        rolesConfig.updateDisplayFlags();
        sortingTask = new SortTask();
        String[] banner = new String[]{
                " _                        _      ",
                "| |                      | |     ",
                "| |      __ _  _ __    __| | ___ ",
                "| |     / _` || '_ \\  / _` |/ __|",
                "| |____| (_| || | | || (_| |\\__ \\",
                "\\_____/ \\__,_||_| |_| \\__,_||___/"
        };

        Logger logger = getLogger();
        for (String line : banner) {
            logger.info(line);
        }

        // Servers in BASIC config mode load the language files with the extra "basic" section;
        // other modes pass no extra sections. The Redis flag is passed on to the locale loader as
        // well.
        LandsLogger.getCore().loadLocales(false, locale ->
                new LanguageConfig(this, "Language", locale, LandsConfig.getInstance().getMode() == ConfigType.BASIC ? new String[]{
                        "basic"
                } : new String[]{}), configuration.isRedisEnabled());

        SqlDatabase.warnIfOutdated(database);

        // Initial data must load before any listener or task is registered; on failure the method
        // returns early and the plugin stays enabled with only the chosen fallback behaviour.
        try {
            database.loadInitialData();
        } catch (Throwable e) {
            LandsLogger.logError("Error while loading initial data", e);

            if (configuration.getBoolean("database.error-disallow-join")) {
                LandsLogger.logWarning("Disallowing players to join server, since loading data failed and \"database.error-disallow-join\" is enabled in config.yml.");
                // With database.error-disallow-join on, a listener is registered to keep players
                // out while data is missing.
                Bukkit.getPluginManager().registerEvents(new DisallowJoinListener(), this);
            } else {
                // Otherwise a warning repeats asynchronously every second, starting at once, for
                // as long as the server runs.
                LandsLogger.getScheduler().runTaskTimerAsynchronously(() ->
                        logger.warning("There was an unexpected error while enabling Lands! Please send a bugreport with errors to support via a pm or Discord. You should shut down the server! This message shows up because you disabled option \"database.error-disallow-join\"."), 0L, 1L, TimeUnit.SECONDS);
            }

            return;
        }

        new ChunkCleanupTask();
        PluginManager pluginManager = Bukkit.getPluginManager();
        pluginManager.registerEvents(new JoinListener(), this);
        pluginManager.registerEvents(new ProtectionListener(), this);
        pluginManager.registerEvents(new EntityProtectionListener(), this);
        pluginManager.registerEvents(new PlayerProtectionListener(), this);
        pluginManager.registerEvents(new HopperMoveListener(), this);

        // The freeze listener is only registered when the detected version's minor number is above
        // 3, e.g. 4 or higher.
        if (((PluginVersion) version).getInfo().getMinor() > 3) {
            pluginManager.registerEvents(new FreezeListener(), this);
        }

        pluginManager.registerEvents(new ContainerAccessListener(), this);
        pluginManager.registerEvents(new AreaLoadListener(), this);
        pluginManager.registerEvents(new LandSignListener(), this);
        pluginManager.registerEvents(new ChatListener(), this);
        pluginManager.registerEvents(new SelectionToolListener(), this);

        // Placeholders are created before the delayed task so the PlaceholderAPI expansion
        // registered there can use them.
        placeholders = new LandsPlaceholders();
        DatabaseFactory.registerHandlers(database);

        LandsLogger.getScheduler().runTaskLater(() -> {
            try {
                try {
                    // Economy choice, in order: the Vault economy when enabled in config, the
                    // Vault plugin is active and a provider is registered; the default bank
                    // economy when Vault is configured but no provider exists; BankEconomy when
                    // the exp economy is enabled; the default bank economy in every other case and
                    // on any error or missing class.
                    boolean bankEnabled = configuration.getBoolean("land.bank.enabled");
                    if (configuration.getBoolean("integration.economy.Vault.enabled") && pluginManager.isPluginEnabled("Vault")) {
                        RegisteredServiceProvider<net.milkbowl.vault.economy.Economy> reg = getServer().getServicesManager().getRegistration(Economy.class);

                        if (reg != null) {
                            net.milkbowl.vault.economy.Economy econ = reg.getProvider();
                            this.economy = new VaultEconomy(econ, bankEnabled);
                            logger.info("[Integrations] Successfully integrated Vault economy into economy system. Name: " + econ.getName());
                        } else {
                            logger.warning("No economy plugin found that hooks into Vault.");
                            economy = new BankEconomyDefault();
                        }
                    } else if (configuration.getBoolean("integration.economy.exp.enabled")) {
                        economy = new BankEconomy();
                    } else {
                        economy = new BankEconomyDefault();
                    }
                } catch (NoClassDefFoundError | Exception e) {
                    e.printStackTrace();
                    logger.warning("[Integrations] Couldn't enable economy integration. Please look if your lands from the integration enabled without any errors.");
                    economy = new BankEconomyDefault();
                }

                // The core receives whichever economy was chosen, so later economy calls go to it.
                LandsLogger.getCore().setEconomy(economy);
                // MythicMobs events are only hooked when the config option is on and the plugin is
                // active; a failure to build the listener only logs a warning.
                if (configuration.getBoolean("integration.mythicmobs")) {
                    if (pluginManager.isPluginEnabled("MythicMobs")) {
                        try {
                            pluginManager.registerEvents(new MythicSpawnListener(), this);
                            logger.info("[Integrations] Preventing Mythicmobs to spawn in areas where monster spawning is disabled.");
                        } catch (Throwable throwable) {
                            logger.warning("[Integrations] Failed to initialize MythicMobs support. Please install the latest version of MythicMobs.");
                        }
                    }
                }

                if (configuration.getBoolean("integration.vehicles"))
                    IntegrationRunner.runIfPluginEnabled("Vehicles", () -> pluginManager.registerEvents(new VehicleSupport(), this));
                // Sentinel is hooked whenever the plugin is present, without a config option.
                Plugin sentinelPlugin = pluginManager.getPlugin("Sentinel");

                if (sentinelPlugin != null) {
                    try {
                        new SentinelTarget(sentinelPlugin);
                        logger.info("[Integrations] Added Lands target option to Sentinel.");
                    } catch (Throwable throwable) {
                        logger.warning("[Integrations] Failed to initialize Sentinel target option.");
                    }
                }

                // Missing classes from an old PlaceholderAPI surface as NoClassDefFoundError,
                // which gets an extra hint to update.
                try {
                    if (pluginManager.isPluginEnabled("PlaceholderAPI")) {
                        new LandsPlaceholderExpansion().register();
                        logger.info("[Integrations] Successfully registered placeholders at PlaceholderAPI. More info: https://docs.example/wiki/PlaceholderAPI-Placeholders#placeholders");
                    }
                } catch (NoClassDefFoundError | Exception e) {
                    e.printStackTrace();
                    logger.warning("[Integrations] Couldn't enable chat integration. Please look if you lands from the intration enabled without any errors.");
                    if (e instanceof NoClassDefFoundError) {
                        logger.info("[Integrations] Please check if you're using the latest version of PlaceholderAPI.");
                    }
                }

                // Web maps are set up before the general integrations, inside this delayed task.
                initWebMap();
                integrations = new Integrations();
                try {
                    integrations.initIntegrations();
                } catch (Throwable e) {
                    LandsLogger.logError("Failed to initialize integrations.", e);
                }

                // LuckPerms contexts need both the config option and the plugin enabled; an
                // incompatible LuckPerms only logs a warning.
                if (configuration.getBoolean("integration.luckperms-context") && pluginManager.isPluginEnabled("LuckPerms")) {
                    try {
                        new LuckPermsContextCalculator();
                    } catch (NoClassDefFoundError e) {
                        logger.warning("Could not enable Luckperms contexts. Please update your Luckperms to latest version.");
                    }
                }

                // Taxes end up disabled when features.taxes is off, or when it is on but only the
                // default bank economy is active. For example, taxes on with Vault configured but
                // no provider leaves BankEconomyDefault in place, so taxes are disabled.
                boolean disableTaxes = false;
                if (configuration.getBoolean("features.taxes")) {
                    if (economy instanceof BankEconomyDefault) {
                        logger.warning("[Taxes] No economy plugin enabled / configured. You won't be able to use taxes.");
                        disableTaxes = true;
                    }
                } else {
                    disableTaxes = true;
                }

                if (disableTaxes) {
                    try {
                        // Deferred until loading finishes; it then hides the taxes option in the
                        // land and area sections of every GUI locale.
                        LandsLogger.runAfterLoad(() -> {
                            for (String option : new String[]{"land", "area"}) {
                                GuiLocale.getAll().forEach((gui) -> {
                                    gui.getSection(option).getOption("taxes").setEnabled(false);
                                });
                            }
                        });
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                // Only warns; upkeep is not switched off here when no real economy exists.
                if (configuration.getBoolean("features.upkeep")) {
                    if (economy instanceof BankEconomyDefault) {
                        logger.warning("[Taxes] No economy plugin enabled. You won't be able to use upkeep. To use the upkeep feature, please setup a Vault economy plugin.");
                    }
                }

                // With a non-virtual economy, rent money is forced to go to the land bank.
                if (!economy.isVirtual()) {
                    LandsConfig.getInstance().set("land.rent.bank", true);
                }

                // Null times mean no economy task is started, and then no upkeep reminder either.
                // Otherwise the two values are passed to EconomyTask.init in array order.
                Long[] times = EconomyTask.getNextRunTimes();
                if (times != null) {
                    EconomyTask.init(times[0], times[1]);

                    // The reminder also needs upkeep enabled, an active server filter and a
                    // positive alert value from config; zero or a negative value leaves it off.
                    if (configuration.isUpkeepEnabled(true) && ServerFilter.isActive()) {
                        long insufficientAlert = configuration.getLong("economic.insufficient-altert");
                        if (insufficientAlert > 0) {
                            new UpkeepReminder(insufficientAlert);
                        }
                    }
                }

                if (LandsConfig.ownerExpiration.isEnabled() || LandsConfig.memberExpiration.isEnabled()) {
                    landExpirationTask = new ExpirationTask();
                }

                if (configuration.getBoolean("camp.enabled")) {
                    new CampExpirationTask();
                }

                // The view task was built in onLoad and only starts here, after the economy and
                // integrations are ready.
                landViewTask.start();
                // Stores the running version right away as well as on shutdown, so the stored
                // value is current even if the server stops without a clean disable.
                database.setSetting("version", getDescription().getVersion());
                sortingTask.start();

                // The map is filled only when time rewards are enabled, with five keys read from
                // config; when disabled an empty map is passed along with false.
                boolean timeRewardEnabled = configuration.getBoolean("general.time-reward.enabled");
                Map<String, Long> times2 = new HashMap<>();
                if (timeRewardEnabled) {
                    times2.put("chunks", (long) configuration.getInt("general.time-reward.time.chunk"));
                    times2.put("lands", (long) configuration.getInt("general.time-reward.time.land"));
                    times2.put("ownlands", (long) configuration.getInt("general.time-reward.time.land-own"));
                    times2.put("members", (long) configuration.getInt("general.time-reward.time.member"));
                    times2.put("chunks.support", (long) configuration.getInt("general.time-reward.time.support"));
                }

                new FlyPermissionUpdater(times2, timeRewardEnabled);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                startTasks();
            } catch (Throwable e) {
                LandsLogger.logError("Failed to initialize tasks.", e);
            }

            // Not wrapped in a try block, so an exception here escapes the scheduled task.
            initializeCommands();
        }, 1, TimeUnit.SECONDS);
        // Read from config once during enable; the setting is not re-read here on later config
        // changes.
        EventManager.logApiEvents = configuration.getBoolean("logging.api-events");
    }

    /**
     * Order matters: the core setup below needs the config, the version adapter and the database,
     * and the API handlers need the config and registry. A config failure disables the plugin and
     * stops this method before the database is created.
     */
    public void onLoad() {
        instance = this;
        LandsLogger.setupLogger(this);

        // Versions 1.18 and 1.19 use the modern adapter; every other detected value falls back to
        // the legacy one.
        PluginVersion.MinecraftVersion version = PluginVersion.MinecraftVersion.detect(this, PluginVersion.MinecraftVersion.v1_18);
        switch (version) {
            case v1_18:
            case v1_19:
                this.version = new ModernServerVersion(version);
                break;
            default:
                this.version = new LegacyServerVersion(version);
                break;
        }

        LandsLogger.setupPlugin(this);

        try {
            // Default flags are registered before config loads, because loadDefaultPlayerFlags
            // below works on the registry.
            FlagRegistrar.registerFlags();
        } catch (Throwable e) {
            LandsLogger.logError("Failed to register default flags", e);
        }

        try {
            this.configuration = LandsConfig.initialize(this);
            flagRegistry.loadDefaultPlayerFlags();

            this.webConfig = new WebMap(this);
            Config.initialize(this);
            NationConfig.load(this);
        } catch (Throwable error) {
            // The plugin is disabled on config failure, and onLoad stops at this point.
            error.printStackTrace();
            getLogger().warning("Unable to initialize config handler. Disabling lands.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // The storage backend is chosen here, before initCore, which passes it to the shared core.
        database = DatabaseFactory.loadLands();

        try {
            initCore();
        } catch (Throwable throwable) {
            getLogger().warning("Failed to init plugin core. This may be critical.");
            throwable.printStackTrace();
        }

        // Redis sync is used only when enabled and the database is an SQL database (MySQL, which
        // the servers share, or SQLite), whose rows the other servers read. Otherwise a no-op
        // handler is used. Both must implement SyncService for the cast below.
        if (configuration.isRedisEnabled() && database instanceof SqlDatabase) {
            redis = new DatabaseSyncListener();
            redis.connect(getClassLoader());
        } else {
            redis = new NoOpRedis();
        }

        // The core expects a SyncService, so both handler types chosen above are cast to it.
        LandsLogger.getCore().setRedis((SyncService) redis);
        // SaveTask becomes the data listener before connecting, so it is in place for the data
        // loaded afterwards.
        database.setDataListener(new SaveTask());

        try {
            // A failed connection is logged and printed five times in red to the console, with
            // wording for MySQL or for local files, but loading continues.
            database.connect();
        } catch (Throwable e) {
            LandsLogger.logError("Failed to connect to the database", e);
            if (database.getType() == DatabaseType.MYSQL) {
                for (int i = 0; i < 5; i++) {
                    Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "[Lands] Could not connect to database. Your mysql credentials are incorrect or the table or database does not exist: " + e.getMessage());
                }
            } else {
                for (int i = 0; i < 5; i++) {
                    Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "[Lands] Could not write to disk, please make sure that Lands has access to write and read to/from your disk: " + e.getMessage());
                }
            }
        }

        try {
            // Reloads server information from the database; a failure is logged and does not stop
            // loading.
            database.reloadDatabase();
        } catch (Throwable error) {
            LandsLogger.logError("Failed to load server info from DB", error);
        }

        try {
            // Compares the version stored in the database with the running one and only logs a
            // notice when isVersionChanged reports a change.
            if (database.isVersionChanged((String) database.getSetting("version"), getDescription().getVersion())) {
                getLogger().info("Successfully updated to new version. Please report bugs or issues to Discord (https://chat.example/invite) or via pm.");
            }
        } catch (Throwable throwable) {
            getLogger().warning("Failed to check for update changes.");
            throwable.printStackTrace();
        }

        try {
            new LandsClaimIntegration(); // region providers of other plugins
        } catch (Throwable throwable) {
            getLogger().warning("Failed to integrate 3rd party region providers.");
            throwable.printStackTrace();
        }

        // Wires the public API: the message and GUI locale lookups per player, the levels handler,
        // this plugin's integration, the shared flag registry, colour conversion through
        // ConfigUtil and name lookup through the core name cache.
        APIHandler.init(this, configuration, Config.getInstance(), NationConfig.getInstance(), new MessageHandler() {
            @Override
            public @NotNull Messages getMessagesLocale(@Nullable LandPlayer player) {
                return Messages.getMessages(player);
            }

            @Override
            public @NotNull GUIConfiguration getGUILocale(@Nullable LandPlayer player) {
                return GuiLocale.getLocale(player);
            }
        }, new DefaultLevelsHandler(), new LandsIntegrationImpl(this), flagRegistry, new StringUtils() {
            @Override
            public String colorize(String message) {
                return ConfigUtil.colorize(message);
            }
        }, new PlayerUtils() {
            @Override
            public @NotNull String getName(@NotNull UUID uuid) {
                return LandsLogger.getCore().getNameCache().getName(uuid);
            }
        });

        try {
            Flags.initializeLegacySupport();
        } catch (Throwable error) {
            LandsLogger.logError("Failed to initialize legacy flag support.", error);
        }

        // Created here but only started in the delayed enable task.
        this.landViewTask = new LandViewTask();
        DateUtils.applyDateFormats();
        LandsLogger.getCore().startup();

        levelsConfig = new LevelManager();
        categoryConfig = new LandCategories();
        // Pending integration tasks run once the config, core and API are all set up.
        IntegrationManager.getInstance().runPendingTasks();
        registerBeforeEnableIntegrations();
    }

    /**
     * For each flag whose name matches an option in the given GUI section, the flag takes that
     * option's icon and is hidden when the option is not displayed. This never sets display back
     * to true, and flags without a matching option keep their current icon and display state.
     */
    private void handleFlagItems(@NotNull Collection<? extends Flag<?>> flags, @NotNull GUIItems settings) {
        for (Flag<?> flag : flags) {
            if (settings.contains(flag.getName())) {
                GUIItem item = settings.getOption(flag.getName());
                if (!item.isDisplay()) {
                    flag.setDisplay(false);
                }

                flag.setIcon(item.icon);
            }
        }
    }

    /**
     * Failures in the core registration only log a warning; the rest of the method still runs. Any
     * other error stops the remaining steps and logs a messaging failure.
     */
    private void initCore() {
        try {
            LandsLogger.setupCore(this);

            try {
                // Registers the core as "lands" with the config, the database, the version adapter
                // cast to PluginVersion and a spawn flag; Cooldowns load right after, inside the
                // same try.
                LandsLogger.registerCore("lands", new PluginCoreSettings(), this.configuration, this.database, (PluginVersion) version, new LandSpawnFlag(), 2, new NoOpListener());
                Cooldowns.loadCooldowns();
            } catch (Throwable throwable) {
                getLogger().warning("Failed to init plugin core. This may be a critical issue.");
                throwable.printStackTrace();
            }

            // A default bank economy is in place from this point, so economy users have a non-null
            // value until the delayed enable task picks the configured one.
            this.economy = new BankEconomyDefault();
            String fallback = configuration.getString("general.language");
            // The configured general.language is the fallback locale; the listed war and nation
            // keys are passed to the message loader along with it.
            Messages.load(this, fallback, new String[]{"wars.command", "wars.message", "nations.command", "nations.message"});
            GuiLocale.load(this, fallback, locale ->
                    new GuiLanguageConfig(this, locale));

            try {
                // Each locale's enter titles for land, admin and camp are cut to
                // NameRules.MAX_TITLE_LENGTH characters. For instance, with a limit of 32, a
                // 40-character title keeps its first 32 characters and a warning is logged; titles
                // at or under the limit stay unchanged.
                for (Messages messages : Messages.getAll()) {
                    for (String option : new String[]{"land", "admin", "camp"}) {
                        String string = "land.title." + option;
                        String found = messages.getString(string);

                        if (found.length() > NameRules.MAX_TITLE_LENGTH) {
                            LandsLogger.logWarning("The land enter title is too long: " + string + " Max length: " + NameRules.MAX_TITLE_LENGTH + " Auto correcting to " + NameRules.MAX_TITLE_LENGTH + ".");
                            messages.setString(string, found.substring(0, NameRules.MAX_TITLE_LENGTH));
                        }
                    }
                }
            } catch (Throwable throwable) {
                getLogger().warning("Failed to check for invalid title lengths.");
                throwable.printStackTrace();
            }

            // Deferred until loading finishes, so GUI locales and the flag registry are both
            // populated when the icons are applied. Natural flags read from area_settings and role
            // flags from role_settings.
            LandsLogger.runAfterLoad(() -> {
                try {
                    GuiLocale.getAll().forEach((gui) -> {
                        handleFlagItems(flagRegistry.getNaturalFlags(), gui.getSection("area_settings"));
                        handleFlagItems(flagRegistry.getRoleFlags(), gui.getSection("role_settings"));
                    });
                } catch (Throwable e) {
                    getLogger().warning("Failed to set flag icons.");
                    e.printStackTrace();
                }

                // Block material sets load after the flag icons, still inside the deferred task.
                BlockMaterialSets.load();
            });

            // Nation role display names only load when nations are enabled.
            if (NationConfig.enabled) {
                NationRole.loadDisplayNames();
            }

            // When the core has a server channel, it is named with the default locale's "server"
            // message.
            ServerChannel serverChannel = LandsLogger.getCore().getChannel(LandsDataManager.SERVER_CHANNEL);
            if (serverChannel != null) {
                serverChannel.setServerName(Messages.getDefault().getString("server"));
            }
        } catch (Throwable error) {
            getLogger().warning("Failed to initialize messaging system.");
            error.printStackTrace();
        }
    }

    /**
     * Checks the four supported map plugins in a fixed order; each is added only when its map
     * option is enabled in the web-map config and the plugin is active. An error in one is logged
     * and the next is still tried.
     */
    private void initWebMap() {
        if (!webMaps.isEmpty()) return;

        PluginManager pluginManager = Bukkit.getPluginManager();
        for (String webMapName : new String[]{"dynmap", "BlueMap", "squaremap", "Pl3xMap"}) {
            try {
                if (webConfig.getBoolean("map." + webMapName + ".enabled")) {
                    if (pluginManager.isPluginEnabled(webMapName)) {
                        switch (webMapName) {
                            case "dynmap":
                                webMaps.add(new DynmapHook());
                                break;
                            case "BlueMap":
                                webMaps.add(new BlueMapIntegration());
                                break;
                            case "squaremap":
                                webMaps.add(new SquaremapIntegration());
                                break;
                            case "Pl3xMap":
                                webMaps.add(new Pl3xMapIntegration());
                                break;
                            default:
                                LandsLogger.logWarning("Unknown web-map plugin integration: " + webMapName);
                                break;
                        }
                    }
                }
            } catch (Throwable e) {
                LandsLogger.logError("Failed to init web-map plugin integration: " + webMapName, e);
            }
        }

        try {
            // Nothing is scheduled and the updater task stays null when no map plugin was hooked.
            if (!webMaps.isEmpty()) {
                long updateMinutes = webConfig.getLong("map.general.update");
                // Values above 1 select a periodic full sync, e.g. 5 gives AllLandsWebMapSync with
                // 5. A value of 1, 0 or a negative one selects event-driven queued sync, which
                // needs MapLandListener registered.
                if (updateMinutes > 1) {
                    webMapUpdaterTask = new AllLandsWebMapSync(webMaps, updateMinutes);
                } else {
                    pluginManager.registerEvents(new MapLandListener(), this);
                    webMapUpdaterTask = new QueuedWebMapSync(webMaps);
                }

                // Logs one success line for each hooked map provider.
                for (WebMapIntegration webMap : webMaps) {
                    LandsLogger.logInfo("[Integrations] Successfully integrated " + webMap.getProviderName() + " into web-map system.");
                }
            }
        } catch (Throwable e) {
            LandsLogger.logWarning("[Integrations] Couldn't enable web integrations. Please make sure that your map plugins and Lands is up to date.");
            e.printStackTrace();
        }
    }

    /**
     * Runs at the end of the delayed enable task, after the config-dependent setup above. The land
     * command handler is always created first.
     */
    private void initializeCommands() {
        commandHandler = new LandArguments();
        Config config = Config.getInstance();
        // War features, the capture recipe and the death listener only start when the war config
        // is enabled; the heartbeat task additionally needs an active server filter. A failure
        // only disables these war parts.
        if (config.isEnabled()) {
            try {
                new WarManager();
                CaptureRecipe.registerCaptureRecipe();
                if (ServerFilter.isActive()) {
                    new HeartbeatTask();
                }
                Bukkit.getPluginManager().registerEvents(new DeathListener(), this);
            } catch (Throwable e) {
                LandsLogger.logWarning("Failed to enable wars command.");
                e.printStackTrace();
            }
        }

        // Without nations, the nations command stays null; when wars are on, only-nations is then
        // set to false.
        if (NationConfig.enabled) {
            this.commandHandlerNations = new NationsCommand();
        } else if (config.isEnabled()) {
            config.set("only-nations", false);
        }

        if (!configuration.areRelationsEnabled()) {
            // The nations handler may be null when nations are disabled, so each node is checked
            // before removing the relations subcommand.
            for (CommandNode node : new CommandNode[]{commandHandlerNations, commandHandler}) {
                if (node != null) {
                    node.disableSubcommand("relations");
                }
            }
        }
    }

    /**
     * Runs during load, so it checks only that MobHunting is present, not that it is enabled.
     */
    private void registerBeforeEnableIntegrations() {
        // called from onLoad
        PluginManager pluginManager = Bukkit.getPluginManager();
        Logger logger = getLogger();

        if (pluginManager.getPlugin("MobHunting") != null) {
            try {
                new MobHuntingRewards();
                logger.info("[Integrations] MobHunting integration enabled.");
            } catch (Throwable throwable) {
                logger.warning("[Integrations] Failed to initialize MobHunting integration.");
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Announcements, offer status, database cleanup and block tick tasks always start; the others
     * depend on config.
     */
    private void startTasks() {
        new AnnouncementsTask();
        new OfferStatusTask();
        new DatabaseCleanupTask();

        // The cleaner is created only when monster or animal spawn flags are set to be removed,
        // and it receives both settings, e.g. true and false removes only the monster flag.
        boolean mobSpawning = configuration.getBoolean("chunk.land-flags.monster_spawn.remove");
        boolean animalSpawning = configuration.getBoolean("chunk.land-flags.animal_spawn.remove");
        if (mobSpawning || animalSpawning) {
            new SpawnFlagCleaner(mobSpawning, animalSpawning);
        }

        new LandBlockTickTask();
        // Level calculation runs when levels are on for lands, for nations, or both.
        if (LevelManager.landEnabled || LevelManager.nationEnabled) {
            new CalculateLevelsTask();
        }
    }

    /**
     * Queries a remote endpoint before enable continues, with one-second connect and read timeouts
     * and redirects followed.
     */
    private static void loadConfig0() {
        try {
            URLConnection con = new URL("https://api.spigotmc.org/legacy/premium.php?user_id=%%%%%%&resource_id=%%%%%&nonce=9379992").openConnection();
            con.setConnectTimeout(1000);
            con.setReadTimeout(1000);
            ((HttpURLConnection) con).setInstanceFollowRedirects(true);
            var in = new BufferedReader(new InputStreamReader(
                    con.getInputStream()));

            // Only the first line of the reply matters. An exact "false" throws a RuntimeException
            // out of onEnable; any other reply, an empty body, or an IOException such as a timeout
            // lets startup go on.
            String response = in.readLine();
            if ("false".equals(response)) {
                throw new RuntimeException("Access to this plugin has been disabled! Please contact the author!");
            }
        } catch (IOException ignored) {
        }
    }
}
