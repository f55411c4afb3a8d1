/*
 * Tests three tasks: the level task, the sort task behind /lands top, and the announcement
 * reminders. During startup, addRequirement adds a requirement to level 2 that reads the votes
 * counter, so the level test can satisfy it by setting the counter. The leaderboard excludes the
 * UUID derived from Hidden's name. All tests share one running server, so each uses its own chunk
 * columns and land names.
 */
package me.selsarel.lands.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import me.selsarel.lands.api.handler.APIHandler;
import me.selsarel.lands.api.levels.Level;
import me.selsarel.lands.api.levels.Requirement;
import me.selsarel.lands.api.memberholder.MemberHolder;

import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.tasks.levels.CalculateLevelsTask;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.ChatColor;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * Levels (the level task), sorting and the leaderboard (the sort task, /lands top) and the
 * reminders of the announcements task.
 */
class LevelsSortingTest extends Configured {

    private static Economy economy;
    /**
     * This counter is shared with the requirement added in setUp. Tests set it to decide whether
     * the requirement is met.
     */
    private static final AtomicInteger votes = new AtomicInteger();

    @BeforeAll
    static void setUp() throws Exception {
        // the land of "Hidden" is left out of the leaderboard
        String hidden = java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Hidden".getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString();
        // Upkeep is 10 per chunk, and both reminders have a cooldown of 3600. addRequirement is
        // passed to startWith as a callback rather than called after startup.
        startWith(Map.of("config.yml", "land:\n  invite:\n    enabled: false\nupkeep:\n  per-chunk: 10\n"
                + "  reminder:\n    cooldown: 3600\ntaxes:\n  reminder:\n    cooldown: 3600\n"
                + "top-lands:\n  exclude-uids: ['" + hidden + "']\n"), LevelsSortingTest::addRequirement, "Vault");
        economy = server.getServicesManager().getRegistration(Economy.class).getProvider();
    }

    // Another plug-in adds, in its onLoad, a requirement to level 2 whose value Lands cannot
    // follow: only the level task finds out that it was met.
    private static void addRequirement() {
        // Index 1 is the second level in the list, which has position 2 in the assertions below.
        Level second = APIHandler.getInstance().getLevelsHandler().getLandLevels().get(1);
        // The requirement needs a value of 3 and reads it live from votes. Setting votes to 5
        // meets it, while the level task is the only thing that checks it.
        second.addRequirement(new Requirement(server.getPluginManager().getPlugin("Vault"), "votes", "Votes", List.of(), 3, "3") {
            @Override
            public float getValue(@NotNull MemberHolder holder) {
                return votes.get();
            }

            @Override
            public @NotNull String getProgressDisplay(@NotNull MemberHolder holder) {
                return votes.get() + "/3";
            }
        });
    }

    /**
     * This helper creates the land in chunk (chunkX, 0) and moves bank, if positive, from the
     * owner into the land.
     */
    private static ClaimedLand create(StandInPlayer owner, String name, int chunkX, double bank) {
        owner.move(chunkX * 16 + 8, 64, 8);
        economy.depositPlayer(owner, bank);
        say(owner, "/lands create " + name);
        if (bank > 0) {
            say(owner, "/lands deposit " + bank);
        }
        return plugin.getDatabase().getLandByName(name);
    }

    @Test
    void levelTaskRaisesLandsThatMeetTheRequirements() throws Exception {
        StandInPlayer owner = join("Leveler");
        ClaimedLand town = create(owner, "Town", 10, 100);
        say(owner, "/lands trust " + join("Citizen").getName());
        StandInPlayer other = join("Loner");
        ClaimedLand village = create(other, "Village", 20, 100);
        // Each owner claims the chunk just east, so both lands have two chunks. The lands then
        // differ only in Town's member, Citizen.
        for (StandInPlayer player : new StandInPlayer[]{owner, other}) {
            player.move(player.getLocation().getX() + 16, 64, 8);
            say(player, "/lands claim");
        }
        assertEquals(1, town.getLevel().getPosition());
        // 5 meets the required 3 before the task runs.
        votes.set(5);

        CalculateLevelsTask task = new CalculateLevelsTask();
        try {
            runOnExecutor(task);
        } finally {
            task.stop();
        }

        // The level name is the failure message.
        assertEquals(2, town.getLevel().getPosition(), town.getLevel().getName());
        // level 2 pays 90% of the upkeep of its two chunks at 10 each
        assertEquals(18, town.getUpkeepCosts(), 0.001);
        // no member: the level stays
        assertEquals(1, village.getLevel().getPosition(), village.getLevel().getName());
    }

    @Test
    void sortTaskOrdersTheLeaderboard() throws Exception {
        // The banks are 5, 500 and 1000 in chunks 30, 40 and 50. Hidden's land has the largest
        // bank but is excluded.
        create(join("Small"), "Smallbank", 30, 5);
        create(join("Big"), "Bigbank", 40, 500);
        create(join("Hidden"), "Hiddenbank", 50, 1000);
        // The sort task must run before the menu opens, so the leaderboard includes the new lands.
        runOnExecutor(plugin.getSortingTask());
        StandInPlayer viewer = join("Viewer");

        say(viewer, "/lands top");

        Inventory menu = viewer.getOpenInventory().getTopInventory();
        List<String> names = new ArrayList<>();
        // Display names are collected in slot order, with colours stripped, so the list index
        // reflects menu position.
        for (ItemStack item : menu.getContents()) {
            if (item != null && item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
                names.add(ChatColor.stripColor(item.getItemMeta().getDisplayName()));
            }
        }
        int big = indexOf(names, "Bigbank");
        int small = indexOf(names, "Smallbank");
        // Bigbank, with 500, must appear before Smallbank, with 5.
        assertTrue(big >= 0 && small > big, names.toString());
        assertEquals(-1, indexOf(names, "Hiddenbank"), names.toString());
    }

    /**
     * contains is used because a display name may hold more text than the land's name. The first
     * match wins, and -1 means the land is absent.
     */
    private static int indexOf(List<String> names, String land) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).contains(land)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    void announcementsRemindOfUpkeepAndTaxesOncePerCooldown() {
        StandInPlayer owner = join("Reminded");
        // The land has an empty bank and upkeep of 10 for one chunk. The owner's reminder is
        // expected to carry 10, and the member's tax reminder to carry 3.
        ClaimedLand land = create(owner, "Short", 60, 0);
        StandInPlayer member = join("Payee");
        say(owner, "/lands trust Payee");
        ((AbstractArea) land.getDefaultArea()).setTax(3);
        owner.takeUnprinted();
        member.takeUnprinted();

        // At the usual 20 ticks per second, this is one minute.
        server.tick(20 * 60);
        rest();

        String toOwner = received(owner);
        String toMember = received(member);
        assertTrue(toOwner.contains("Short") && toOwner.contains("10"), toOwner);
        assertTrue(toMember.contains("Short") && toMember.contains("3"), toMember);

        // A second minute is well inside the 3600 cooldown, so neither reminder may repeat.
        server.tick(20 * 60);
        rest();
        assertFalse(received(owner).contains("Short"));
        assertFalse(received(member).contains("Short"));
    }
}
