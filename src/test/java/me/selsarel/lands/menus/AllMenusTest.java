/*
 * Drives the plugin's chest menus and Bedrock forms end to end on one started server: each test
 * has players join, create lands with chat commands, open a menu by command, then click items or
 * answer forms and check the land, area, role, nation or war state that changed. The static
 * helpers wrap the inherited server helpers: land claims at a chosen chunk column, names lists the
 * items of the open chest menu, form reads the JSON that Floodgate holds for a player, answer
 * sends a reply and returns the next form's title, and press finds a button by its text and
 * answers with that button's index. Each test claims in its own chunk columns (100, 110, 120 and
 * so on) so lands made on the shared world never overlap.
 */
package me.selsarel.lands.menus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.geysermc.cumulus.Form;
import org.geysermc.floodgate.api.FloodgateApi;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import me.selsarel.lands.ServerTest;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.land.cache.block.MainBlock;
import me.selsarel.lands.roles.ParentRole;
import me.selsarel.lands.roles.TaxPayingRole;
import standin.StandInPlayer;

/**
 * The menus no other test opens: each is reached from where the program opens it, and one of its
 * items acts.
 */
class AllMenusTest extends ServerTest {

    private static World world;

    @BeforeAll
    static void setUp() throws Exception {
        // Both plugin names are handed to start once for the whole class, before any test;
        // bedrockForms reads and answers forms through FloodgateApi, which needs floodgate loaded.
        start("Vault", "floodgate");
        world = server.getWorlds().get(0);
    }

    /**
     * Moves the owner to the middle of chunk (chunkX, 0) before creating, so the land claims that
     * chunk; for chunkX 100 the player stands at x 1608, z 8. The land is looked up by name
     * afterwards, so a failed create gives null.
     */
    static ClaimedLand land(StandInPlayer owner, String name, int chunkX) {
        owner.move(chunkX * 16 + 8, 64, 8);
        say(owner, "/lands create " + name);
        return plugin.getDatabase().getLandByName(name);
    }

    /** The names of the items of the open menu. */
    static String names(StandInPlayer player) {
        // Slots are read in order and empty ones skipped, so the result lists only filled items
        // with colour codes stripped, e.g. "Clear,Filter,Back,Close,Post".
        return Arrays.stream(player.getOpenInventory().getTopInventory().getContents()).filter(Objects::nonNull)
                .map(item -> ChatColor.stripColor(item.getItemMeta().getDisplayName())).collect(Collectors.joining(","));
    }

    /** The open form of the player, as the client gets it (JSON), or null. */
    static JsonObject form(StandInPlayer player) {
        Form form = FloodgateApi.getInstance().getOpenForm(player.getUniqueId());
        // Colour codes are stripped from the whole JSON before parsing so assertions can compare
        // plain titles and texts.
        return form == null ? null : JsonParser.parseString(ChatColor.stripColor(form.getJsonData())).getAsJsonObject();
    }

    /** The player answers the open form with the data; returns the title of the form open then, or null. */
    static String answer(StandInPlayer player, String data) {
        // answerForm returns false when the player has no open form, which fails the test with "no
        // form open"; rest() then lets the server handle the reply before the next form is read.
        assertTrue(FloodgateApi.getInstance().answerForm(player.getUniqueId(), data), "no form open");
        rest();
        JsonObject form = form(player);
        return form == null ? null : form.get("title").getAsString();
    }

    /** Presses the button of the open form whose text holds the text; returns the title of the form open then. */
    static String press(StandInPlayer player, String text) {
        // A form must be open here, or form returns null and this fails; buttons are matched by
        // substring and the first match wins.
        JsonArray buttons = form(player).getAsJsonArray("buttons");
        for (int i = 0; i < buttons.size(); i++) {
            if (buttons.get(i).getAsJsonObject().get("text").getAsString().contains(text)) {
                // The index of the matching button is sent as the reply, which is how a simple
                // form reports the pressed button.
                return answer(player, String.valueOf(i));
            }
        }
        // With no matching button, the failure message carries the whole form JSON for diagnosis.
        throw new AssertionError("no button " + text + " in " + form(player));
    }

