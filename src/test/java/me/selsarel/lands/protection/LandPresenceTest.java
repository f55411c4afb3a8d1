/*
 * Checks what players meet moving through and acting in land. Each test founds its own land with
 * ProtectionTest.land at chunks 120 to 180 along x, ten chunks apart. Movement goes through walk,
 * which moves the player and polls until the land view task has recorded the new block or has put
 * the player back, then returns what the player was sent. Other checks set permissions on players,
 * or build events and fire them through the plugin manager to see whether the plug-in cancels
 * them.
 */
package me.selsarel.lands.protection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import me.selsarel.lands.ServerTest;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.listeners.SelectionToolListener;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.visualization.PlayerSelection;
import standin.StandInPlayer;

/**
 * What players meet in and around land: enter and leave messages, banned players kept out, land and
 * nation chat modes, leaderboard signs, the selection tool, and a war that lets enemies in.
 */
class LandPresenceTest extends ServerTest {

    /**
     * The server's first world, set once in setUp and shared by every test. All coordinates here
     * are block positions in it.
     */
    private static World world;

    @BeforeAll
    static void setUp() throws Exception {
        start();
        // Looked up only after start(), as the server is only there from then on.
        world = server.getWorlds().get(0);
    }

    /**
     * Walks there and waits until the land view task (it looks at each player once a second) has
     * seen the player there, or has put them back.
     */
    static String walk(StandInPlayer player, int x, int z) throws InterruptedException {
        // What is still unprinted is taken first, so that received afterwards holds only what this
        // move caused.
        player.takeUnprinted();
        // Aims at the middle of the block, so getBlockX and getBlockZ give back exactly x and z.
        player.move(x + 0.5, 64, z + 0.5);
        LandPlayerBase data = plugin.getDatabase().getLandPlayer(player);
        long end = System.currentTimeMillis() + 10_000;
        do {
            Thread.sleep(100);
            rest();
        } while (player.getLocation().getBlockX() == x && !seen(data.getLastLocation(), x, z) && System.currentTimeMillis() < end);
        return received(player);
    }

    private static boolean seen(Location last, int x, int z) {
        // Null until the task has looked at the player at all. Only block x and z are compared,
        // and the height is ignored.
        return last != null && last.getBlockX() == x && last.getBlockZ() == z;
    }

    @Test
    void enterAndLeaveMessagesAndBannedPlayersKeptOut() throws Exception {
        StandInPlayer owner = join("Ada");
        StandInPlayer walker = join("Walt");
        // Walt starts at x 2000, outside any land. The first walk into Vale (chunk 120, blocks
        // 1920 to 1935) is therefore an entry from the wilderness.
        walk(walker, 2000, 8);
        ProtectionTest.land(owner, "Vale", 120);

        String entered = walk(walker, 1928, 8);
        assertTrue(entered.contains("Vale"), entered);
        // A further step inside the same land sends nothing.
        assertTrue(walk(walker, 1930, 9).isEmpty());
        String left = walk(walker, 2000, 8);
        // Leaving also names Vale, but in a message that differs from the entry one.
        assertTrue(left.contains("Vale") && !left.equals(entered), left);

        // a banned player is told so and put back where they came from
        say(owner, "/lands ban Walt");
        String refused = walk(walker, 1928, 8);
        assertTrue(refused.contains("banned"), refused);
        // The walk ended because the player was put back, so block x is 2000 again.
        assertEquals(2000, walker.getLocation().getBlockX());
    }

    @Test
    void chatModesSendToTheLandOrSayWhatIsMissing() {
        StandInPlayer owner = join("Cleo");
        StandInPlayer member = join("Cody");
        StandInPlayer outsider = join("Cyrus");
        ProtectionTest.land(owner, "Talk", 130);
        say(owner, "/lands trust Cody");
        say(member, "/lands accept Talk");

        // After /lands chat, the owner's plain text goes to the land Talk.
        say(owner, "/lands chat");
        // Both listeners are cleared first, so what they receive next comes from the message
        // alone.
        member.takeUnprinted();
        outsider.takeUnprinted();
        String own = say(owner, "meet at the gate");
        assertTrue(own.contains("Talk") && own.contains("meet at the gate"), own);
        assertTrue(received(member).contains("meet at the gate"));
        assertFalse(received(outsider).contains("meet at the gate"));

        // nation chat needs a nation, land chat a land
        say(owner, "/nations chat");
        assertTrue(say(owner, "hello nation").contains("nation"));
        say(outsider, "/lands chat");
        String none = say(outsider, "anyone?");
        assertTrue(none.contains("no land"), none);
        // The outsider's message does not reach the owner either.
        assertFalse(received(owner).contains("anyone?"));
    }

