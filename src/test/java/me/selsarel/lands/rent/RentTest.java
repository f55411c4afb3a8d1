package me.selsarel.lands.rent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Sign;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import me.selsarel.lands.ServerTest;
import me.selsarel.lands.api.land.rental.RentalType;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.rental.model.RentOffer;
import net.milkbowl.vault.economy.Economy;
import standin.StandInPlayer;

/**
 * Rent and sale of areas: a land owner offers an area on a sign, another player takes it with
 * money from the economy, the tenant builds in it, and the rent ends.
 */
class RentTest extends ServerTest {

    private static Economy economy;
    private static World world;

    @BeforeAll
    static void setUp() throws Exception {
        start("Vault");
        economy = Bukkit.getServicesManager().load(Economy.class);
        world = server.getWorlds().get(0);
    }

    /**
     * The owner creates the land in chunk (chunkX, 0) and assigns the blocks x+2..x+6, y 64..70,
     * z 2..6 of it to the area, selected by clicks; a sign stands at x+4, 65, 4.
     */
    private static AbstractArea area(StandInPlayer owner, String land, String area, int chunkX) {
        int x = chunkX * 16;
        owner.move(x + 8, 64, 8);
        say(owner, "/lands create " + land);
        // the land is stored, and numbered, in the background
        waitUntil(() -> plugin.getDatabase().getLandByName(land).getId() > 0);
        select(owner, x);
        say(owner, "/lands assign " + area + " confirm");
        waitUntil(() -> owner.placeBlock(x + 4, 65, 4, Material.OAK_SIGN));
        return plugin.getDatabase().getLandByName(land).getAreaByName(area);
    }

