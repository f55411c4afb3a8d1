/*
 * Tests the rental offers task. An area put up for rent through a sign is handed back when its
 * rental period ends, and the sign offers it again. The landlord creates a land, assigns an area,
 * and writes a rent sign. A tenant with exactly the price rents by using the sign. The test then
 * ticks the server minute by minute.
 */
package me.selsarel.lands.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import me.selsarel.lands.api.land.rental.RentalType;
import me.selsarel.lands.area.AbstractArea;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Sign;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * The rental offers task: a rented area is given back when its time is up.
 */
class OfferStatusTaskTest extends Configured {

    private static Economy economy;

    @BeforeAll
    static void setUp() throws Exception {
        // No config overrides are given. Vault is needed so that the tenant can pay the rent.
        startWith(Map.of(), "Vault");
        economy = server.getServicesManager().getRegistration(Economy.class).getProvider();
    }

    @Test
    void rentedAreaIsGivenBackWhenItsTimeIsUp() {
        StandInPlayer owner = join("Landlord");
        owner.move(8, 64, 8);
        say(owner, "/lands create Estate");
        select(owner, 0);
        say(owner, "/lands assign Flat confirm");
        owner.placeBlock(4, 65, 4, Material.OAK_SIGN);
        // The sign rents Flat for 2m at a price of 10. The tenant is funded with exactly 10.
        owner.writeSign(4, 65, 4, "[Lands]", "rent Flat", "2m", "10");
        server.tick(2);
        rest();
        AbstractArea flat = plugin.getDatabase().getLandByName("Estate").getAreaByName("Flat");
        StandInPlayer tenant = join("Tenant");
        economy.depositPlayer(tenant, 10);
        tenant.move(3, 65, 3);
        tenant.useBlock(4, 65, 4);
        rest();
        assertTrue(flat.isTenant(tenant.getUniqueId()));

        // one run of the task: one of the two minutes has passed
        server.tick(20 * 60);
        rest();
        assertTrue(flat.isTenant(tenant.getUniqueId()));

        // The second minute ends the 2m period. The tenant is removed, but the offer remains a
        // rent offer.
        server.tick(20 * 60);
        rest();
        assertNull(flat.getTenant());
        assertEquals(RentalType.RENT, flat.getRentalOffer().getType());
        // the sign offers the area again, once drawn
        server.tick(10);
        rest();
        // The sign is read back from the first world at the same block. Its first line must show
        // the renewed offer once colours are stripped.
        Sign sign = (Sign) server.getWorlds().get(0).getBlockAt(4, 65, 4).getState();
        assertEquals("[For rent]", ChatColor.stripColor(sign.getLine(0)), String.join(", ", sign.getLines()));
    }
}
