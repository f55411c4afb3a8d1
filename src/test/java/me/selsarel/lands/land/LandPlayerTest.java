package me.selsarel.lands.land;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import me.selsarel.lands.ServerTest;
import standin.StandInPlayer;

/**
 * Helpers of the land tests that act as players: waiting for work on the common pool (which rest()
 * does not see), placing players, and reading the open menu.
 */
abstract class LandPlayerTest extends ServerTest {

    /** Rests until the condition holds (at most ten seconds); false when it never did. */
    static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            rest();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** A player who joined and stands in the chunk (x, z) of the main world. */
    static StandInPlayer joinAt(String name, int chunkX, int chunkZ) {
        StandInPlayer player = join(name);
        player.teleport(new Location(server.getWorld("world"), (chunkX << 4) + 8.5, 64, (chunkZ << 4) + 8.5));
        rest();
        player.takeUnprinted();
        return player;
    }

    /** The title of the open menu, colours stripped; "" when none is open. */
    static String menu(StandInPlayer player) {
        return player.hasMenuOpen() ? ChatColor.stripColor(player.getOpenInventory().getTitle()) : "";
    }

    /** The names and lore of the items of the open menu, colours stripped. */
    static String items(StandInPlayer player) {
        List<String> names = new ArrayList<>();
        if (player.hasMenuOpen()) {
            Inventory top = player.getOpenInventory().getTopInventory();
            for (ItemStack item : top.getContents()) {
                if (item != null && item.getItemMeta() != null) {
                    names.add(ChatColor.stripColor(item.getItemMeta().getDisplayName() + " " + item.getItemMeta().getLore()));
                }
            }
        }
        return String.join("\n", names);
    }
}
