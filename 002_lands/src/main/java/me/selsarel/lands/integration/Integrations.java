/*
 * Sets up optional hooks into other server plugins and forwards chunk regeneration to the chosen
 * WorldEdit-style hook. When WorldEdit is enabled and the config flag is on, FastAsyncWorldEdit is
 * used if present; otherwise the plain WorldEdit hook is built, then replaced by the
 * AsyncWorldEdit hook if that plugin is enabled and its hook builds. Nova is hooked separately
 * through the Bukkit services manager. regenerate does nothing until initIntegrations has stored a
 * WorldEdit hook.
 */
package me.selsarel.lands.integration;

import java.util.concurrent.Callable;

import me.selsarel.lands.integration.claim.NovaIntegration;
import me.selsarel.lands.integration.manager.worldedit.AWEIntegration;
import me.selsarel.lands.integration.manager.worldedit.FAWEIntegration;
import me.selsarel.lands.integration.manager.worldedit.WorldEdit;
import me.selsarel.lands.integration.manager.worldedit.WorldEditIntegration;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.settings.LandsConfig;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;

import xyz.xenondevs.nova.api.Nova;

public class Integrations {

    /**
     * Null until initIntegrations stores a hook, and it stays null when the feature is off or
     * every creation attempt failed.
     */
    private WorldEdit worldEdit;

    public void initIntegrations() {
        final PluginManager pluginManager = Bukkit.getPluginManager();

        if (pluginManager.isPluginEnabled("WorldEdit") && LandsConfig.getInstance().getBoolean("integration.manager.worldedit.enabled")) {
            if (pluginManager.isPluginEnabled("FastAsyncWorldEdit")) {
                try {
                    // Errors thrown inside the constructor are logged by createIntegration, which
                    // then returns null; this catch handles anything thrown outside that call,
                    // such as while the method reference is being resolved.
                    this.worldEdit = createIntegration(FAWEIntegration::new, "FastAsyncWorldEdit");
                } catch (Throwable error) {
                    this.logInitFailure("FastAsynchWorldEdit", error);
                }
            } else {
                try {
                    this.worldEdit = createIntegration(WorldEditIntegration::new, "WorldEdit");
                } catch (Throwable error) {
                    this.logInitFailure("WorldEdit", error);
                }

                try {
                    // When AsyncWorldEdit is enabled and its integration is created, it replaces the
                    // plain WorldEdit one assigned just above.
                    if (pluginManager.isPluginEnabled("AsyncWorldEdit")) {
                        final WorldEdit asyncWorldEdit = this.createIntegration(AWEIntegration::new, "AsyncWorldEdit");
                        // The null check keeps the plain WorldEdit hook when the AsyncWorldEdit
                        // hook failed to build.
                        if (asyncWorldEdit != null) {
                            this.worldEdit = asyncWorldEdit;
                        }
                    }
                } catch (Throwable error) {
                    this.logInitFailure("AsyncWorldEdit", error);
                }
            }

            if (this.worldEdit != null) {
                // The bypass permission hint is appended only when the stored hook is a
                // WorldEditIntegration instance.
                LandsLogger.info("[Integrations] Successfully integrated " + this.worldEdit.getName() + ". " + (this.worldEdit instanceof WorldEditIntegration ? "Bypass: lands.bypass.worldedit Wilderness-Bypass: lands.bypass.wilderness.worldedit" : ""));
            }
        }
        if (pluginManager.isPluginEnabled("Nova")) {
            final ServicesManager servicesManager = Bukkit.getServicesManager();
            // Null when no Nova provider is registered, in which case nothing is hooked and
            // nothing is logged.
            final RegisteredServiceProvider<Nova> registration = servicesManager.getRegistration(Nova.class);

            if (registration != null) {
                final Nova provider = registration.getProvider();
                // The created NovaIntegration is not kept in a field; only its construction is
                // needed here.
                new NovaIntegration(provider);
                LandsLogger.info("[Integrations] Successfully hooked into Nova.");
            }

        }
    }

    public void regenerate(World world, int minX, int minZ) {
        if (this.worldEdit == null) {
            return;
        }

        // Any failure is logged and swallowed, so the caller never sees a regeneration error.
        try {
            this.worldEdit.regenerate(world, minX, minZ);
        } catch (Throwable error) {
            LandsLogger.error("Failed to regenerate region. Is your WorldEdit up to date?", error);
        }
    }

    private void logInitFailure(String plugin, Throwable error) {
        LandsLogger.error("Failed to initialize integration. Is " + plugin + " up to date?", error);
    }

    /**
     * Returns whatever the callable built, or null after logging when it throws.
     */
    private WorldEdit createIntegration(Callable<WorldEdit> callable, String plugin) {
        WorldEdit result;

        try {
            return callable.call();
        } catch (Throwable error) {
            LandsLogger.error("Failed to initialize integration. Is " + plugin + " up to date?", error);
            result = null;
        }

        return result;
    }
}