    /** Lets ticks pass until the condition holds, at most 50 times 5 ticks. */
    private static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            server.tick(5);
            rest();
        }
    }

    /** Writes the sign at x+4, 65, 4 of the chunk and returns what the writer was sent. */
    private static String sign(StandInPlayer writer, int chunkX, String... lines) {
        writer.writeSign(chunkX * 16 + 4, 65, 4, lines);
        server.tick(2);
        rest();
        return received(writer);
    }

    /** The player walks into the area and right-clicks its sign. */
    private static String takeOffer(StandInPlayer player, int chunkX) {
        player.move(chunkX * 16 + 3, 65, 3);
        player.useBlock(chunkX * 16 + 4, 65, 4);
        rest();
        return received(player);
    }

    @Test
    void ownerOffersAreaAndPlayerRentsIt() {
        StandInPlayer alice = join("Alice");
        AbstractArea shop = area(alice, "Market", "Shop", 0);

        String sent = sign(alice, 0, "[Lands]", "rent Shop", "1d 7d", "100");
        assertTrue(sent.contains("Shop"), sent);
        assertInstanceOf(RentOffer.class, shop.getRentalOffer());
        assertFalse(shop.isTenant(alice.getUniqueId()));

        // not enough money: nothing taken, no tenant
        StandInPlayer carol = join("Carol");
        economy.depositPlayer(carol, 20);
        sent = takeOffer(carol, 0);
        assertTrue(sent.contains("100"), sent);
        assertNull(shop.getTenant());
        assertEquals(20, economy.getBalance(carol));

        StandInPlayer bob = join("Bob");
        economy.depositPlayer(bob, 500);
        sent = takeOffer(bob, 0);
        assertTrue(shop.isTenant(bob.getUniqueId()));
        assertEquals(RentalType.RENTED, shop.getRentalOffer().getType());
        assertEquals(400, economy.getBalance(bob));
        assertEquals(100, shop.getParent().getBalance());
        assertTrue(say(bob, "/lands rent info").contains("Bob"));
        // the sign shows the tenant once it is redrawn (some ticks later)
        waitUntil(() -> ((Sign) world.getBlockAt(4, 65, 4).getState()).getLine(0).contains("Rented"));
        Sign sign = (Sign) world.getBlockAt(4, 65, 4).getState();
        assertTrue(sign.getLine(0).contains("Rented") && sign.getLine(2).equals("Bob"), String.join("|", sign.getLines()));

        // an area already rented cannot be offered again
        sent = sign(alice, 0, "[Lands]", "rent Shop", "2d", "50");
        assertTrue(sent.contains("Bob"), sent);
        assertTrue(shop.isTenant(bob.getUniqueId()));
    }

    @Test
    void tenantBuildsInTheAreaOnly() {
        StandInPlayer dan = join("Dan");
        AbstractArea dock = area(dan, "Harbor", "Dock", 8);
        sign(dan, 8, "[Lands]", "rent Dock", "1d", "10");
        StandInPlayer erin = join("Erin");
        economy.depositPlayer(erin, 10);
        takeOffer(erin, 8);
        assertTrue(dock.isTenant(erin.getUniqueId()));

        assertTrue(erin.placeBlock(128 + 3, 66, 3, Material.STONE));
        // the rest of the land is not rented
        assertFalse(erin.placeBlock(128 + 12, 66, 12, Material.STONE));
        assertEquals(Material.AIR, world.getBlockAt(128 + 12, 66, 12).getType());
    }

    @Test
    void tenantEndsTheRentAndOwnerRemovesTheOffer() {
        StandInPlayer frank = join("Frank");
        AbstractArea berth = area(frank, "Port", "Berth", 16);
        sign(frank, 16, "[Lands]", "rent Berth", "1d", "10");
        StandInPlayer gina = join("Gina");
        economy.depositPlayer(gina, 20);
        takeOffer(gina, 16);

        // only the tenant can end the rent
        StandInPlayer hank = join("Hank");
        hank.move(256 + 3, 65, 3);
        assertTrue(say(hank, "/lands rent cancel").contains("Berth"));
        assertTrue(berth.isTenant(gina.getUniqueId()));

        assertTrue(say(gina, "/lands rent cancel").contains("Berth"));
        assertNull(berth.getTenant());
        assertEquals(RentalType.RENT, berth.getRentalOffer().getType());

        // the owner ends a rent after confirming
        takeOffer(gina, 16);
        frank.move(256 + 3, 65, 3);
        assertTrue(say(frank, "/lands rent remove tenant").contains("confirm"));
        assertTrue(berth.isTenant(gina.getUniqueId()));
        say(frank, "/lands rent remove tenant confirm");
        assertNull(berth.getTenant());

        say(frank, "/lands rent remove offer");
        assertNull(berth.getRentalOffer());
    }

    @Test
    void ownerSellsTheLand() {
        StandInPlayer ivy = join("Ivy");
        ivy.move(24 * 16 + 8, 64, 8);
        say(ivy, "/lands create Farm");
        ClaimedLand farm = plugin.getDatabase().getLandByName("Farm");
        waitUntil(() -> farm.getId() > 0);
        ivy.placeBlock(24 * 16 + 4, 65, 4, Material.OAK_SIGN);

        // a whole land is sold, never rented
        assertTrue(sign(ivy, 24, "[Lands]", "rent", "1d", "10").contains("Farm"));
        assertNull(farm.defaultArea().getRentalOffer());

        assertTrue(sign(ivy, 24, "[Lands]", "sell", "250").contains("Farm"));
        StandInPlayer jack = join("Jack");
        economy.depositPlayer(jack, 300);

        // the rentables menu lists the open offers from its first slot on: taken areas leave no gaps
        say(jack, "/lands rent list");
        ItemStack[] menu = jack.getOpenInventory().getTopInventory().getContents();
        assertNotNull(menu[0]);
        assertTrue(Arrays.stream(menu).anyMatch(item -> item != null && item.getItemMeta().getDisplayName().contains("Farm")));
        jack.closeInventory();

        takeOffer(jack, 24);
        assertEquals(RentalType.SOLD, farm.defaultArea().getRentalOffer().getType());
        assertTrue(farm.defaultArea().isTenant(jack.getUniqueId()));
        assertEquals(50, economy.getBalance(jack));
    }
}