    @Test
    void areaMenus() {
        StandInPlayer ari = join("Ari");
        StandInPlayer bo = join("Bo");
        ClaimedLand land = land(ari, "Alder", 100);

        // the map claims the chunk east of the player's; the land's various settings
        say(ari, "/lands map");
        // The map scan has no upper bound, so the map must contain the item named "Chunk position"
        // that marks the player's own chunk.
        ItemStack[] map = ari.getOpenInventory().getTopInventory().getContents();
        int here = 0;
        while (map[here] == null || !ChatColor.stripColor(map[here].getItemMeta().getDisplayName()).equals("Chunk position")) {
            here++;
        }
        // The slot right after the player's chunk is the chunk to the east; claiming it raises the
        // land from one chunk to two.
        ari.click(here + 1, ClickType.LEFT);
        rest();
        assertEquals(2, land.getChunksAmount());
        say(ari, "/lands");
        assertEquals("Land various", click(ari, "Various"));
        // The category is read before the click so the test can check that the click picked a
        // different one, whatever the first was.
        Object category = land.getCategoryOrNull();
        click(ari, "Category members");
        assertNotEquals(category, land.getCategoryOrNull());
        assertTrue(item(ari, "Category members").contains("Category: " + ChatColor.stripColor(land.getCategoryOrNull().getName())), item(ari, "Category members"));

        // a new area, from the selection of the player
        select(ari, 1600);
        say(ari, "/lands");
        assertEquals("Land areas", click(ari, "Areas"));
        click(ari, "Create");
        say(ari, "Farm");
        AbstractArea farm = land.getAreaByName("Farm");
        assertNotNull(farm);
        // Creating a second area with the same name is refused and nothing is replaced.
        click(ari, "Create");
        assertTrue(say(ari, "Farm").contains("already exists"));

        say(ari, "/lands menu areas");
        assertEquals("Alder / Farm", click(ari, "Farm"));
        // a right click sets the spawn where the player stands (unset, it is the middle of the floor)
        ari.move(1604, 65, 4);
        click(ari, "Spawn", ClickType.RIGHT);
        assertEquals(65, farm.getSpawn().getBlockY());

        assertEquals("Area various", click(ari, "Various"));
        click(ari, "Description");
        say(ari, "Hay and wheat");
        assertTrue(farm.getDescription(ari).contains("Hay and wheat"));

        // the bans of the area
        say(ari, "/lands menu areas");
        click(ari, "Farm");
        assertEquals("Player management", click(ari, "Player management"));
        assertEquals("Area banned", click(ari, "Banned"));
        assertEquals("Player select", click(ari, "Ban"));
        click(ari, "Bo");
        assertTrue(farm.isBanned(bo.getUniqueId()));
        // the land's bans, toggled to the players banned in any of its areas
        say(ari, "/lands");
        click(ari, "Player management");
        click(ari, "Banned");
        click(ari, "Toggle");
        assertNotNull(item(ari, "Bo"));
        assertNull(item(ari, "Ari"));

        // an offer of the area, set up on a sign in it
        assertTrue(ari.placeBlock(1605, 65, 5, Material.OAK_SIGN));
        say(ari, "/lands menu areas");
        click(ari, "Farm");
        click(ari, "Rental setup");
        // the sign is picked with a left click
        assertFalse(ari.breakBlock(1605, 65, 5));
        rest();
        assertEquals("Rental placement", title(ari));
        // Confirming before time and cost are set shows a "Failure time" item and creates no
        // offer.
        click(ari, "Confirm");
        assertNotNull(item(ari, "Failure time"));
        assertNull(farm.getRentalOffer());
        click(ari, "Time");
        say(ari, "1d");
        click(ari, "Cost");
        say(ari, "50");
        // With a time of 1d and a cost of 50 entered in chat, the confirm creates the offer whose
        // cost is then checked.
        click(ari, "Confirm");
        assertEquals(50, farm.getRentalOffer().getCost());

        // deleting the area, named right
        say(ari, "/lands menu areas");
        // A delete answered with a name that is not an area is refused; only the exact name "Farm"
        // removes it.
        click(ari, "Delete");
        assertTrue(say(ari, "Barn").contains("does not exist"));
        click(ari, "Delete");
        say(ari, "Farm");
        assertNull(land.getAreaByName("Farm"));
    }

