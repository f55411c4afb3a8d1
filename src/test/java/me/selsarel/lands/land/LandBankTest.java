/*
 * Tests the land bank against a Vault economy, loaded once for the class. Player money is read
 * through economy() and the bank through ClaimedLand.getBalance, both with a tolerance of 0.001.
 * Each test uses its own players and far-apart coordinates within the shared server. Tests that
 * change chunk.costs or chunk.cashback.value in LandsConfig set them back to 0 at the end.
 */
package me.selsarel.lands.land;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.ChatColor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.settings.LandsConfig;
import standin.StandInConsole;
import standin.StandInPlayer;

/**
 * The land bank with the Vault economy: balance, deposit and withdraw.
 */
class LandBankTest extends LandTest {

    @BeforeAll
    static void setUp() throws Exception {
        // Starts the server once, with Vault among the plugins, for every test of the class.
        startOnGround("Vault");
    }

    @Test
    void depositAndWithdrawMoveMoneyBetweenPlayerAndBank() {
        StandInPlayer anna = joinAt("Anna", 1000, 1000);
        say(anna, "/lands create Annadale");
        ClaimedLand land = land("Annadale");
        // Anna starts with 100; depositing 40 leaves her 60 and the bank 40.
        economy().depositPlayer(anna, 100);

        expect(anna, "/lands deposit 40", "Annadale");
        assertEquals(40, land.getBalance(), 0.001);
        assertEquals(60, economy().getBalance(anna), 0.001);
        expect(anna, "/lands balance", "40");

        // Withdrawing 15 makes the bank 40 - 15 = 25 and Anna 60 + 15 = 75.
        expect(anna, "/lands withdraw 15", "Annadale");
        assertEquals(25, land.getBalance(), 0.001);
        assertEquals(75, economy().getBalance(anna), 0.001);

        // more than the player has, more than the bank holds, no amount
        expect(anna, "/lands deposit 500", "500");
        // 30 is more than the bank's 25; the refusal names what the bank holds.
        expect(anna, "/lands withdraw 30", "25");
        expect(anna, "/lands deposit", "Usage");
        expect(anna, "/lands deposit lots", "lots");
        // None of the four refused commands moved money: the balances stay at 25 and 75.
        assertEquals(25, land.getBalance(), 0.001);
        assertEquals(75, economy().getBalance(anna), 0.001);
    }

    @Test
    void unclaimAllPaysBackThePaidChunksOnly() {
        LandsConfig config = LandsConfig.getInstance();
        // With both at 10, a claimed chunk costs 10 from the bank and unclaiming it pays 10 back.
        config.set("chunk.costs", 10);
        config.set("chunk.cashback.value", 10);
        StandInPlayer dora = joinAt("Dora", 9000, 1000);
        say(dora, "/lands create Dorfen");
        ClaimedLand land = land("Dorfen");
        // The bank holds exactly one claim's cost, so paying it leaves 0.
        land.setBalance(10);
        // Block 9020 is in chunk 563, next to chunk 562 (9000 >> 4), where the land was created.
        walk(dora, 9020, 1000);
        expect(dora, "/lands claim", "cost 10");
        assertEquals(0, land.getBalance(), 0.001);

        // the chunk the land was created with was free: only the claimed one is paid back
        say(dora, "/lands unclaimall confirm");
        // 0 + 10 = 10: only the one paid chunk is refunded.
        assertEquals(10, land.getBalance(), 0.001);
        // Set back to 0 so later tests claim for free.
        config.set("chunk.costs", 0);
        config.set("chunk.cashback.value", 0);
    }

    @Test
    void balanceOfAnotherLandAndWithdrawNeedsTheRole() {
        StandInPlayer ben = joinAt("Ben", 3000, 1000);
        StandInPlayer cora = joinAt("Cora", 3000, 1100);
        say(ben, "/lands create Benford");
        say(ben, "/lands trust Cora");
        say(cora, "/lands accept");
        ClaimedLand land = land("Benford");
        // Cora gets exactly 50 and deposits all of it, so her balance afterwards is 0.
        economy().depositPlayer(cora, 50);

        // A member may deposit into the bank and see its balance, not take from it.
        say(cora, "/lands deposit 50");
        assertEquals(50, land.getBalance(), 0.001);
        expect(cora, "/lands balance Benford", "50");
        // The refusal names Balance Withdraw, and neither balance changes.
        expect(cora, "/lands withdraw 10", "Balance Withdraw");
        assertEquals(50, land.getBalance(), 0.001);
        assertEquals(0, economy().getBalance(cora), 0.001);

        // An unknown land is named back in the reply.
        expect(cora, "/lands balance Nowhere", "Nowhere");
    }

    @Test
    void theConsoleIsAnsweredAndWithdrawsFromTheBank() {
        StandInPlayer dina = joinAt("Dina", 5000, 1000);
        say(dina, "/lands create Dinaholm");
        ClaimedLand land = land("Dinaholm");
        economy().depositPlayer(dina, 110);
        say(dina, "/lands deposit 110");

        StandInConsole console = (StandInConsole) server.getConsoleSender();
        server.dispatchCommand(console, "lands balance Dinaholm");
        // The console names the land, and the bank goes from 110 to 110 - 30 = 80.
        server.dispatchCommand(console, "lands withdraw 30 Dinaholm");
        rest();
        // Colour codes are stripped so the plain text can be matched.
        String sent = ChatColor.stripColor(String.join("\n", console.getReceived()));
        assertTrue(sent.contains("Balance of Dinaholm: 110") && sent.contains("Withdrew 30 from Dinaholm"), sent);
        assertEquals(80, land.getBalance(), 0.001);
    }

    @Test
    void theConsoleDepositingAllIsRefusedWithoutAnError() {
        StandInPlayer finn = joinAt("Finn", 11000, 1000);
        say(finn, "/lands create Finnby");

        StandInConsole console = (StandInConsole) server.getConsoleSender();
        // Only the reply is checked: it must carry no internal error, and the bank must stay at 0.
        server.dispatchCommand(console, "lands deposit all Finnby");
        rest();
        String sent = ChatColor.stripColor(String.join("\n", console.getReceived()));
        assertFalse(sent.contains("internal error"), sent);
        assertEquals(0, land("Finnby").getBalance(), 0.001);
    }

    @Test
    void aClaimTheBankCannotPayNamesTheCost() {
        StandInPlayer emil = joinAt("Emil", 7000, 1000);
        say(emil, "/lands create Emilby");
        // Finn's bank was never filled, so a cost of 90 can't be paid; the reply names the 90 and
        // points to /lands deposit.
        LandsConfig.getInstance().set("chunk.costs", 90);
        walk(emil, 7020, 1000);
        expect(emil, "/lands claim", "lacks money: 90 needed. Type /lands deposit");
        // Back to 0 for the later tests.
        LandsConfig.getInstance().set("chunk.costs", 0);
    }
}
