package me.selsarel.lands.common.hook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import me.selsarel.lands.common.hook.provider.ClaimHook;
import me.selsarel.lands.common.hook.provider.InteractHook;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks the other plug-ins that keep regions of their own, through the hooks they register as
 * services (ClaimHook, InteractHook), whether land may be claimed or used there. The hooks are
 * looked up on every call, so a plug-in that registers its hook later is asked from then on.
 */
public abstract class IntegrationBase {

    /**
     * What the hooks are asked for: claiming land, and using blocks on the server.
     */
    public enum Context {
        CLAIMING,
        SERVER
    }

    @Nullable
    private static IntegrationBase instance;

    protected final Plugin plugin;
    private final List<Context> contexts;
    private final String name;
    private final boolean ownHooks;
    private final boolean globalRegions;

    /**
     * @param primary       whether this becomes the instance getInstance returns
     * @param contexts      what the hooks of this integration are asked for
     * @param name          the name the integration is known by
     * @param ownHooks      whether hooks registered by the plug-in itself are asked too
     * @param globalRegions whether a hook's regions spanning a whole world count as regions
     */
    protected IntegrationBase(@NotNull Plugin plugin, boolean primary, @NotNull Context[] contexts, @NotNull String name, boolean ownHooks, boolean globalRegions) {
        this.plugin = plugin;
        this.contexts = List.of(contexts);
        this.name = name;
        this.ownHooks = ownHooks;
        this.globalRegions = globalRegions;

        if (primary) {
            instance = this;
        }

        initialize();

        for (Plugin other : Bukkit.getPluginManager().getPlugins()) {
            if (other != plugin) {
                onLoad(other);
            }
        }
    }

    /**
     * The primary integration, or null before one was made.
     */
    public static IntegrationBase getInstance() {
        return instance;
    }

    /**
     * Set up the integration; runs in the constructor, before onLoad.
     */
    protected abstract void initialize();

    /**
     * Runs once for every other plug-in loaded when the integration is made.
     */
    public abstract void onLoad(Plugin plugin);

    @NotNull
    public String getName() {
        return name;
    }

    /**
     * The hooks asked before land is claimed, those registered as InteractHook included; none when
     * the integration is not for claiming.
     */
    @NotNull
    public Collection<ClaimHook> getClaimHooks() {
        Collection<ClaimHook> hooks = new ArrayList<>();
        if (contexts.contains(Context.CLAIMING)) {
            hooks.addAll(getHooks(ClaimHook.class));
            for (InteractHook hook : getHooks(InteractHook.class)) {
                if (!hooks.contains(hook)) {
                    hooks.add(hook);
                }
            }
        }

        return hooks;
    }

    /**
     * The hooks asked about regions and who may use blocks in them; none when the integration is
     * not for the server.
     */
    @NotNull
    public Collection<InteractHook> getProtectionHooks() {
        return contexts.contains(Context.SERVER) ? getHooks(InteractHook.class) : new ArrayList<>();
    }

    /**
     * Whether a region of another plug-in covers the location.
     */
    public abstract boolean isInRegion(Location location);

    /**
     * Same as isInRegion.
     */
    public final boolean isClaimed(@NotNull Location location) {
        return isInRegion(location);
    }

    private <T extends ClaimHook> Collection<T> getHooks(Class<T> type) {
        List<T> hooks = new ArrayList<>();

        for (RegisteredServiceProvider<T> registration : Bukkit.getServicesManager().getRegistrations(type)) {
            if (!ownHooks && registration.getPlugin() == plugin) {
                continue;
            }

            hooks.add(registration.getProvider());
        }

        return hooks;
    }
}