    @Test
    void roleMenus() {
        StandInPlayer cy = join("Cy");
        StandInPlayer dee = join("Dee");
        ClaimedLand land = land(cy, "Cedar", 110);

        say(cy, "/lands");
        click(cy, "Roles");
        click(cy, "Create");
        // Create asks for the role's name in chat; the reply echoes the new name.
        assertTrue(say(cy, "Guard").contains("Guard"));
        TaxPayingRole guard = land.defaultArea().getRoleByName("Guard");
        assertNotNull(guard);

        // Dee joins Cedar and is given Guard so that the Members menu of the role has someone to
        // list.
        say(cy, "/lands trust Dee");
        say(dee, "/lands accept Cedar");
        say(cy, "/lands setrole Dee * Guard");
        say(cy, "/lands menu roles");
        click(cy, "Create");
        // A second role with a taken name is refused.
        assertTrue(say(cy, "Guard").contains("exists already"));
        assertEquals("Role Guard", click(cy, "Guard"));
        boolean taxes = guard.getTaxes();
        click(cy, "Taxes");
        assertEquals(!taxes, guard.getTaxes());
        assertEquals("Role players", click(cy, "Members"));
        assertNotNull(item(cy, "Dee"));

        click(cy, "Back");
        // Renaming through the menu changes the same role object fetched earlier, so guard now
        // reports "Warden".
        click(cy, "Name");
        say(cy, "Warden");
        assertEquals("Warden", ChatColor.stripColor(guard.getName()));
    }

    @Test
    void playerMenus() {
        StandInPlayer eli = join("Eli");
        StandInPlayer fay = join("Fay");
        ClaimedLand elm = land(eli, "Elm", 120);
        ClaimedLand fen = land(fay, "Fen", 130);

        // another player's info lists their lands
        say(eli, "/lands player Fay");
        assertEquals("Player Fay", title(eli));
        assertTrue(item(eli, "Lands").contains("Fen"), item(eli, "Lands"));

        // an invite, taken in the player's invites
        StandInPlayer gil = join("Gil");
        say(eli, "/lands trust Gil");
        say(gil, "/lands");
        click(gil, "Invites");
        assertEquals("Player invite", click(gil, "Elm"));
        click(gil, "Accept trust");
        assertTrue(elm.isTrusted(gil.getUniqueId()));

        // enemies added in the relations of the land, shown in its info
        say(eli, "/lands");
        click(eli, "Relations");
        assertEquals("Relation", click(eli, "Enemies"));
        click(eli, "Add");
        // An unknown land is refused, so Add has to be clicked again before a valid name is given.
        assertTrue(say(eli, "Nowhere").contains("Nowhere does not exist"));
        click(eli, "Add");
        say(eli, "Fen");
        assertTrue(elm.isEnemy(fen));
        say(fay, "/lands info Elm");
        // Fay, owner of Fen, sees Elm's enemies through the info menu, and Fen is listed there.
        assertEquals("Object info relations", click(fay, "Relations"));
        click(fay, "Enemies");
        assertTrue(names(fay).contains("Fen"), names(fay));

        // a post in the inbox of the land
        say(eli, "/lands");
        click(eli, "Inbox");
        click(eli, "Post");
        say(eli, "Meeting at noon");
        assertTrue(elm.getInbox().stream().anyMatch(message -> message.getText().contains("Meeting at noon")));
        // After Clear only the control items remain, so the post is no longer shown.
        click(eli, "Clear");
        assertEquals("Clear,Filter,Back,Close,Post", names(eli));

        // player management: requests, members online and invites
        say(eli, "/lands");
        click(eli, "Player management");
        assertEquals("Membership requests", click(eli, "Membership requests"));
        // The accept toggle sets the natural REQUEST_ACCEPT flag on the land's default area.
        click(eli, "Membership accept");
        assertTrue(elm.defaultArea().hasNaturalFlag(Flags.REQUEST_ACCEPT));
        click(eli, "Back");
        assertEquals("Members online", click(eli, "Members online"));
        assertNotNull(item(eli, "Gil"));
        StandInPlayer hal = join("Hal");
        say(eli, "/lands trust Hal");
        say(eli, "/lands");
        click(eli, "Player management");
        assertEquals("Area invites", click(eli, "Invites"));
        // A drop click on Elm's invite withdraws it, so Hal's later accept finds no invite and Hal
        // stays untrusted.
        click(eli, "Elm", ClickType.DROP);
        assertTrue(say(hal, "/lands accept Elm").contains("no invite"));
        assertFalse(elm.isTrusted(hal.getUniqueId()));
    }

    @Test
    void adminMenus() {
        StandInPlayer ida = join("Ida");
        ida.setOp(true);
        ClaimedLand fort = land(join("Jo"), "Fort", 140);

        say(ida, "/lands admin menu");
        click(ida, "Lands");
        // Adding a land by name turns it into an admin land whose listed owner becomes the console
        // sender.
        click(ida, "Add");
        say(ida, "Fort");
        assertEquals(LandType.ADMIN, fort.getLandType());
        assertTrue(item(ida, "Fort").contains("Owner: " + server.getConsoleSender().getName()), item(ida, "Fort"));
        assertEquals("Fort", click(ida, "Fort"));

        say(ida, "/lands admin menu");
        click(ida, "Lands");
        // Convert turns the same admin land back into a regular land.
        click(ida, "Convert");
        say(ida, "Fort");
        assertEquals(LandType.LAND, fort.getLandType());
    }

