package me.selsarel.lands.land;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import me.selsarel.lands.area.ClaimedLand;
import standin.StandInPlayer;
import standin.StandInWorld;

/**
 * The land menu, edit, storage, claim list, level, map and view commands.
 */
class LandMenusTest extends LandPlayerTest {

    @BeforeAll
    static void setUp() throws Exception {
        start();
        ((StandInWorld) server.getWorld("world")).setGround(Material.GRASS_BLOCK, 63);
    }

    @Test
    void landMenuAndEdit() {
        StandInPlayer anna = joinAt("Anna", 10, 0);
        StandInPlayer bert = joinAt("Bert", 20, 0);

        // Without a land the main menu opens, with one land that land's menu.
        say(anna, "/lands");
        assertEquals("Main", menu(anna));
        say(anna, "/lands create Anvil");
        say(anna, "/lands");
        assertTrue(menu(anna).contains("Anvil"), menu(anna));
        anna.closeInventory();

        // With two lands, the list of them; a click on one opens its menu, as does its name.
        anna.teleport(new Location(anna.getWorld(), (12 << 4) + 8, 64, 8));
        say(anna, "/lands create Aspen");
        say(anna, "/lands");
        assertEquals("Player lands", menu(anna));
        ItemStack[] lands = anna.getOpenInventory().getTopInventory().getContents();
        int anvil = 0;
        while (lands[anvil] == null || !lands[anvil].getItemMeta().getDisplayName().contains("Anvil")) {
            anvil++;
        }
        anna.click(anvil, ClickType.LEFT);
        rest();
        assertTrue(menu(anna).contains("Anvil"), menu(anna));
        say(anna, "/lands menu land Aspen");
        assertTrue(menu(anna).contains("Aspen"), menu(anna));
        anna.closeInventory();

        // Editing another land needs trust; standing in one's own land, edit takes it.
        say(bert, "/lands create Birch");
        assertTrue(say(bert, "/lands edit Anvil").contains("not trusted"));
        assertTrue(say(bert, "/lands menu land Anvil").contains("not trusted in Anvil. Bypass: lands.admin.land_edit"));
        assertTrue(say(bert, "/lands edit").contains("Birch"));
        assertEquals("Birch", plugin.getDatabase().getLandPlayer(bert).getEditLandOrNull().getName());
        bert.teleport(new Location(bert.getWorld(), 1000, 64, 1000));
        assertTrue(say(bert, "/lands edit").contains("wilderness"));
    }

    @Test
    void storageKeepsItems() {
        StandInPlayer cora = joinAt("Cora", 30, 0);
        StandInPlayer dirk = joinAt("Dirk", 40, 0);

        // No land to edit: nothing opens.
        say(cora, "/lands storage");
        assertFalse(cora.hasMenuOpen());

        say(cora, "/lands create Cedar");
        assertTrue(say(cora, "/lands storage").contains("Storage of Cedar"));
        assertTrue(menu(cora).contains("Cedar"), menu(cora));
        cora.getOpenInventory().getTopInventory().setItem(0, new ItemStack(Material.GOLD_BLOCK, 3));
        cora.closeInventory();

        ClaimedLand cedar = plugin.getDatabase().getLandByName("Cedar");
        assertEquals(3, cedar.getStorage().getItem(0).getAmount());
        say(cora, "/lands storage");
        assertEquals(Material.GOLD_BLOCK, cora.getOpenInventory().getTopInventory().getItem(0).getType());
        cora.closeInventory();
    }

    @Test
    void claimListAndLevel() {
        StandInPlayer emil = joinAt("Emil", 50, 0);

        say(emil, "/lands claimlist");
        say(emil, "/lands level");
        assertFalse(emil.hasMenuOpen());

        // The list holds the land's chunk; a click on it teleports there.
        say(emil, "/lands create Elm");
        emil.teleport(new Location(emil.getWorld(), 2000, 64, 2000));
        say(emil, "/lands claimlist");
        assertTrue(menu(emil).contains("claims"), menu(emil));
        assertTrue(items(emil).contains("800"), items(emil));
        emil.click(0, ClickType.LEFT);
        assertTrue(waitFor(() -> emil.getLocation().getBlockX() >> 4 == 50), emil.getLocation().toString());

        say(emil, "/lands level");
        assertTrue(menu(emil).contains("Level"), menu(emil));
        assertTrue(items(emil).contains("+ 5 claims, 90% upkeep costs"), items(emil));
        emil.closeInventory();
    }

    @Test
    void mapAndView() {
        StandInPlayer fred = joinAt("Fred", 60, 0);
        say(fred, "/lands create Fir");
        fred.teleport(new Location(fred.getWorld(), (61 << 4) + 8, 64, 8));

        // The menu map marks the land one chunk west of the player; the chat map draws the grid.
        say(fred, "/lands map");
        assertEquals("Player map", menu(fred));
        assertTrue(items(fred).contains("Fir"), items(fred));
        assertFalse(items(fred).contains("Next page"), items(fred));
        fred.closeInventory();
        assertTrue(say(fred, "/lands map chat").contains("Map"));

        // Outside the claim worlds there is no map.
        World other = server.createWorld("other", World.Environment.NORMAL);
        fred.teleport(new Location(other, 8, 64, 8));
        assertTrue(say(fred, "/lands map chat").contains("other"));
        fred.teleport(new Location(fred.getWorld(), 1000, 64, 1000));

        // View: the land's info inside it, the wilderness outside; "here" needs a land.
        assertTrue(say(fred, "/lands view here").contains("wilderness"));
        fred.teleport(new Location(server.getWorld("world"), (60 << 4) + 8, 64, 8));
        assertTrue(say(fred, "/lands view").contains("Fir"));
        assertNotNull(plugin.getDatabase().getLandPlayer(fred).getViewStorage());
        say(fred, "/lands view disable");
        assertNull(plugin.getDatabase().getLandPlayer(fred).getViewStorage());
        // The view is drawn once a second, as often as its duration says (10), then it stops.
        say(fred, "/lands view");
        int drawn = fred.getRecorded().size();
        server.tick(20 * 5);
        assertTrue(fred.getRecorded().size() > drawn);
        assertNotNull(plugin.getDatabase().getLandPlayer(fred).getViewStorage());
        server.tick(20 * 7);
        assertNull(plugin.getDatabase().getLandPlayer(fred).getViewStorage());
        assertFalse(received(fred).contains("Selection stopped"), "a view is no selection");
    }
}
