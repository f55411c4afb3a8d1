/*
 * Clicks through the inventory menus and Bedrock forms as players: each test opens a menu with
 * /lands, clicks items by their names and asserts on the title that opens, the text of an item, or
 * the land, role and player state the plug-in holds. The land helper puts each test's land in its
 * own chunk (10, 20, 30, 40), so lands never share ground. The server starts with the Vault and
 * floodgate plug-ins loaded.
 */
package me.selsarel.lands.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.event.inventory.ClickType;
import org.geysermc.cumulus.Form;
import org.geysermc.floodgate.api.FloodgateApi;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.task.Configured;
import standin.StandInPlayer;

/**
 * The land menu and its sub-menus, the player menus, and the Bedrock forms: each opens, and its
 * items change what they say they change.
 */
class MenuTest extends Configured {

    @BeforeAll
    static void setUp() throws Exception {
        start("Vault", "floodgate");
    }

    /**
     * Moves the owner to the middle of chunk chunkX at block z 8 and creates the land there:
     * chunkX 20 gives block x 328. The land is read back by name, which gives null if the create
     * was refused.
     */
    static ClaimedLand land(StandInPlayer owner, String name, int chunkX) {
        owner.move(chunkX * 16 + 8, 64, 8);
        say(owner, "/lands create " + name);
        return plugin.getDatabase().getLandByName(name);
    }

    @Test
    void landMenuOpensItsMenus() {
        StandInPlayer owner = join("Mona");
        land(owner, "Harbor", 10);
        say(owner, "/lands");
        assertEquals("Harbor", title(owner));

        // Item name to the title its click must open. Each round reopens /lands first, because the
        // click replaces the land menu with the sub-menu.
        Map<String, String> opens = Map.of("Areas", "Land areas", "Inbox", "Inbox", "Land settings", "Area settings",
                "Level", "Level progress", "Player management", "Player management", "Relations", "Relations",
                "Roles", "Area roles", "Taxes", "Taxes of *", "Various", "Land various");
        opens.forEach((item, menu) -> {
            say(owner, "/lands");
            assertEquals(menu, click(owner, item), item);
        });
        // The sub-menu left open by the last round has Close and Back; Back leads to the menu
        // titled with the land's name.
        assertTrue(item(owner, "Close") != null);
        assertEquals("Harbor", click(owner, "Back"));
        click(owner, "Close");
        assertFalse(owner.hasMenuOpen());

        // the members of the land, under player management
        StandInPlayer member = join("Milo");
        say(owner, "/lands trust Milo");
        say(member, "/lands accept Harbor");
        say(owner, "/lands");
        click(owner, "Player management");
        assertEquals("Area players", click(owner, "Members"));
        assertTrue(item(owner, "Milo").contains("Member"), item(owner, "Milo"));
    }

    @Test
    void clicksChangeFlagsRolesAndTaxes() {
        StandInPlayer owner = join("Nora");
        ClaimedLand land = land(owner, "Meadow", 20);
        say(owner, "/lands");
        click(owner, "Land settings");
        // Tnt Griefing starts off, so one click must set the natural flag on the land's default
        // area and redraw the item as Enabled.
        assertTrue(item(owner, "Tnt Griefing").contains("Disabled"));
        click(owner, "Tnt Griefing");
        assertTrue(land.defaultArea().hasNaturalFlag(Flags.TNT_GRIEFING));
        assertTrue(item(owner, "Tnt Griefing").contains("Enabled"));

        say(owner, "/lands");
        click(owner, "Roles");
        // The Block Break click is checked on the Visitor role of the default area, reached
        // through Roles, Visitor and Settings.
        click(owner, "Visitor");
        assertEquals("Role settings", click(owner, "Settings"));
        click(owner, "Block Break");
        assertTrue(land.defaultArea().getRole(RoleType.VISITOR).hasFlag(Flags.BLOCK_BREAK));
        assertTrue(item(owner, "Block Break").contains("Enabled"));

        say(owner, "/lands");
        click(owner, "Taxes");
        // A single +10 click must bring the tax to exactly 10, also shown on the Tax area item.
        click(owner, "+10");
        assertEquals(10, land.defaultArea().getTax());
        assertTrue(item(owner, "Tax area").contains("Tax: 10"), item(owner, "Tax area"));

        // a member without the setting_edit_land flag may look, not change
        StandInPlayer member = join("Ned");
        say(owner, "/lands trust Ned");
        say(member, "/lands accept Meadow");
        // Ned is trusted but lacks the setting_edit_land flag: his click leaves Fire Spread off,
        // and an item saying he may not change it appears.
        say(member, "/lands");
        click(member, "Land settings");
        click(member, "Fire Spread");
        assertFalse(land.defaultArea().hasNaturalFlag(Flags.FIRE_SPREAD));
        assertNotNull(item(member, "You may not change this"));
    }

