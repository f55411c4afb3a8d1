/*
 * Drives the nation commands as players would, then checks the title of the window each command
 * opens, the names of that window's items, or the text the player was sent. setUp starts the
 * server once, with no settings file written and only the Vault plug-in asked for. Each test
 * founds its own lands with the owner helper, at chunks no other test here uses, so the tests can
 * share the one server. Nations are created by chat command before any nation command is checked.
 * Menus are then moved through by clicking items whose names hold a given text.
 */
package me.selsarel.lands.nation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * The nations commands that show a nation (info, list, top, level, relations) and the nation menus.
 */
class NationMenusTest extends NationsTest {

    @BeforeAll
    static void setUp() throws Exception {
        // The empty map writes nothing into the plug-in's folder before the start.
        startWith(Map.of(), "Vault");
    }

    // The names of the items of the open menu.
    private static String items(StandInPlayer player) {
        // Joins, with commas, the colour-stripped display names of every non-null slot of the open
        // window's top inventory, e.g. "Azure,Beryl". Callers only test it with contains, so the
        // order and any other items do not matter.
        return Arrays.stream(player.getOpenInventory().getTopInventory().getContents()).filter(Objects::nonNull)
                .map(item -> ChatColor.stripColor(item.getItemMeta().getDisplayName())).collect(Collectors.joining(","));
    }

    @Test
    void infoListTopLevel() {
        // Ann and Ben each found a land and then a nation. Cy founds only a land, so he is the one
        // who gets the replies meant for a land in no nation.
        StandInPlayer ann = owner("Ann", "Avalon", 0, 0);
        StandInPlayer ben = owner("Ben", "Brook", 10, 0);
        StandInPlayer cy = owner("Cy", "Cliff", 20, 0);
        say(ann, "/nations create Azure");
        say(ben, "/nations create Beryl");

        // Without a name, info opens the sender's own nation. With a name, it opens that nation
        // whatever the sender's own is.
        say(ann, "/nations info");
        assertEquals("Info: Azure", menu(ann));
        say(ann, "/nations info Beryl");
        assertEquals("Info: Beryl", menu(ann));
        has(say(ann, "/nations info Nowhere"), "There is no nation named Nowhere");
        has(say(cy, "/nations info"), "Cliff is in no nation");

        // The lists show the nations in the order of the sorting task's last run (every 10 s).
        plugin.getSortingTask().run();
        // Both commands open a window titled "All". Only the presence of both nations is checked,
        // and the item names serve as the failure message.
        for (String list : new String[]{"/nations list", "/nations top"}) {
            say(cy, list);
            assertEquals("All", menu(cy));
            assertTrue(items(cy).contains("Azure") && items(cy).contains("Beryl"), items(cy));
        }

        say(ann, "/nations level");
        assertEquals("Level progress", menu(ann));
        has(say(cy, "/nations level"), "Cliff is in no nation");
    }

    @Test
    void relations() {
        StandInPlayer dan = owner("Dan", "Dale", 0, 10);
        StandInPlayer eve = owner("Eve", "Elm", 10, 10);
        StandInPlayer fay = owner("Fay", "Fen", 20, 10);
        say(dan, "/nations create Delta");
        say(eve, "/nations create Echo");

        say(dan, "/nations relations");
        assertEquals("Relations", menu(dan));
        // Declaring the enemy takes effect at once in Delta's relation to Echo, and Echo's owner
        // is sent a message naming Delta.
        say(dan, "/nations relations enemies add Echo");
        assertTrue(nation("Delta").isEnemy(nation("Echo")));
        has(received(eve), "Delta");
        has(say(dan, "/nations relations enemies add Nowhere"), "Nowhere");
        // Peace is only offered; the enmity lasts until the other side takes it.
        has(say(dan, "/nations relations enemies remove Echo"), "Delta offered peace to Nation Echo.");
        // A second remove while the offer stands gets a reply holding " ago" rather than the offer
        // text again.
        has(say(dan, "/nations relations enemies remove Echo"), " ago");
        has(say(fay, "/nations relations"), "Fen is in no nation");
    }

    @Test
    void nationMenu() {
        StandInPlayer gus = owner("Gus", "Glen", 0, 20);
        StandInPlayer hal = owner("Hal", "Hill", 10, 20);

        // Without a nation the list of all nations opens, with one the nation's menu.
        say(gus, "/nations");
        assertEquals("All", menu(gus));
        say(gus, "/nations create Gamma");
        say(gus, "/nations");
        assertEquals("Gamma", menu(gus));

        // click returns after a single rest. The lands window lists Glen, the land Gus founded
        // before Gamma.
        click(gus, "Lands");
        assertEquals("Nation lands", menu(gus));
        assertTrue(items(gus).contains("Glen"), items(gus));
        click(gus, "Back");
        assertEquals("Gamma", menu(gus));
        click(gus, "Taxes");
        assertEquals("Taxes of Gamma", menu(gus));
        // One click on "+10" leaves the tax at 10. The tolerance of 0.001 is there because getTax
        // is compared as a double.
        click(gus, "+10");
        assertEquals(10, nation("Gamma").getTax(), 0.001);

        // The menu actions of /nations menu.
        say(gus, "/nations menu effects");
        assertEquals("Nation effects", menu(gus));
        say(gus, "/nations menu lands");
        assertEquals("Nation lands", menu(gus));
        say(gus, "/nations menu level");
        assertEquals("Level progress", menu(gus));
        say(gus, "/nations menu relations");
        assertEquals("Relations", menu(gus));
        say(gus, "/nations menu all");
        assertEquals("All", menu(gus));
        say(hal, "/nations create Hotel");
        // Hal asks for the menu of a nation he is not in. He is refused, and his open window is
        // still the one titled "Crafting", so no nation menu opened.
        has(say(hal, "/nations menu nation Gamma"), "You are not a member of Gamma");
        assertEquals("Crafting", menu(hal));
    }
}
