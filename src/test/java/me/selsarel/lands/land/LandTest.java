package me.selsarel.lands.land;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

import me.selsarel.lands.ServerTest;
import me.selsarel.lands.area.ClaimedLand;
import net.milkbowl.vault.economy.Economy;
import standin.StandInPlayer;
import standin.StandInWorld;

/**
 * Helpers of the land command tests: players placed on solid ground far apart, the text of an
 * open menu, a land with a member, the land by name and the Vault stand-in's economy.
 */
abstract class LandTest extends ServerTest {

    /** Starts the server (see ServerTest.start) with a flat world of stone at y 63. */
    static void startOnGround(String... plugins) throws Exception {
        start(plugins);
        ((StandInWorld) server.getWorlds().get(0)).setGround(Material.STONE, 63);
    }

    /** Joins the player and puts it at block x, z (lands stay far apart). */
    static StandInPlayer joinAt(String name, int x, int z) {
        StandInPlayer player = join(name);
        walk(player, x, z);
        return player;
    }

    /** Moves the player to x, z, standing on the ground at y 64. */
    static void walk(StandInPlayer player, int x, int z) {
        player.move(x + 0.5, 64, z + 0.5);
        rest();
        player.takeUnprinted();
    }

    /** Waits, up to 12 s of real time, until the condition holds (work on timers of the plug-in). */
    static boolean eventually(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 12_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            server.tick(2);
            rest();
        }
        return true;
    }

    /**
     * As ServerTest.say, but waits as well for the plug-in's pool of daemon threads, which
     * ServerTest.rest does not see (storage and claim work runs there).
     */
    protected static String say(StandInPlayer player, String line) {
        player.takeUnprinted();
        player.chat(line);
        rest();
        return received(player);
    }

    /** ServerTest.rest, repeated while a thread of the plug-in's async pool still works (at most 5 s). */
    protected static void rest() {
        long end = System.currentTimeMillis() + 5_000;
        do {
            ServerTest.rest();
        } while (asyncBusy() && System.currentTimeMillis() < end);
    }

    private static boolean asyncBusy() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().contains("-async-") && thread.getState() == Thread.State.RUNNABLE);
    }

    /** Says the line and checks that what the player was sent holds the fragment. */
    static String expect(StandInPlayer player, String line, String fragment) {
        String sent = say(player, line);
        assertTrue(sent.contains(fragment), line + " -> " + sent);
        return sent;
    }

    /** owner creates the land at x, z and trusts the member, who accepts. */
    static ClaimedLand landWithMember(StandInPlayer owner, String name, StandInPlayer member) {
        say(owner, "/lands create " + name);
        say(owner, "/lands trust " + member.getName());
        say(member, "/lands accept " + name);
        return land(name);
    }

    static ClaimedLand land(String name) {
        return plugin.getDatabase().getLandByName(name);
    }

    static Economy economy() {
        return Objects.requireNonNull(Bukkit.getServicesManager().load(Economy.class));
    }

    /** Names and lore of the items of the player's open menu, colours stripped. */
    static String menu(StandInPlayer player) {
        return Arrays.stream(player.getOpenInventory().getTopInventory().getContents())
                .filter(Objects::nonNull).map(ItemStack::getItemMeta).filter(Objects::nonNull)
                .map(meta -> meta.getDisplayName() + "\n" + (meta.hasLore() ? String.join("\n", meta.getLore()) : ""))
                .map(ChatColor::stripColor).collect(Collectors.joining("\n"));
    }
}
