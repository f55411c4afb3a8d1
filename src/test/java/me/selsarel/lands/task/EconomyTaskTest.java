/*
 * Tests a single run of the economy task. Each test builds lands through chat commands, runs the
 * task once, then checks bank balances, land sizes and trust. Upkeep is taken from each land's
 * bank, and a land that cannot pay loses its chunk. Member taxes go into the land's bank, and a
 * member who cannot pay is untrusted. The economy provider is looked up once and shared by both
 * tests.
 */
package me.selsarel.lands.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.economy.EconomyTask;

import net.milkbowl.vault.economy.Economy;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * Upkeep and taxes: the economic task, run by its executor, charges land banks and members through
 * the Vault economy.
 */
class EconomyTaskTest extends Configured {

    private static Economy economy;

    @BeforeAll
    static void setUp() throws Exception {
        startWith(Map.of("config.yml", "upkeep:\n  per-chunk: 10\n  unclaim: true\ntaxes:\n  untrust-member: true\n"
                + "land:\n  invite:\n    enabled: false\n"), "Vault");
        // The provider is fetched after startup, once Vault has registered it. It is used to fund
        // players and to read their balances.
        economy = server.getServicesManager().getRegistration(Economy.class).getProvider();
    }

    /**
     * Creates the land in the middle of chunk (chunkX, 0); for example, chunkX 10 puts the owner
     * at x 168, z 8. The owner is funded with bank first, so the whole amount can then be
     * deposited into the land.
     */
    private static ClaimedLand create(StandInPlayer owner, String name, int chunkX, double bank) {
        owner.move(chunkX * 16 + 8, 64, 8);
        economy.depositPlayer(owner, bank);
        say(owner, "/lands create " + name);
        // A bank of 0 skips the deposit, so the land starts empty.
        if (bank > 0) {
            say(owner, "/lands deposit " + bank);
        }
        return plugin.getDatabase().getLandByName(name);
    }

    @Test
    void upkeepIsPaidFromTheBankOrCostsChunks() throws Exception {
        ClaimedLand rich = create(join("Rich"), "Rich", 10, 50);
        ClaimedLand poor = create(join("Poor"), "Poor", 20, 0);
        assertEquals(50, rich.getBalance(), 0.001);
        assertEquals(1, poor.getSize());

        runOnExecutor(EconomyTask.getInstance());

        // 50 minus 10 upkeep for the land's one chunk leaves 40, and the chunk stays.
        assertEquals(40, rich.getBalance(), 0.001);
        assertEquals(1, rich.getSize());
        // The poor land cannot pay: with upkeep.unclaim its chunk goes.
        assertEquals(0, poor.getSize());
    }

    @Test
    void taxesGoToTheLandAndUntrustWhoCannotPay() throws Exception {
        StandInPlayer owner = join("Taxer");
        ClaimedLand land = create(owner, "Taxed", 30, 100);
        StandInPlayer payer = join("Payer");
        StandInPlayer broke = join("Broke");
        economy.depositPlayer(payer, 20);
        for (StandInPlayer member : new StandInPlayer[]{payer, broke}) {
            say(owner, "/lands trust " + member.getName());
            assertTrue(land.isTrusted(member.getUniqueId()), member.getName());
        }
        // The cast is needed to reach setTax on the land's default area.
        AbstractArea area = (AbstractArea) land.getDefaultArea();
        area.setTax(5);
        // The bank is read after create's deposit, so the expected value below is relative to
        // whatever the land holds.
        double bank = land.getBalance();

        runOnExecutor(EconomyTask.getInstance());

        // Payer had 20 and paid the tax of 5.
        assertEquals(15, economy.getBalance(payer), 0.001);
        // upkeep of one chunk (10) out, taxes of one member (5) in
        assertEquals(bank - 10 + 5, land.getBalance(), 0.001);
        // Broke has no money, so the unpaid tax untrusts them.
        assertFalse(area.isTrusted(broke.getUniqueId()));
    }
}