    @Test
    void leaderboardSignNeedsAdminAndShowsTheTop() throws Exception {
        StandInPlayer owner = join("Lena");
        ProtectionTest.land(owner, "Summit", 140);
        // the leaderboards are sorted every ten seconds
        LandsLogger.getInstance().getTaskManager().getExecutor().submit(plugin.getSortingTask()).get();
        // The sign at x 2300 lies outside Summit, which is chunk 140, blocks 2240 to 2255.
        Block block = world.getBlockAt(2300, 65, 8);
        block.setType(Material.OAK_WALL_SIGN);

        // Without lands.admin.sign.top the sign text is refused, and the reply names that
        // permission.
        assertFalse(owner.writeSign(2300, 65, 8, "[Lands]", "top", "land level", "1"));
        assertTrue(received(owner).contains("lands.admin.sign.top"));

        owner.setPermission("lands.admin.sign.top", true);
        assertTrue(owner.writeSign(2300, 65, 8, "[Lands]", "top", "land level", "1"));
        // Three ticks let the board be drawn onto the sign before its first line is read.
        server.tick(3);
        rest();
        assertTrue(received(owner).contains("1"));
        assertNotNull(plugin.getSortingTask().getBoard(block.getLocation()));
        assertTrue(((Sign) block.getState()).getLine(0).contains("#1"));

        // An unknown board type, "land nothing", is answered with a message naming it.
        owner.writeSign(2300, 65, 8, "[Lands]", "top", "land nothing", "1");
        String wrong = received(owner);
        assertTrue(wrong.contains("nothing"), wrong);

        owner.setPermission("lands.admin.sign.top", false);
        // Breaking a board needs the same permission. With it the break goes through, and the
        // location is no longer a board.
        assertFalse(owner.breakBlock(2300, 65, 8));
        owner.setPermission("lands.admin.sign.top", true);
        assertTrue(owner.breakBlock(2300, 65, 8));
        assertNull(plugin.getSortingTask().getBoard(block.getLocation()));
    }

    @Test
    void selectionToolPicksTwoCorners() {
        StandInPlayer player = join("Sel");
        ProtectionTest.land(player, "Selby", 170);
        player.move(2500, 64, 8);
        player.getInventory().setItemInMainHand(SelectionToolListener.selectionTool().item.clone());
        // Stone at both corners gives the clicks a block to hit. The corners are 4 apart in x and
        // z and 6 apart in y.
        world.getBlockAt(2501, 64, 9).setType(Material.STONE);
        world.getBlockAt(2505, 70, 13).setType(Material.STONE);

        // a left click picks the first corner and keeps the block, a right click the second
        assertFalse(player.breakBlock(2501, 64, 9));
        // The left click was cancelled as a break, so the corner block is still stone.
        assertEquals(Material.STONE, world.getBlockAt(2501, 64, 9).getType());
        player.useBlock(2505, 70, 13);
        rest();
        // The selection holds both corners once the second click is in: pos1 from the left click,
        // pos2 from the right.
        PlayerSelection selection = plugin.getDatabase().getLandPlayer(player).getSelectionRef();
        assertNotNull(selection);
        assertEquals(2501, selection.pos1.getBlockX());
        assertEquals(2505, selection.pos2.getBlockX());
        assertTrue(received(player).contains("Selection complete"));

        // clicking the air finds no corner within reach
        player.getInventory().setItemInMainHand(SelectionToolListener.selectionTool().item.clone());
        selection.enabled = false;
        // Fired by hand with a null clicked block, as a click into the air hits none.
        server.getPluginManager().callEvent(new PlayerInteractEvent(player, Action.LEFT_CLICK_AIR, player.getInventory().getItemInMainHand(), null, EquipmentSlot.HAND));
        rest();
        assertTrue(received(player).contains("too far"));

        // the handed-out tool, put down on another item of the inventory, goes; that item stays
        StandInPlayer other = join("Cur");
        ProtectionTest.land(other, "Curby", 180);
        // The command puts the tool in the main hand, and the next lines move it onto the cursor.
        say(other, "/lands selection");
        other.setItemOnCursor(other.getInventory().getItemInMainHand());
        other.getInventory().setItemInMainHand(null);
        other.getInventory().setItem(9, new ItemStack(Material.STONE));
        // A left click on slot 9 of the player's own inventory, fired while the tool is on the
        // cursor.
        server.getPluginManager().callEvent(new InventoryClickEvent(other, other.getInventory(), other.getInventory(), 9, ClickType.LEFT));
        assertEquals(new ItemStack(Material.STONE), other.getInventory().getItem(9));
        assertTrue(other.getItemOnCursor().getType().isAir());
    }

    @Test
    void enemiesMayFightAndBreakWhatTheWarAllows() {
        StandInPlayer defender = join("Dora");
        StandInPlayer attacker = join("Abe");
        ProtectionTest.land(defender, "Castle", 150);
        ProtectionTest.land(attacker, "Camp", 160);
        // The wall at 2405 lies in Castle (chunk 150, blocks 2400 to 2415), and both players stand
        // inside Castle too.
        Block wall = ProtectionTest.stone(2405, 64, 5);
        attacker.move(2404, 64, 4);
        defender.move(2406, 64, 4);
        // Before any war, the attacker, a visitor in Castle, can neither break the wall nor hurt
        // its owner.
        assertFalse(attacker.breakBlock(2405, 64, 5));
        assertTrue(ProtectionTest.cancelled(new EntityDamageByEntityEvent(attacker, defender, DamageCause.ENTITY_ATTACK)));

        StandInPlayer admin = join("Admin");
        admin.setOp(true);
        // The op starts a war between Camp and Castle at once, with both trailing numbers given as
        // 0.
        say(admin, "/wars admin start Camp Castle 0 0");
        assertNotNull(plugin.getDatabase().getLandByName("Castle").getWar());
        assertTrue(attacker.breakBlock(2405, 64, 5));
        assertFalse(ProtectionTest.cancelled(new EntityDamageByEntityEvent(attacker, defender, DamageCause.ENTITY_ATTACK)));
        // The allowed break really removed the block.
        assertEquals(Material.AIR, wall.getType());
        // the war does not allow opening chests
        world.getBlockAt(2406, 64, 6).setType(Material.CHEST);
        assertFalse(attacker.useBlock(2406, 64, 6));
    }
}