    @Test
    void playerMenus() {
        StandInPlayer player = join("Otto");
        say(player, "/lands");
        assertEquals("Main", title(player));
        Map<String, String> opens = Map.of("All lands", "All", "Invites", "Player invites", "Lands", "Player lands",
                "Nations", "Player nations", "Rentable", "Rentables");
        opens.forEach((item, menu) -> {
            say(player, "/lands");
            assertEquals(menu, click(player, item), item);
        });

        say(player, "/lands");
        assertTrue(item(player, "Limitation").contains("Lands: 0/"), item(player, "Limitation"));
        assertEquals("Player flags", click(player, "Flags"));
        click(player, "Enter Messages");
        // Enter Messages is on for a new player, so one click turns it off and the item then reads
        // Disabled.
        assertFalse(plugin.getDatabase().getLandPlayer(player).hasFlag(Flags.ENTER_MESSAGES));
        assertTrue(item(player, "Enter Messages").contains("Disabled"));
    }

    @Test
    void membershipRequests() {
        StandInPlayer owner = join("Quinn");
        ClaimedLand land = land(owner, "Quarry", 40);
        land.setCategory(plugin.getCategoryConfig().getCategory("members"));

        // a request sent from the info of the land, accepted in its membership requests
        StandInPlayer asker = join("Rae");
        say(asker, "/lands info Quarry");
        click(asker, "Membership request");
        assertNotNull(item(asker, "Request sent"));
        StandInPlayer banned = join("Ivo");
        say(banned, "/lands info Quarry");
        click(banned, "Membership request");
        // Ivo is banned only after sending his request, so it is still listed when the owner opens
        // the requests.
        say(owner, "/lands ban Ivo");
        say(owner, "/lands");
        click(owner, "Player management");
        assertEquals("Membership requests", click(owner, "Membership requests"));
        assertTrue(item(owner, "Category members").contains("Category: Members, To look for members: Members"), item(owner, "Category members"));
        // a banned requester stays, and the owner is told why
        click(owner, "Ivo");
        assertNotNull(item(owner, "The player is banned from Quarry"));
        click(owner, "Rae");
        assertTrue(land.isTrusted(asker.getUniqueId()));
        assertNull(item(owner, "Rae"));

        // with auto-accept on, a request (a shift-click in the list of all lands) trusts at once
        click(owner, "Membership accept");
        // The sorting task is run at once, before Sol opens the list of all lands, in which
        // Quarry's item must be found by name.
        plugin.getSortingTask().run();
        StandInPlayer joiner = join("Sol");
        say(joiner, "/lands");
        click(joiner, "All lands");
        click(joiner, "Quarry", ClickType.SHIFT_LEFT);
        assertTrue(land.isTrusted(joiner.getUniqueId()));
        assertNotNull(item(joiner, "You joined Quarry"));
    }

    @Test
    void bedrockPlayerGetsTheLandForm() {
        // Floodgate gives Bedrock players UUIDs whose upper 64 bits are zero, so this player is
        // sent forms.
        StandInPlayer bedrock = server.join("Pia", new UUID(0L, 2535L));
        rest();
        FloodgateApi floodgate = FloodgateApi.getInstance();
        say(bedrock, "/lands");
        assertTrue(floodgate.getOpenForm(bedrock.getUniqueId()).getJsonData().contains("Lands"));

        land(bedrock, "Reef", 30);
        say(bedrock, "/lands");
        // Once the player owns Reef, /lands opens no inventory and sends the land form titled
        // Reef.
        assertFalse(bedrock.hasMenuOpen());
        Form form = floodgate.getOpenForm(bedrock.getUniqueId());
        assertEquals("Reef", ChatColor.stripColor(form.getTitle()));
        assertTrue(form.getJsonData().contains("Areas"), form.getJsonData());

        // the first button, the areas of the land
        floodgate.answerForm(bedrock.getUniqueId(), "0");
        rest();
        assertEquals("Land areas", floodgate.getOpenForm(bedrock.getUniqueId()).getTitle());

        // closing the form opens nothing
        floodgate.answerForm(bedrock.getUniqueId(), "null");
        rest();
        assertNull(floodgate.getOpenForm(bedrock.getUniqueId()));
    }
}
