package me.selsarel.lands.common;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.selsarel.lands.common.config.ConfigFile;
import me.selsarel.lands.core.network.ServerFilter;
import me.selsarel.lands.core.tasks.setup.PluginCoreSettings;
import me.selsarel.lands.core.utils.version.PluginVersion;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.framework.handlers.message.MessageCallback;
import me.selsarel.lands.handler.integration.Integration;
import me.selsarel.lands.internal.PluginCore;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static entry point of the plug-in's framework: logging, the plug-in core and its scheduler.
 * The order of set-up is {@link #setupLogger}, {@link #setupPlugin}, {@link #setupCore} and
 * {@link #registerCore}, all from the plug-in's onLoad.
 */
public final class LandsLogger {

    private static final String SEPARATOR = "------------------------------------------------------------";

    private static Plugin plugin;
    private static Logger logger = Logger.getLogger("Lands");
    private static TaskScheduler scheduler;
    private static ServerFilter serverFilter;
    private static PluginCore core;

    // Tasks waiting for the locales (runAfterLoad) or for the plug-in to be enabled (runWhenEnabled).
    private static final List<Runnable> afterLoad = new ArrayList<>();
    private static final List<Runnable> whenEnabled = new ArrayList<>();
    private static boolean loaded;
    private static boolean enabled;

    private LandsLogger() {
    }

    // ---- set-up ------------------------------------------------------------------------------

    public static void setupLogger(@NotNull Plugin plugin) {
        LandsLogger.plugin = plugin;
        LandsLogger.logger = plugin.getLogger();
    }

    /**
     * Creates the scheduler and the description of this server. The server name is read later,
     * from the configuration, when the core is registered.
     */
    public static void setupPlugin(@NotNull Plugin plugin) {
        if (LandsLogger.plugin == null) {
            setupLogger(plugin);
        }

        scheduler = new TaskScheduler(plugin);
        serverFilter = new ServerFilter(plugin);
    }

    /**
     * Prepares a fresh core state; the core itself is created by {@link #registerCore}.
     */
    public static void setupCore(@NotNull Plugin plugin) {
        if (scheduler == null) {
            setupPlugin(plugin);
        }

        core = null;
        loaded = false;
        enabled = false;
        afterLoad.clear();
        whenEnabled.clear();
    }

    /**
     * Creates the plug-in core.
     *
     * @param name          the command name, also the permission prefix
     * @param settings      the core settings
     * @param configuration the main configuration
     * @param database      the storage of the plug-in
     * @param version       the detected server version
     * @param teleports     the integration that handles teleport requests arriving from other servers
     * @param threads       the number of threads of the core's async executor
     * @param callback      receives the messages the core sends to the console
     */
    public static PluginCore registerCore(@NotNull String name, @NotNull PluginCoreSettings settings, @NotNull ConfigFile configuration,
                                          @NotNull LandsDataManager database, @NotNull PluginVersion version, @NotNull Integration teleports,
                                          int threads, @NotNull MessageCallback callback) {
        if (scheduler == null) {
            throw new IllegalStateException("setupPlugin must be called before registerCore");
        }

        serverFilter.setServerName(configuration.getString("database.redis.server-name"));
        core = new PluginCore(plugin, name, settings, configuration, database, version, teleports, threads, callback, scheduler, serverFilter);
        return core;
    }

    // ---- the core and its services -----------------------------------------------------------

    @NotNull
    public static PluginCore getCore() {
        if (core == null) {
            throw new IllegalStateException("The plugin core is not registered yet");
        }

        return core;
    }

    @NotNull
    public static PluginCore getInstance() {
        return getCore();
    }

    @NotNull
    public static PluginCore getPlugin() {
        return getCore();
    }

    @NotNull
    public static PluginCore getLands() {
        return getCore();
    }

    @NotNull
    public static PluginCore getFramework() {
        return getCore();
    }

    @NotNull
    public static TaskScheduler getScheduler() {
        if (scheduler == null) {
            throw new IllegalStateException("The scheduler is not set up yet");
        }

        return scheduler;
    }

    /**
     * This server: its type, its name and the platform calls that differ between server types.
     */
    @NotNull
    public static ServerFilter getServerFilter() {
        if (serverFilter == null) {
            throw new IllegalStateException("The server is not set up yet");
        }

        return serverFilter;
    }

    @NotNull
    public static ServerFilter getPlatform() {
        return getServerFilter();
    }

    @NotNull
    public static ServerFilter getServer() {
        return getServerFilter();
    }

    @NotNull
    public static ServerFilter getServerWrapper() {
        return getServerFilter();
    }

    /**
     * Teleports go through the server, which picks the way that fits its type.
     */
    @NotNull
    public static ServerFilter getTeleporter() {
        return getServerFilter();
    }

    /**
     * Checks that the server is set up before a teleport goes through it.
     */
    public static void prepareTeleport() {
        getServerFilter();
    }

    // ---- life cycle --------------------------------------------------------------------------

    /**
     * Runs the task once the core has loaded its locales (the GUI menus exist then), or at once
     * when that already happened.
     */
    public static void runAfterLoad(@NotNull Runnable task) {
        synchronized (afterLoad) {
            if (!loaded) {
                afterLoad.add(task);
                return;
            }
        }

        runSafely(task);
    }

    /**
     * Runs the task once the plug-in is enabled, or at once when it already is. A sync task that
     * comes in off the main thread is handed to the scheduler.
     */
    public static void runWhenEnabled(@NotNull Runnable task, boolean sync) {
        synchronized (whenEnabled) {
            if (!enabled) {
                whenEnabled.add(sync ? task : () -> getScheduler().runTaskAsynchronously(task));
                return;
            }
        }

        if (sync) {
            getScheduler().runTask(task);
        } else {
            getScheduler().runTaskAsynchronously(task);
        }
    }

    /**
     * Runs the task after load when {@code afterLoad} is true, else once the plug-in is enabled.
     */
    public static void schedule(@NotNull Runnable task, boolean afterLoad) {
        if (afterLoad) {
            runAfterLoad(task);
        } else {
            runWhenEnabled(task, true);
        }
    }

    /**
     * Called by the core once the plug-in is enabled: runs the tasks that waited for it.
     */
    public static void markEnabled() {
        List<Runnable> tasks;

        synchronized (whenEnabled) {
            enabled = true;
            tasks = new ArrayList<>(whenEnabled);
            whenEnabled.clear();
        }

        tasks.forEach(LandsLogger::runSafely);
    }

    /**
     * Called by the core once its locales are loaded: runs the tasks that waited for it.
     */
    public static void markLoaded() {
        List<Runnable> tasks;

        synchronized (afterLoad) {
            loaded = true;
            tasks = new ArrayList<>(afterLoad);
            afterLoad.clear();
        }

        tasks.forEach(LandsLogger::runSafely);
    }

    public static boolean isLoaded() {
        return loaded;
    }

    private static void runSafely(Runnable task) {
        try {
            task.run();
        } catch (Throwable throwable) {
            error("Failed to run a queued task.", throwable);
        }
    }

    // ---- logging -----------------------------------------------------------------------------

    @NotNull
    public static Logger getLogger() {
        return logger;
    }

    public static void info(String message) {
        logger.info(message);
    }

    /**
     * Logs a message under a topic, e.g. {@code info("Expiration", "...")} logs "[Expiration] ...".
     */
    public static void info(String topic, String message) {
        logger.info("[" + topic + "] " + message);
    }

    public static void logInfo(String message) {
        info(message);
    }

    public static void logMessage(String message) {
        info(message);
    }

    public static void log(String message) {
        info(message);
    }

    public static void log(String topic, String message) {
        info(topic, message);
    }

    public static void log(String message, Throwable throwable) {
        logger.log(Level.WARNING, message, throwable);
    }

    /**
     * Logs through the given plug-in's own logger.
     */
    public static void log(@Nullable Plugin source, String message) {
        (source != null ? source.getLogger() : logger).info(message);
    }

    /**
     * Debug messages are logged when "logging.debug" is on, else only at FINE.
     */
    public static void debug(String message) {
        logger.log(isDebug() ? Level.INFO : Level.FINE, "[Debug] " + message);
    }

    public static void debug(String topic, String message) {
        debug("[" + topic + "] " + message);
    }

    private static boolean isDebug() {
        PluginCore current = core;
        return current != null && current.getCoreSettings().isDebug();
    }

    public static void warning(String message) {
        logger.warning(message);
    }

    public static void warn(String message) {
        warning(message);
    }

    public static void logWarning(String message) {
        warning(message);
    }

    public static void error(String message, @Nullable Throwable throwable) {
        logger.log(Level.SEVERE, message, throwable);
    }

    public static void logError(String message, @Nullable Throwable throwable) {
        error(message, throwable);
    }

    public static void logError(String message) {
        logger.severe(message);
    }

    public static void logException(String message, @Nullable Throwable throwable) {
        error(message, throwable);
    }

    /**
     * Reports a stored row that refers to data which no longer exists, and is skipped.
     */
    public static void logInvalidRow(@NotNull ResultSet row) {
        String table;

        try {
            table = row.getMetaData().getTableName(1);
        } catch (SQLException e) {
            table = "?";
        }

        warning("Skipping an invalid row of table " + table + ": it refers to data that doesn't exist any longer.");
    }

    /**
     * A separator line, so that the message logged next stands apart from the log around it.
     */
    public static void logSeparator() {
        logger.info(SEPARATOR);
    }

    /**
     * A header before a block of messages: a separator and the plug-in's name and version.
     */
    public static void logHeader() {
        logSeparator();
        if (plugin != null) {
            logger.info(plugin.getName() + " " + plugin.getDescription().getVersion());
        }
    }

    /**
     * Set before an error report: a separator and the versions a bug report needs.
     */
    public static void prepareError() {
        logSeparator();
        if (plugin != null) {
            logger.warning("Plugin: " + plugin.getName() + " " + plugin.getDescription().getVersion() + " Server: " + plugin.getServer().getVersion());
        }
    }
}
