package me.selsarel.lands.nation;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

import me.selsarel.lands.Lands;
import me.selsarel.lands.ServerTest;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.area.ClaimedLand;
import standin.StandInPlayer;
import standin.StandInServer;
import standin.StandInWorld;
import standin.plugins.StandInPlugins;

/**
 * Helpers of the nation and war tests: a start with settings files of the test's own, a flat
 * world, players who found a land in a chunk, waiting for the common pool, and the open menu.
 */
public abstract class NationsTest extends ServerTest {

    /** Writes the files (e.g. "wars.yml") into the plug-in's folder, then starts as start() does, on a flat world. */
    protected static void startWith(Map<String, String> files, String... plugins) throws Exception {
        File folder = Files.createTempDirectory("lands-test").toFile();
        for (Map.Entry<String, String> file : files.entrySet()) {
            File target = new File(folder, "plugins/Lands/" + file.getKey());
            target.getParentFile().mkdirs();
            Files.writeString(target.toPath(), file.getValue(), StandardCharsets.UTF_8);
        }
        server = new StandInServer(folder);
        for (String name : plugins) {
            StandInPlugins.enable(name);
        }
        server.loadPlugins();
        server.enablePlugins();
        ((StandInWorld) server.getWorld("world")).setGround(Material.GRASS_BLOCK, 63);
        server.tick(40);
        rest();
        plugin = Lands.getPlugin();
    }

    /**
     * Rests until the condition holds (at most thirty seconds), a tick passing each time, as on a
     * running server; false when it never did.
     */
    protected static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            server.tick(1);
            rest();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Asserts that what was sent holds the text. */
    protected static void has(String sent, String text) {
        org.junit.jupiter.api.Assertions.assertTrue(sent.contains(text), () -> "expected \"" + text + "\" in: " + sent);
    }

    /** Waits until the player was sent a line holding the text (as waitFor); false when never. */
    protected static boolean got(StandInPlayer player, String text) {
        return waitFor(() -> player.getReceived().stream().anyMatch(line -> ChatColor.stripColor(line).contains(text)));
    }

    /** A player who joined, went to the chunk (x, z) and founded the land there. */
    protected static StandInPlayer owner(String name, String land, int chunkX, int chunkZ) {
        StandInPlayer player = join(name);
        player.teleport(new Location(server.getWorld("world"), (chunkX << 4) + 8.5, 64, (chunkZ << 4) + 8.5));
        say(player, "/lands create " + land);
        waitFor(() -> land(land) != null && land(land).getOnlineLandPlayers().size() > 0);
        rest();
        player.takeUnprinted();
        return player;
    }

    protected static ClaimedLand land(String name) {
        return plugin.getDatabase().getLandByName(name);
    }

    protected static NationImpl nation(String name) {
        return plugin.getDatabase().getNationByName(name);
    }

    /** The title of the player's open window. */
    protected static String menu(StandInPlayer player) {
        return ChatColor.stripColor(player.getOpenInventory().getTitle());
    }

    /** Clicks the item of the open menu whose name holds the text, and returns what the player was sent. */
    protected static String click(StandInPlayer player, String name) {
        ItemStack[] items = player.getOpenInventory().getTopInventory().getContents();
        for (int slot = 0; slot < items.length; slot++) {
            ItemStack item = items[slot];
            if (item != null && item.getItemMeta() != null && ChatColor.stripColor(item.getItemMeta().getDisplayName()).contains(name)) {
                player.takeUnprinted();
                player.click(slot, ClickType.LEFT);
                rest();
                return received(player);
            }
        }
        throw new AssertionError("No item " + name + " in " + menu(player));
    }
}
