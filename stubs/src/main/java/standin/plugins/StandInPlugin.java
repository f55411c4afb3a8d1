// Stand-in server: the plug-in object of another plug-in whose API stands in stubs/ (Vault, a web map,
// a claim plug-in, ...), so that the server knows a plug-in of that name. Enabling it makes that API
// ready the way the real plug-in would: Vault registers its economy service, Nova its service, and
// BlueMap, squaremap and Pl3xMap start on the worlds the server has.
package standin.plugins;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapWorld;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.StandInEconomy;
import net.pl3x.map.core.Pl3xMap;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

import xyz.jpenilla.squaremap.api.Squaremap;
import xyz.jpenilla.squaremap.api.SquaremapProvider;
import xyz.xenondevs.nova.api.Nova;
import xyz.xenondevs.nova.api.protection.ProtectionIntegration;

public class StandInPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        switch (getName()) {
            case "Vault":
                getServer().getServicesManager().register(Economy.class, new StandInEconomy(), this, ServicePriority.Normal);
                break;
            case "Nova":
                getServer().getServicesManager().register(Nova.class, new Nova() {
                    private final List<ProtectionIntegration> protections = new CopyOnWriteArrayList<>();

                    @Override
                    public void registerProtectionIntegration(@NotNull ProtectionIntegration integration) {
                        protections.add(integration);
                    }

                    @Override
                    public @NotNull Collection<ProtectionIntegration> getProtectionIntegrations() {
                        return Collections.unmodifiableList(protections);
                    }
                }, this, ServicePriority.Normal);
                break;
            case "BlueMap":
                // One BlueMap world per server world, each with one map whose id is the world's name.
                BlueMapAPI.registerInstance(new BlueMapAPI(Bukkit.getWorlds().stream().map(world -> {
                    BlueMapWorld blueWorld = new BlueMapWorld(world.getName(), world.getUID());
                    blueWorld.addMap(world.getName());
                    return blueWorld;
                }).collect(Collectors.toList())));
                break;
            case "squaremap":
                SquaremapProvider.register(new Squaremap(Bukkit.getWorlds()));
                break;
            case "Pl3xMap":
                Pl3xMap.register(new Pl3xMap(Bukkit.getWorlds().stream().map(World::getName).collect(Collectors.toList())));
                break;
            default:
                // The other APIs keep their state in static stores that exist from the start.
                break;
        }
    }

    @Override
    public void onDisable() {
        // The server drops the services itself; the map plug-ins stop being reachable.
        switch (getName()) {
            case "squaremap":
                SquaremapProvider.register(null);
                break;
            case "Pl3xMap":
                Pl3xMap.register(null);
                break;
            default:
                break;
        }
    }
}
