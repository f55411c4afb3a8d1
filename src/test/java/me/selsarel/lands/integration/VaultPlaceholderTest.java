/*
 * Checks that Lands runs its land bank on the Vault economy and that the lands PlaceholderAPI
 * expansion resolves land values. setUp starts both plug-ins and takes the Economy provider from
 * the services manager. The bank test moves money with /lands deposit and /lands withdraw and
 * compares the player's Vault balance with the land's balance after each step. The placeholder
 * test resolves a player's placeholders inside and outside the land.
 */
package me.selsarel.lands.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.clip.placeholderapi.PlaceholderAPI;
import me.selsarel.lands.ServerTest;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.integration.vault.economy.VaultEconomy;

import net.milkbowl.vault.economy.Economy;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * Vault (the land bank against the players' Vault balances) and PlaceholderAPI (the "lands"
 * expansion).
 */
class VaultPlaceholderTest extends ServerTest {

    private static Economy economy;

    @BeforeAll
    static void setUp() throws Exception {
        start("Vault", "PlaceholderAPI");
        // The registered provider, used to fund the player and read balances directly.
        economy = server.getServicesManager().getRegistration(Economy.class).getProvider();
    }

    @Test
    void bankMovesMoneyOfTheVaultEconomy() {
        assertTrue(plugin.getEconomy() instanceof VaultEconomy, String.valueOf(plugin.getEconomy()));
        StandInPlayer owner = join("Banker");
        // 50 deposited, then 30 moved to the land, leaves 20 with the player and 30 in the bank.
        economy.depositPlayer(owner, 50);
        say(owner, "/lands create Vaulted");
        ClaimedLand land = plugin.getDatabase().getLandByName("Vaulted");

        say(owner, "/lands deposit 30");
        assertEquals(20, economy.getBalance(owner), 0.001);
        assertEquals(30, land.getBalance(), 0.001);

        // not enough money: nothing moves
        String sent = say(owner, "/lands deposit 100");
        // With only 20 held, the request for 100 is refused and the reply repeats the amount.
        assertTrue(sent.contains("100"), sent);
        assertEquals(20, economy.getBalance(owner), 0.001);
        assertEquals(30, land.getBalance(), 0.001);

        // Withdrawing 10 gives 20 + 10 = 30 to the player and leaves 30 - 10 = 20 in the land.
        say(owner, "/lands withdraw 10");
        assertEquals(30, economy.getBalance(owner), 0.001);
        assertEquals(20, land.getBalance(), 0.001);
    }

    @Test
    void placeholdersShowTheLand() {
        StandInPlayer owner = join("Holder");
        owner.move(20 * 16 + 8, 64, 8);
        say(owner, "/lands create Placed");

        String text = PlaceholderAPI.setPlaceholders(owner, "%lands_land_name_plain% %lands_land_chunks% %lands_land_owner% %lands_land_name_plain_length(3)%");
        // Name, one chunk, owner name, then the name cut to its first 3 characters: Placed, 1,
        // Holder and Pla.
        assertEquals("Placed 1 Holder Pla", text);

        // where the player stands decides the _here values: outside the land, the wilderness
        owner.move(40 * 16 + 8, 64, 8);
        String here = PlaceholderAPI.setPlaceholders(owner, "%lands_land_name_plain_here%|%lands_land_name_plain%");
        // Outside, the _here value is no longer Placed, while the player's own land placeholder
        // still reads Placed.
        assertTrue(!here.startsWith("Placed") && here.endsWith("|Placed"), here);
        // not a placeholder of the expansion: left as it is
        assertEquals("%lands_nonsense%", PlaceholderAPI.setPlaceholders(owner, "%lands_nonsense%"));
    }
}
