package me.selsarel.lands;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;

import standin.StandInPlayer;
import standin.StandInServer;
import standin.plugins.StandInPlugins;

/**
 * Base of the tests: the stand-in server with the plug-in, started as the start does it, in a new
 * folder. Each test class runs in a JVM of its own (see pom.xml), so the plug-in's statics are new.
 */
public abstract class ServerTest {

    protected static StandInServer server;
    protected static Lands plugin;

    /** Starts the server with the plug-in, after enabling the named stand-ins of other plug-ins. */
    protected static void start(String... plugins) throws Exception {
        File folder = Files.createTempDirectory("lands-test").toFile();
        server = new StandInServer(folder);
        for (String name : plugins) {
            StandInPlugins.enable(name);
        }
        server.loadPlugins();
        server.enablePlugins();
        server.tick(40);
        rest();
        plugin = Lands.getPlugin();
    }

    @AfterAll
    static void stop() {
        if (server != null) {
            server.stop();
        }
    }

    protected static StandInPlayer join(String name) {
        StandInPlayer player = server.join(name);
        rest();
        player.takeUnprinted();
        return player;
    }

    /**
     * Acts the line out as the player (a command when it starts with '/', else a chat line), lets
     * the work it started come to rest, and returns what the player was sent meanwhile.
     */
    protected static String say(StandInPlayer player, String line) {
        player.takeUnprinted();
        player.chat(line);
        rest();
        return received(player);
    }

    /** Lets the work of the last action come to rest (see {@link StandInServer#settle()}). */
    protected static void rest() {
        server.settle();
    }

    /** What the player was sent since the last look, colours stripped, one line each. */
    protected static String received(StandInPlayer player) {
        List<String> lines = player.takeUnprinted();
        return lines.stream().map(ChatColor::stripColor).collect(Collectors.joining("\n"));
    }

    /** The title of the menu the player has open, colours stripped. */
    protected static String title(StandInPlayer player) {
        return ChatColor.stripColor(player.getOpenInventory().getTitle());
    }

    /** The text of the item with that name in the open menu (name and lore), or null. */
    protected static String item(StandInPlayer player, String name) {
        for (ItemStack item : player.getOpenInventory().getTopInventory().getContents()) {
            if (item != null && item.hasItemMeta() && name.equals(ChatColor.stripColor(item.getItemMeta().getDisplayName()))) {
                return ChatColor.stripColor(name + " " + item.getItemMeta().getLore());
            }
        }
        return null;
    }

    /** Clicks the item with that name in the open menu and returns the title of what is open then. */
    protected static String click(StandInPlayer player, String name, ClickType type) {
        ItemStack[] items = player.getOpenInventory().getTopInventory().getContents();
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null && items[slot].hasItemMeta() && name.equals(ChatColor.stripColor(items[slot].getItemMeta().getDisplayName()))) {
                player.click(slot, type);
                rest();
                return title(player);
            }
        }
        throw new AssertionError("no item " + name + " in " + title(player));
    }

    protected static String click(StandInPlayer player, String name) {
        return click(player, name, ClickType.LEFT);
    }

    /** Selects, with the selection tool, the box from (x + 2, 64, 2) to (x + 6, 70, 6) of the first world. */
    protected static void select(StandInPlayer player, int x) {
        World world = server.getWorlds().get(0);
        world.getBlockAt(x + 2, 64, 2).setType(Material.STONE);
        world.getBlockAt(x + 6, 70, 6).setType(Material.STONE);
        say(player, "/lands selection");
        player.breakBlock(x + 2, 64, 2);
        player.useBlock(x + 6, 70, 6);
    }
}
