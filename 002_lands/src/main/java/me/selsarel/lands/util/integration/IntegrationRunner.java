package me.selsarel.lands.util.integration;

import me.selsarel.lands.common.LandsLogger;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.NotNull;

/**
 * Runs the set-up of an integration with another plug-in, when that plug-in is enabled.
 */
public final class IntegrationRunner {

    private IntegrationRunner() {
    }

    /**
     * Runs the task when the plug-in of that name is enabled; returns whether it ran without
     * error. A failure, a missing class of the other plug-in included, is logged.
     */
    public static boolean runIfPluginEnabled(@NotNull String plugin, @NotNull Runnable task) {
        if (!Bukkit.getPluginManager().isPluginEnabled(plugin)) {
            return false;
        }

        try {
            task.run();
            LandsLogger.info("[Integrations] Integrated " + plugin + ".");
            return true;
        } catch (Throwable throwable) {
            LandsLogger.error("[Integrations] Failed to integrate " + plugin + ". Please make sure that " + plugin + " and Lands are up to date.", throwable);
            return false;
        }
    }
}