    @Test
    void nationAndWarMenus() {
        StandInPlayer kai = join("Kai");
        StandInPlayer lou = join("Lou");
        land(kai, "Kelp", 160);
        ClaimedLand loam = land(lou, "Loam", 170);

        // a land invited in the lands of the nation
        say(kai, "/nations create Krill");
        NationImpl krill = plugin.getDatabase().getNationByName("Krill");
        say(kai, "/nations");
        assertEquals("Nation lands", click(kai, "Lands"));
        click(kai, "Trust");
        say(kai, "Loam");
        say(lou, "/nations accept Krill");
        assertTrue(krill.isMember(loam));
        say(kai, "/lands");
        // Back from the land menu leads to the player's menu, where the player's nations are
        // listed.
        click(kai, "Back");
        assertEquals("Player nations", click(kai, "Nations"));
        assertEquals("Krill", click(kai, "Krill"));
        assertEquals("Role Nation", click(kai, "Role"));

        // the defender gives up from the war menu; the lands of a side open their info
        kai.setOp(true);
        say(kai, "/nations leave confirm");
        // The war is started between Krill and Loam with both numeric arguments 0.
        say(kai, "/wars admin start Krill Loam 0 0");
        say(lou, "/wars");
        assertEquals("War", title(lou));
        click(lou, "War attackers");
        // Lou, owner of Loam, opens the war menu; Kelp is listed among the attackers and opens its
        // info.
        assertEquals("Info: Kelp", click(lou, "Kelp"));
    }

