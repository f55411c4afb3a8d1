/*
 * Keeps the single handler that the API reads the plug-in's implementations from, filled in two
 * steps. setBase creates it with the two factories and a flag registry. init later adds the
 * plug-in, configs, handlers and utilities and marks it initialized. Getters of the first step
 * work as soon as setBase has run, while those of the second throw an IllegalStateException until
 * init has finished. Calling init before setBase throws, because init reaches the handler through
 * getInstance.
 */
package me.selsarel.lands.api.handler;

import java.util.Objects;

import me.selsarel.lands.api.LandsIntegration;
import me.selsarel.lands.api.configuration.MainConfig;
import me.selsarel.lands.api.configuration.modules.NationsConfig;
import me.selsarel.lands.api.configuration.modules.WarsConfig;
import me.selsarel.lands.api.flags.FlagRegistry;
import me.selsarel.lands.api.framework.utils.StringUtils;
import me.selsarel.lands.api.levels.LevelsHandler;
import me.selsarel.lands.api.utils.PlayerUtils;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Where the API finds the plug-in's implementations. The plug-in hands in the integration factory,
 * the flag factory and the flag registry when its main class loads ({@link #setBase}), and the rest
 * once its settings, storage and core are loaded ({@link #init}).
 */
public final class APIHandler {

    /**
     * Set only by setBase; until then getInstance throws.
     */
    private static APIHandler instance;

    private final LandsIntegrationFactory landsIntegrationFactory;
    private final FlagFactory flagFactory;
    /**
     * Not final, because init replaces the registry handed in by setBase.
     */
    private FlagRegistry flagRegistry;

    private Plugin plugin;
    private MainConfig mainConfig;
    private WarsConfig warsConfig;
    private NationsConfig nationsConfig;
    private MessageHandler messageHandler;
    private LevelsHandler levelsHandler;
    private LandsIntegration landsIntegration;
    private StringUtils stringUtils;
    private PlayerUtils playerUtils;
    /**
     * Becomes true only at the end of init and is checked by every getter of the second step.
     */
    private boolean initialized;

    private APIHandler(@NotNull LandsIntegrationFactory landsIntegrationFactory, @NotNull FlagFactory flagFactory, @NotNull FlagRegistry flagRegistry) {
        this.landsIntegrationFactory = landsIntegrationFactory;
        this.flagFactory = flagFactory;
        this.flagRegistry = flagRegistry;
    }

    /**
     * Hands in what the API needs from the start. May be called once.
     */
    public static void setBase(@NotNull LandsIntegrationFactory landsIntegrationFactory, @NotNull FlagFactory flagFactory, @NotNull FlagRegistry flagRegistry) {
        // A second call throws rather than replacing the handler that getInstance already hands
        // out.
        if (instance != null) {
            throw new IllegalStateException("The API base is already set");
        }
        // Each argument is checked for null before the handler is built, so a failed call leaves
        // instance null and setBase can be tried again.
        instance = new APIHandler(Objects.requireNonNull(landsIntegrationFactory, "landsIntegrationFactory"),
                Objects.requireNonNull(flagFactory, "flagFactory"), Objects.requireNonNull(flagRegistry, "flagRegistry"));
    }

    /**
     * Hands in the rest, once the plug-in has loaded. Needs {@link #setBase} first.
     */
    public static void init(@NotNull Plugin plugin, @NotNull MainConfig mainConfig, @NotNull WarsConfig warsConfig, @NotNull NationsConfig nationsConfig,
                            @NotNull MessageHandler messageHandler, @NotNull LevelsHandler levelsHandler, @NotNull LandsIntegration landsIntegration,
                            @NotNull FlagRegistry flagRegistry, @NotNull StringUtils stringUtils, @NotNull PlayerUtils playerUtils) {
        APIHandler handler = getInstance();
        handler.plugin = Objects.requireNonNull(plugin, "plugin");
        handler.mainConfig = Objects.requireNonNull(mainConfig, "mainConfig");
        handler.warsConfig = Objects.requireNonNull(warsConfig, "warsConfig");
        handler.nationsConfig = Objects.requireNonNull(nationsConfig, "nationsConfig");
        handler.messageHandler = Objects.requireNonNull(messageHandler, "messageHandler");
        handler.levelsHandler = Objects.requireNonNull(levelsHandler, "levelsHandler");
        handler.landsIntegration = Objects.requireNonNull(landsIntegration, "landsIntegration");
        // This replaces the registry given to setBase. Flags.get and Flags.getInteract fetch the
        // registry through getFlagRegistry on each call, so from here on they use the new one.
        handler.flagRegistry = Objects.requireNonNull(flagRegistry, "flagRegistry");
        handler.stringUtils = Objects.requireNonNull(stringUtils, "stringUtils");
        handler.playerUtils = Objects.requireNonNull(playerUtils, "playerUtils");
        // Set last. If any argument is null, requireNonNull throws partway through, and the fields
        // assigned before it keep their new values. The handler still counts as not loaded.
        handler.initialized = true;
    }

    public static @NotNull APIHandler getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Lands is not loaded yet");
        }
        return instance;
    }

    /**
     * Static, and like the flag factory it is available right after setBase.
     */
    public static @NotNull LandsIntegrationFactory getLandsIntegrationFactory() {
        return getInstance().landsIntegrationFactory;
    }

    public static @NotNull FlagFactory getFlagFactory() {
        return getInstance().flagFactory;
    }

    /**
     * Needs no init, so flags can be looked up between setBase and init.
     */
    public @NotNull FlagRegistry getFlagRegistry() {
        return flagRegistry;
    }

    /**
     * Guards the second-step getters, which would otherwise hand out null between setBase and
     * init.
     */
    private void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("Lands has not finished loading yet");
        }
    }

    public @NotNull Plugin getPlugin() {
        checkInitialized();
        return plugin;
    }

    public @NotNull MainConfig getMainConfig() {
        checkInitialized();
        return mainConfig;
    }

    public @NotNull WarsConfig getWarsConfig() {
        checkInitialized();
        return warsConfig;
    }

    public @NotNull NationsConfig getNationsConfig() {
        checkInitialized();
        return nationsConfig;
    }

    public @NotNull MessageHandler getMessageHandler() {
        checkInitialized();
        return messageHandler;
    }

    public @NotNull LevelsHandler getLevelsHandler() {
        checkInitialized();
        return levelsHandler;
    }

    /**
     * The integration of the plug-in itself.
     */
    public @NotNull LandsIntegration getLandsIntegration() {
        checkInitialized();
        return landsIntegration;
    }

    public @NotNull StringUtils getStringUtils() {
        checkInitialized();
        return stringUtils;
    }

    public @NotNull PlayerUtils getPlayerUtils() {
        checkInitialized();
        return playerUtils;
    }
}
