// Stand-in server: loads and enables, by name, the other plug-ins whose APIs stand in stubs/, as
// plain plug-ins of class StandInPlugin. The start calls enable(name) for each plug-in a setting or
// a start argument asks for, before it loads the plug-in under test (some are looked up in onLoad).
package standin.plugins;

import java.io.StringReader;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.jetbrains.annotations.NotNull;

import standin.StandInPluginManager;

public final class StandInPlugins {

    /** The plug-ins that can be enabled, by the name the code looks them up with. */
    public static final List<String> NAMES = List.of("Vault", "PlaceholderAPI", "WorldGuard", "WorldEdit", "Towny",
            "GriefPrevention", "GriefDefender", "ClaimChunk", "Residence", "FactionsUUID", "MythicMobs", "Vehicles",
            "MobHunting", "Nova", "dynmap", "BlueMap", "squaremap", "Pl3xMap", "Sentinel", "floodgate", "RedProtect");

    private StandInPlugins() {
    }

    /**
     * Loads (once) and enables the stand-in plug-in of that name, matched without regard to case,
     * and returns it. An unknown name throws IllegalArgumentException.
     */
    @NotNull
    public static Plugin enable(@NotNull String name) {
        String canonical = NAMES.stream().filter(known -> known.equalsIgnoreCase(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No stand-in plug-in named " + name + "; known: " + NAMES));
        StandInPluginManager manager = (StandInPluginManager) Bukkit.getPluginManager();

        Plugin plugin = manager.getPlugin(canonical);
        if (plugin == null) {
            try {
                String yaml = "name: " + canonical + "\nmain: " + StandInPlugin.class.getName() + "\nversion: 1.0\n";
                plugin = manager.loadPlugin(new PluginDescriptionFile(new StringReader(yaml)), StandInPlugins.class.getClassLoader());
            } catch (Exception ex) {
                throw new IllegalStateException("Could not load the stand-in plug-in " + canonical, ex);
            }
        }

        manager.enablePlugin(plugin);
        return plugin;
    }
}