    @Test
    void bedrockForms() {
        // Floodgate gives Bedrock players UUIDs whose high 64 bits are zero, so this player is
        // served forms instead of chest menus.
        StandInPlayer quin = server.join("Quin", new UUID(0L, 4000L));
        rest();
        say(quin, "/lands");
        assertEquals("Main", form(quin).get("title").getAsString());
        assertEquals("Player limitations", press(quin, "Limitations"));
        // Before the player claims anything, the limitations text holds a 0.
        assertTrue(form(quin).get("content").getAsString().contains("0"), form(quin).toString());

        // with two lands, the player picks one
        ClaimedLand quay = land(quin, "Quay", 200);
        land(quin, "Quill", 210);
        say(quin, "/lands");
        // With two lands, /lands first opens a form to pick one of them.
        assertEquals("Player lands", form(quin).get("title").getAsString());
        assertEquals("Quay", press(quin, "Quay"));
        assertEquals("Player edit land", press(quin, "Edit"));
        // Set makes Quay the land that later edits apply to.
        press(quin, "Set");
        assertEquals(quay, plugin.getDatabase().getLandPlayer(quin).getEditLandOrNull());

        // a flag of the land
        say(quin, "/lands menu land Quay");
        assertEquals("Land settings", press(quin, "Settings"));
        press(quin, "Land settings");
        press(quin, "Tnt griefing");
        // The flag's form text must not keep raw & colour codes; the reply "true" switches the
        // flag on.
        assertFalse(form(quin).get("content").getAsString().contains("&"), form(quin).toString());
        answer(quin, "true");
        assertTrue(quay.defaultArea().hasNaturalFlag(Flags.TNT_GRIEFING));

        // a flag of a role
        say(quin, "/lands menu land Quay");
        press(quin, "Settings");
        assertEquals("Area roles", press(quin, "Roles"));
        assertEquals("Role Visitor", press(quin, "Visitor"));
        press(quin, "Flags action");
        press(quin, "Block break");
        assertFalse(form(quin).get("content").getAsString().contains("&"), form(quin).toString());
        answer(quin, "true");
        assertTrue(quay.defaultArea().getRole(RoleType.VISITOR).hasFlag(Flags.BLOCK_BREAK));
        // the trusted role applies to the whole land, so that it can be given there
        say(quin, "/lands menu land Quay");
        press(quin, "Settings");
        press(quin, "Roles");
        press(quin, "Trusted");
        // Apply marks the Trusted role as a parent role, which the cast to ParentRole lets the
        // test read.
        press(quin, "Apply");
        assertTrue(((ParentRole) quay.defaultArea().getRoleByName("Trusted")).isParent());

        // the stats of the land
        say(quin, "/lands menu land Quay");
        assertEquals("Object inbox stats", press(quin, "Inbox stats"));
        assertEquals("Land stats", press(quin, "Stats"));
        assertFalse(form(quin).get("content").getAsString().contains("&"), form(quin).toString());

        // a member gets another role
        StandInPlayer rob = join("Rob");
        say(quin, "/lands trust Rob");
        say(rob, "/lands accept Quay");
        say(quin, "/lands menu land Quay");
        assertEquals("Player management", press(quin, "Player management"));
        assertEquals("Area players", press(quin, "Members"));
        assertEquals("Player Rob", press(quin, "Rob"));
        press(quin, "Role");
        // The role choice is a dropdown in the first element of the form's content; the loop, with
        // no bound, finds the "Trusted" option, and the answer is a JSON array holding its index.
        JsonArray roles = form(quin).getAsJsonArray("content").get(0).getAsJsonObject().getAsJsonArray("options");
        int trusted = 0;
        while (!roles.get(trusted).getAsString().equals("Trusted")) {
            trusted++;
        }
        answer(quin, "[" + trusted + "]");
        assertEquals("Trusted", quay.defaultArea().getRole(rob.getUniqueId()).getName());
        say(quin, "/lands menu land Quay");
        press(quin, "Player management");
        press(quin, "Members");
        // Switching the display toggle on shows each member with their role, e.g. "Rob (Trusted)".
        assertEquals("Area players display", press(quin, "Toggle"));
        answer(quin, "true");
        assertTrue(form(quin).toString().contains("Rob (Trusted)"), form(quin).toString());
        press(quin, "Rob");
        press(quin, "Info");
        assertEquals("Player Rob", form(quin).get("title").getAsString());

        // an area from the selection, its spawn, and its deletion
        select(quin, 3200);
        say(quin, "/lands menu land Quay");
        assertEquals("Land areas", press(quin, "Areas"));
        press(quin, "Create");
        say(quin, "Dock");
        AbstractArea dock = quay.getAreaByName("Dock");
        say(quin, "/lands menu land Quay");
        press(quin, "Areas");
        assertEquals("Quay / Dock", press(quin, "Dock"));
        assertEquals("Area settings", press(quin, "Settings"));
        assertTrue(form(quin).toString().contains("Player management"));
        // A reply of null closes the settings form without a choice.
        answer(quin, "null");
        quin.move(3204, 66, 4);
        say(quin, "/lands menu land Quay");
        press(quin, "Areas");
        press(quin, "Dock");
        assertEquals("Area spawn", press(quin, "Spawn"));
        press(quin, "Set");
        assertEquals(66, dock.getSpawn().getBlockY());
        say(quin, "/lands menu land Quay");
        press(quin, "Areas");
        press(quin, "Dock");
        assertEquals("Confirm", press(quin, "Delete"));
        answer(quin, "true");
        assertNull(quay.getAreaByName("Dock"));

        // the main block: set where the player stands, its form opened at the block itself
        quin.move(3210, 64, 10);
        say(quin, "/lands menu land Quay");
        press(quin, "Mainblock set");
        // The server runs ten ticks and rests so the main block is placed before it is read back.
        server.tick(10);
        rest();
        MainBlock block = quay.getWarshieldArea();
        assertNotNull(block);
        // Breaking the main block fails and instead opens its form at the block, whose Mainblock
        // button is pressed next.
        assertFalse(quin.breakBlock(3210, 64, 10));
        rest();
        assertEquals("Land mainblock", press(quin, "Mainblock"));
        boolean hologram = block.isHologramEnabled();
        press(quin, "Hologram");
        assertEquals(!hologram, block.isHologramEnabled());
    }

    @Test
    void shiftClickKeepsItemsOutOfMenus() {
        StandInPlayer uma = join("Uma");
        land(uma, "Umber", 400);
        say(uma, "/lands");
        assertEquals("Land various", click(uma, "Various"));
        // a shift-click in the player's own inventory would move the stack into the menu
        uma.getInventory().setItem(0, new ItemStack(Material.GOLD_BLOCK, 5));
        // The index equal to the top inventory's size is the first slot past the menu, in the
        // player's own part of the view; after a shift-click there the gold stays in slot 0 and
        // none of it enters the menu.
        uma.click(uma.getOpenInventory().getTopInventory().getSize(), ClickType.SHIFT_LEFT);
        rest();
        assertEquals(5, uma.getInventory().getItem(0).getAmount());
        assertFalse(Arrays.stream(uma.getOpenInventory().getTopInventory().getContents()).anyMatch(item -> item != null && item.getType() == Material.GOLD_BLOCK));
    }
}
