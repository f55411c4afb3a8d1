/*
 * Runs the admin commands end to end on one server, started once for the class with Vault and
 * Sentinel enabled, where the op Ada gives every admin command. Each test makes its own land
 * through land(), with a fresh owner and chunk column, then checks the database or what players
 * were sent. Background work is awaited with waitUntil, which ticks the server in small steps. The
 * reset test runs first through @Order, and state such as the Sentinel hook and each test's land
 * stays for the later tests.
 */
package me.selsarel.lands.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import me.selsarel.lands.ServerTest;
import me.selsarel.lands.api.flags.type.NaturalFlag;
import me.selsarel.lands.api.handler.APIHandler;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.settings.LandsConfig;
import standin.StandInPlayer;

/**
 * "/lands admin" as an op: the admin menu and the wilderness flags, the admin lands, the land and
 * player sub-commands, hooked plug-ins, reload and the other sub-commands; a non-op is refused.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdminTest extends ServerTest {

    private static StandInPlayer admin;

    @BeforeAll
    static void setUp() throws Exception {
        start("Vault", "Sentinel");
        admin = join("Ada");
        // As an op, Ada passes the lands.admin.command check that a non-op fails in
        // nonOpIsRefused.
        admin.setOp(true);
    }


    /**
     * Stands the owner in the middle of chunk (chunkX, 0) and creates a land there; chunkX 16 puts
     * them at block 264, 64, 8. Each test passes its own multiple of 8, so the lands never touch,
     * and its own owner name, since each joins once.
     */
    private static ClaimedLand land(String owner, String name, int chunkX) {
        StandInPlayer player = join(owner);
        player.move(chunkX * 16 + 8, 64, 8);
        say(player, "/lands create " + name);
        // the land is stored, and numbered, in the background
        waitUntil(() -> plugin.getDatabase().getLandByName(name).getId() > 0);
        return plugin.getDatabase().getLandByName(name);
    }

    /** Lets ticks pass until the condition holds, at most 50 times 5 ticks. */
    private static void waitUntil(BooleanSupplier condition) {
        // The condition is checked before each round, so one that already holds costs no ticks.
        // After 50 rounds (250 ticks) the loop returns without failing, and the caller's next
        // assertion reports the timeout.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            server.tick(5);
            rest();
        }
    }

    @Test
    void nonOpIsRefused() {
        ClaimedLand hill = land("Bea", "Hill", 0);
        StandInPlayer bea = (StandInPlayer) server.getPlayer("Bea");

        // The refusal names the missing permission, and no admin menu opens.
        assertTrue(say(bea, "/lands admin menu").contains("lands.admin.command"));
        assertNotEquals("Admin main", bea.getOpenInventory().getTitle());
        assertTrue(say(bea, "/lands admin land Hill bank set 500").contains("lands.admin.command"));
        assertEquals(0, hill.getBalance());
    }

    @Test
    void adminMenuSetsWildernessFlags() {
        LandWorldImpl world = plugin.getDatabase().getWorld(server.getWorlds().get(0));
        StandInPlayer cal = join("Cal");
        // Block -200, 64, -200 lies in chunk -13, -13, away from every land these tests make in
        // chunk row 0, so it is wilderness.
        server.getWorlds().get(0).getBlockAt(-200, 64, -200).setType(Material.STONE);

        say(admin, "/lands admin menu");
        click(admin, "Wilderness");
        click(admin, "Landflags");
        boolean spawn = world.isNaturalFlagSet(plugin.getFlagRegistry().getNatural("animal_spawn"));
        click(admin, "Animal Spawn");
        // Only a change is asserted, because the starting value comes from the configuration.
        assertNotEquals(spawn, world.isNaturalFlagSet(plugin.getFlagRegistry().getNatural("animal_spawn")));

        // without block_break in the wilderness, nobody breaks blocks there
        click(admin, "Back");
        click(admin, "Action");
        click(admin, "Block Break");
        assertFalse(cal.breakBlock(-200, 64, -200));
        // The second click turns the flag back on, so Cal can break the block again and the
        // wilderness setting is restored.
        click(admin, "Block Break");
        assertTrue(cal.breakBlock(-200, 64, -200));
    }

    @Test
    void adminLandsMenuConvertsAndDeletes() {
        ClaimedLand keep = land("Dee", "Keep", 8);

        say(admin, "/lands admin menu");
        click(admin, "Lands");
        // Add asks for a land name in chat, and the answer Keep turns that player land into an
        // admin land.
        click(admin, "Add");
        say(admin, "Keep");
        assertEquals(LandType.ADMIN, keep.getLandType());

        click(admin, "Delete");
        // An unknown name is echoed in the reply and deletes nothing, so Delete has to be clicked
        // again before the real name.
        assertTrue(say(admin, "Nope").contains("Nope"));
        click(admin, "Delete");
        say(admin, "Keep");
        assertNull(plugin.getDatabase().getLandByName("Keep"));
    }

    @Test
    void landCommandsEditAnotherPlayersLand() {
        ClaimedLand mill = land("Eli", "Mill", 16);

        assertTrue(say(admin, "/lands admin land Mill bank set 100").contains("Mill"));
        say(admin, "/lands admin land Mill bank modify -30");
        // Setting 100 and then modifying by -30 leaves 70.
        assertEquals(70, mill.getBalance());
        say(admin, "/lands admin land Mill shield set 3600");
        assertEquals(3600, mill.getWarshield());
        // The shield is counted in seconds: -600 is shown as -10m and takes it from 3600 to 3000.
        assertTrue(say(admin, "/lands admin land Mill shield modify -600").contains("by -10m"));
        assertTrue(say(admin, "/lands admin land Nope bank set 1").contains("Nope"));

        // monster_spawn is off in a new land; set, then reset to that default
        NaturalFlag spawn = plugin.getFlagRegistry().getNatural("monster_spawn");
        assertTrue(say(admin, "/lands admin land Mill setflag monster_spawn true").contains("monster_spawn"));
        assertTrue(mill.defaultArea().hasFlag(spawn));
        say(admin, "/lands admin land Mill resetflag monster_spawn");
        // The reset completes in the background, hence the wait before the check.
        waitUntil(() -> !mill.defaultArea().hasFlag(spawn));
        assertFalse(mill.defaultArea().hasFlag(spawn));

        // the menus of another player's lands
        say(admin, "/lands admin player Eli menu");
        assertTrue(admin.getOpenInventory().getTitle().contains("Mill"));
        admin.closeInventory();
        say(admin, "/lands admin land Mill menu");
        assertTrue(admin.getOpenInventory().getTitle().contains("Mill"));
        admin.closeInventory();
    }

    @Test
    void playerCommandsGiveAndDelete() {
        land("Fay", "Dune", 24);
        StandInPlayer fay = (StandInPlayer) server.getPlayer("Fay");

        say(admin, "/lands admin player Fay give claimblock 2");
        // Claim blocks are gold blocks here. The amounts of all stacks are summed, so 2 split
        // across slots still counts as 2.
        assertEquals(2, Arrays.stream(fay.getInventory().getContents()).filter(item -> item != null && item.getType() == Material.GOLD_BLOCK).mapToInt(ItemStack::getAmount).sum());
        assertTrue(say(admin, "/lands admin player Nobody give claimblock 1").contains("Nobody"));

        // deleting asks to confirm first
        assertTrue(say(admin, "/lands admin player Fay delete").contains("confirm"));
        assertNotNull(plugin.getDatabase().getLandByName("Dune"));
        say(admin, "/lands admin player Fay delete confirm");
        assertNull(plugin.getDatabase().getLandByName("Dune"));
    }

    @Test
    void anOfflinePlayerIsFetchedWithHisLands() {
        land("Ivo", "Reef", 48);
        ClaimedLand pier = land("Jan", "Pier", 56);
        StandInPlayer ivo = (StandInPlayer) server.getPlayer("Ivo");
        say((StandInPlayer) server.getPlayer("Jan"), "/lands trust Ivo");
        // Ivo accepts the trust Jan offered, so after he quits the admin menu has to load an
        // offline player with his own land and one he is only trusted in.
        say(ivo, "/lands accept Pier");
        server.quit(ivo);
        rest();

        say(admin, "/lands admin player Ivo menu");
        assertNotNull(item(admin, "Reef"));
        assertNotNull(item(admin, "Pier"));
        admin.closeInventory();
        say(admin, "/lands admin player Ivo delete confirm");
        // The deletion completes in the background.
        waitUntil(() -> plugin.getDatabase().getLandByName("Reef") == null);
        assertNull(plugin.getDatabase().getLandByName("Reef"));
        // Deleting Ivo also drops his trust in Pier, a land he does not own.
        assertFalse(pier.isTrusted(ivo.getUniqueId()));
    }

    @Test
    void hookedPluginsAndReload() throws Exception {
        assertTrue(say(admin, "/lands admin hookedplugins").contains("No 3rd party"));
        // Registering an integration for Sentinel through the API is enough for it to be listed.
        APIHandler.getLandsIntegrationFactory().of(server.getPluginManager().getPlugin("Sentinel"));
        assertTrue(say(admin, "/lands admin hookedplugins").contains("- Sentinel"));

        File file = new File(plugin.getDataFolder(), "config.yml");
        String config = Files.readString(file.toPath());
        // The replacement depends on the exact text and indentation of those two lines; if they
        // differ, nothing changes and the assertFalse fails. Afterwards the file is restored and
        // reloaded so rent is on again.
        Files.writeString(file.toPath(), config.replace("  rent:\n    rent: true", "  rent:\n    rent: false"));
        say(admin, "/lands admin reload");
        assertFalse(LandsConfig.getInstance().getBoolean("land.rent.rent"));
        Files.writeString(file.toPath(), config);
        say(admin, "/lands admin reload");
        assertTrue(LandsConfig.getInstance().getBoolean("land.rent.rent"));
    }

    @Test
    void otherSubCommands() {
        land("Gus", "Bay", 32);
        StandInPlayer gus = (StandInPlayer) server.getPlayer("Gus");

        // chatspy toggles: the first call starts spying on Bay and the second stops it.
        say(admin, "/lands admin chatspy Bay");
        say(gus, "/lands chat hello bay");
        assertTrue(received(admin).contains("hello bay"));
        say(admin, "/lands admin chatspy Bay");
        say(gus, "/lands chat hello again");
        assertFalse(received(admin).contains("hello again"));
        // Nation chat is spied the same way, by the nation's name, and each line shows that name
        // and the sender.
        say(gus, "/nations create Gulf");
        say(admin, "/lands admin chatspy Gulf");
        say(gus, "/nations chat hello gulf");
        assertTrue(received(admin).contains("[Spy Gulf] Gus:  hello gulf"));

        assertTrue(say(admin, "/lands admin debug").contains("Lands: " + plugin.getDatabase().getLands().size()));
        // Each of these commands replies with why it does nothing here: the database is already
        // sqlite-v2, inactive deletion is off and no hologram provider is present.
        assertTrue(say(admin, "/lands admin migratedb sqlite-v2").contains("already"));
        assertTrue(say(admin, "/lands admin deleteinactive").contains("disabled"));
        assertTrue(say(admin, "/lands admin hologram create land level").contains("hologram provider"));
    }

    @Test
    @Order(1)
    void resetWorldDeletesAllClaims() {
        ClaimedLand cove = land("Hal", "Cove", 40);

        assertTrue(say(admin, "/lands admin resetworld world").contains("confirm"));
        // Without confirm, Cove keeps its one chunk; with it, every claim in the world named world
        // is removed.
        assertEquals(1, cove.getChunksAmount());
        say(admin, "/lands admin resetworld world confirm");
        assertEquals(0, cove.getChunksAmount());
    }
}
