/*
 * Picks and holds one region-editing integration used for regeneration. initIntegrations must run
 * first: it does nothing unless WorldEdit is enabled and the config switch is on, then prefers
 * FastAsyncWorldEdit, else plain WorldEdit optionally replaced by AsyncWorldEdit. regenerate
 * forwards to whichever integration was chosen.
 */
package me.selsarel.lands.integration;

import java.util.concurrent.Callable;

import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.integration.manager.worldedit.AWEIntegration;
import me.selsarel.lands.integration.manager.worldedit.FAWEIntegration;
import me.selsarel.lands.integration.manager.worldedit.WorldEdit;
import me.selsarel.lands.integration.manager.worldedit.WorldEditIntegration;
import me.selsarel.lands.util.LandsLog;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.PluginManager;

public class WorldEditManager {

    /**
     * Null until an integration is built; stays null if the plugins or config switch are off or
     * construction failed, which makes regenerate a no-op.
     */
    private WorldEdit worldEdit;

    public void initIntegrations() {
        PluginManager pluginManager = Bukkit.getPluginManager();

        if (!pluginManager.isPluginEnabled("WorldEdit") || !LandsConfig.getInstance().getBoolean("integration.manager.worldedit.enabled")) {
            return;
        }

        if (pluginManager.isPluginEnabled("FastAsyncWorldEdit")) {
            try {
                worldEdit = createIntegration(FAWEIntegration::new, "FastAsyncWorldEdit");
            } catch (Throwable e) {
                logInitFailure("FastAsynchWorldEdit", e);
            }
        } else {
            try {
                worldEdit = createIntegration(WorldEditIntegration::new, "WorldEdit");
            } catch (Throwable e) {
                logInitFailure("WorldEdit", e);
            }

            try {
                // When AsyncWorldEdit is enabled and initializes, its integration replaces the plain
                // WorldEdit one assigned just above.
                if (pluginManager.isPluginEnabled("AsyncWorldEdit")) {
                    WorldEdit asyncWorldEdit = createIntegration(AWEIntegration::new, "AsyncWorldEdit");
                    // createIntegration returns null on failure, so this check keeps the plain
                    // WorldEdit integration instead of clearing it.
                    if (asyncWorldEdit != null) {
                        worldEdit = asyncWorldEdit;
                    }
                }
            } catch (Throwable e) {
                logInitFailure("AsyncWorldEdit", e);
            }
        }

        if (worldEdit != null) {
            // Bypass permission names are appended only when the chosen integration is a
            // WorldEditIntegration instance.
            LandsLog.getInstance().info("[Integrations] Successfully integrated " + worldEdit.getName() + ". " +
                    (worldEdit instanceof WorldEditIntegration ? "Bypass: lands.bypass.worldedit Wilderness-Bypass: " +
                            "lands.bypass.wilderness.worldedit" : ""));
        }
    }

    /**
     * Any Throwable from the integration is logged and swallowed, so callers get no signal that
     * regeneration failed.
     */
    public void regenerate(World world, int from, int to) {
        if (worldEdit == null) {
            return;
        }

        try {
            worldEdit.regenerate(world, from, to);
        } catch (Throwable e) {
            LandsLog.getInstance().error("Failed to regenerate region. Is your WorldEdit up to date?", e);
        }
    }

    private void logInitFailure(String name, Throwable e) {
        LandsLog.getInstance().error("Failed to initialize integration. Is " + name + " up to date?", e);
    }

    /**
     * Runs the constructor reference and turns any Throwable, Errors included, into a logged
     * message and a null result.
     */
    private WorldEdit createIntegration(Callable<WorldEdit> callable, String name) {
        try {
            return callable.call();
        } catch (Throwable e) {
            LandsLog.getInstance().error("Failed to initialize integration. Is " + name + " up to date?", e);
            return null;
        }
    }
}
