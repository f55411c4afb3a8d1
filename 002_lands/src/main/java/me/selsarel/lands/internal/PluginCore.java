package me.selsarel.lands.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Level;

import me.selsarel.lands.api.framework.economy.EconomyIntegration;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.common.TaskScheduler;
import me.selsarel.lands.common.config.ConfigFile;
import me.selsarel.lands.common.hook.hologram.HologramHandler;
import me.selsarel.lands.common.platform.FormsHandler;
import me.selsarel.lands.core.cache.NameCache;
import me.selsarel.lands.core.gui.menu.locale.GuiLocale;
import me.selsarel.lands.core.channel.ServerChannel;
import me.selsarel.lands.core.network.ServerFilter;
import me.selsarel.lands.core.platform.ServerType;
import me.selsarel.lands.core.services.AsyncExecutors;
import me.selsarel.lands.core.sync.SyncService;
import me.selsarel.lands.core.tasks.setup.PluginCoreSettings;
import me.selsarel.lands.core.utils.version.PluginVersion;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.framework.permission.limit.PermissionLimits;
import me.selsarel.lands.framework.handlers.message.MessageCallback;
import me.selsarel.lands.handler.integration.Integration;
import me.selsarel.lands.tasks.TaskManager;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The plug-in core: the services that the whole plug-in reaches through
 * {@link LandsLogger#getCore()}. It is created by {@link LandsLogger#registerCore}, started at the
 * end of onLoad and shut down in onDisable.
 */
public class PluginCore {

    private final Plugin plugin;
    private final String name;
    private final PluginCoreSettings coreSettings;
    private final ConfigFile settings;
    private final LandsDataManager database;
    private final PluginVersion version;
    private final Integration teleportHandler;
    private final MessageCallback messageCallback;
    private final TaskScheduler scheduler;
    private final ServerFilter server;
    private final TaskManager taskManager = new TaskManager();
    private final NameCache nameCache;
    private final FormsHandler formsHandler;
    private final PermissionLimits permissionLimits;
    private final Map<String, ServerChannel> channels = new ConcurrentHashMap<>();

    @Nullable
    private HologramHandler hologramProvider;
    private EconomyIntegration economy;
    private SyncService redis;
    private boolean started;

    public PluginCore(@NotNull Plugin plugin, @NotNull String name, @NotNull PluginCoreSettings coreSettings, @NotNull ConfigFile settings,
                      @NotNull LandsDataManager database, @NotNull PluginVersion version, @NotNull Integration teleportHandler, int threads,
                      @NotNull MessageCallback messageCallback, @NotNull TaskScheduler scheduler, @NotNull ServerFilter server) {
        this.plugin = plugin;
        this.name = name;
        this.coreSettings = coreSettings;
        this.settings = settings;
        this.database = database;
        this.version = version;
        this.teleportHandler = teleportHandler;
        this.messageCallback = messageCallback;
        this.scheduler = scheduler;
        this.server = server;
        this.nameCache = new NameCache(plugin);
        this.formsHandler = new FormsHandler(plugin);
        this.permissionLimits = new PermissionLimits(plugin);

        coreSettings.load(settings);
        AsyncExecutors.setup(name, threads);
        // The channel of this server carries its name to the other servers.
        registerChannel(new ServerChannel(LandsDataManager.SERVER_CHANNEL, server));
    }

    // ---- life cycle --------------------------------------------------------------------------

    /**
     * Starts the services; called once at the end of onLoad.
     */
    public void startup() {
        if (started) {
            return;
        }

        started = true;
        nameCache.start();
        LandsLogger.info("[Core] Started. Server: " + server.getServerName() + " (" + server.getServerType() + ", " + version.getInfo() + ")");
    }

    /**
     * Stops the tasks, closes the channels and the sync service; called in onDisable.
     */
    public void shutdown() {
        started = false;
        taskManager.shutdown();

        try {
            if (redis != null) {
                redis.shutdown();
            }
        } catch (Throwable throwable) {
            LandsLogger.error("Failed to shut down the sync service.", throwable);
        }

        channels.clear();
        nameCache.stop();
        AsyncExecutors.shutdown();
    }

    /**
     * Loads the menu texts of every locale again, each made by the factory, now that the settings
     * that turn menu options off are known. Runs when the plug-in enables, so the tasks waiting
     * for the plug-in or its locales run afterwards.
     *
     * @param async   true to load off the main thread; the tasks waiting for the locales then run
     *                once loading is done
     * @param factory makes the menu texts of a locale
     * @param shared  true when other servers share this server's data; the loaded locales are
     *                then logged, so that differences between the servers can be found
     */
    public void loadLocales(boolean async, @NotNull Function<String, ? extends GuiLocale> factory, boolean shared) {
        LandsLogger.markEnabled();

        Runnable load = () -> {
            try {
                GuiLocale.reload(factory);

                if (shared) {
                    LandsLogger.info("[Core] Menu languages on server " + server.getServerName() + ": " + GuiLocale.getAll());
                }
            } catch (Throwable throwable) {
                LandsLogger.error("Failed to load the language files.", throwable);
            }

            LandsLogger.markLoaded();
        };

        if (async) {
            AsyncExecutors.getExecutor().execute(load);
        } else {
            load.run();
        }
    }

    // ---- the plug-in and its settings --------------------------------------------------------

    @NotNull
    public Plugin getPlugin() {
        return plugin;
    }

    /**
     * The root command name, e.g. "lands"; it is also the permission prefix.
     */
    @NotNull
    public String getCommandName() {
        return name;
    }

    @NotNull
    public String getPermissionPrefix() {
        return name;
    }

    /**
     * The permission of a key, e.g. "teleport.land_spawn" gives "lands.teleport.land_spawn".
     */
    @NotNull
    public String getPermission(@NotNull String key) {
        return name + "." + key;
    }

    /**
     * The main configuration.
     */
    @NotNull
    public ConfigFile getSettings() {
        return settings;
    }

    @NotNull
    public PluginCoreSettings getCoreSettings() {
        return coreSettings;
    }

    @NotNull
    public PluginVersion getVersion() {
        return version;
    }

    @NotNull
    public LandsDataManager getDatabase() {
        return database;
    }

    // ---- services ----------------------------------------------------------------------------

    @NotNull
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @NotNull
    public TaskManager getTaskManager() {
        return taskManager;
    }

    @NotNull
    public NameCache getNameCache() {
        return nameCache;
    }

    @NotNull
    public FormsHandler getFormsHandler() {
        return formsHandler;
    }

    /**
     * The limits given by numbered permissions, and the granting of such permissions.
     */
    @NotNull
    public PermissionLimits getPermissionLimits() {
        return permissionLimits;
    }

    /**
     * The text with the placeholders of PlaceholderAPI filled in for the player, when it is
     * installed; else the text as it is.
     */
    @NotNull
    public String applyPlaceholders(@NotNull Player player, @NotNull String text) {
        if (!plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return text;
        }

        try {
            return PlaceholderAPI.setPlaceholders(player, text);
        } catch (Throwable throwable) {
            LandsLogger.error("Failed to fill in placeholders of PlaceholderAPI.", throwable);
            return text;
        }
    }

    @NotNull
    public ServerType getServerType() {
        return server.getServerType();
    }

    @NotNull
    public String getServerName() {
        return server.getServerName();
    }

    /**
     * The integration that turns teleport requests from other servers into teleports.
     */
    @NotNull
    public Integration getRequestHandler() {
        return teleportHandler;
    }

    /**
     * The handler of the hologram plug-in that is installed, or null when there is none.
     */
    @Nullable
    public HologramHandler getHologramProvider() {
        return hologramProvider;
    }

    @Nullable
    public EconomyIntegration getEconomy() {
        return economy;
    }

    public void setEconomy(@Nullable EconomyIntegration economy) {
        this.economy = economy;
    }

    @Nullable
    public SyncService getRedis() {
        return redis;
    }

    public void setRedis(@NotNull SyncService redis) {
        this.redis = redis;
    }

    // ---- channels ----------------------------------------------------------------------------

    public void registerChannel(@NotNull ServerChannel channel) {
        channels.put(channel.getName(), channel);
    }

    @Nullable
    public ServerChannel getChannel(@NotNull String name) {
        return channels.get(name);
    }

    // ---- logging through the core ------------------------------------------------------------

    public void info(String message) {
        LandsLogger.info(message);
    }

    public void logInfo(String message) {
        LandsLogger.info(message);
    }

    public void warning(String message) {
        LandsLogger.warning(message);
    }

    public void logError(String message, @Nullable Throwable throwable) {
        LandsLogger.error(message, throwable);
    }

    public void logError(String message) {
        LandsLogger.logError(message);
    }

    public void logException(String message, @Nullable Throwable throwable) {
        LandsLogger.error(message, throwable);
    }

    public void logMessage(String message) {
        LandsLogger.info(message);
    }

    public void log(Level level, String message) {
        LandsLogger.getLogger().log(level, message);
    }
}
