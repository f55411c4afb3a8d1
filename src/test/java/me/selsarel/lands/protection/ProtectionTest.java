/*
 * Checks whether the plug-in cancels or lets through what happens in claimed land, by who acts and
 * by what the land's roles and flags allow, and that the wilderness lets it through. Each test
 * founds a land with land() on one chunk at z 0, using chunks 10 to 70 along x. A test either acts
 * through a player or builds a Bukkit event and fires it with cancelled(), which reads whether a
 * listener cancelled it. Blocks are set with stone() or directly on the shared world.
 */
package me.selsarel.lands.protection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Directional;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.minecart.HopperMinecart;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import me.selsarel.lands.ServerTest;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.settings.LandsConfig;
import standin.StandInPlayer;

/**
 * Protection of claimed land: breaking, placing, using, damage, spawns, explosions and flows, by
 * role and flag, and in the wilderness.
 */
class ProtectionTest extends ServerTest {

    /**
     * The server's first world, set once in setUp. Both helpers and tests build blocks and
     * entities in it.
     */
    private static World world;

    @BeforeAll
    static void setUp() throws Exception {
        start();
        world = server.getWorlds().get(0);
    }

    /** The owner creates the land on the chunk (chunkX, 0), standing at its middle. */
    static ClaimedLand land(StandInPlayer owner, String name, int chunkX) {
        // Stands at block (chunkX*16+8, 64, 8), the middle of chunk (chunkX, 0) in x and z. For
        // example, chunk 10 gives x 168, in the chunk of blocks 160 to 175.
        owner.move(chunkX * 16 + 8, 64, 8);
        say(owner, "/lands create " + name);
        // Read straight after the command, with no wait in between.
        return plugin.getDatabase().getLandByName(name);
    }

    static Block stone(int x, int y, int z) {
        // Uses the first world, the same as the world field. Being static and package-private, it
        // is also called from LandPresenceTest.
        Block block = server.getWorlds().get(0).getBlockAt(x, y, z);
        block.setType(Material.STONE);
        return block;
    }

    static <T extends Event & Cancellable> boolean cancelled(T event) {
        // Bukkit calls every listener before callEvent returns, so isCancelled already reflects
        // them all. True means some listener refused the event.
        server.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    @Test
    void visitorIsKeptOutWhereMemberAndOwnerBuild() {
        StandInPlayer owner = join("Olive");
        StandInPlayer visitor = join("Victor");
        StandInPlayer member = join("Mia");
        ClaimedLand land = land(owner, "Keep", 10);
        // The stone at 165, the sand spot at 166 and the chest at 167 all lie inside Keep, blocks
        // 160 to 175.
        Block block = stone(165, 64, 5);
        world.getBlockAt(167, 64, 7).setType(Material.CHEST);

        visitor.move(164, 64, 4);
        // The visitor stands in Keep next to the block. The break is refused, and the reply names
        // the land and the Block Break flag.
        assertFalse(visitor.breakBlock(165, 64, 5));
        assertEquals(Material.STONE, block.getType());
        String sent = received(visitor);
        assertTrue(sent.contains("Keep") && sent.contains("Block Break"), sent);
        assertFalse(visitor.placeBlock(166, 64, 6, Material.SAND));
        assertEquals(Material.AIR, world.getBlockAt(166, 64, 6).getType());
        assertFalse(visitor.useBlock(167, 64, 7));
        // Using the chest is refused, so no chest window opens.
        assertFalse(visitor.hasMenuOpen());

        say(owner, "/lands trust Mia");
        say(member, "/lands accept Keep");
        // Once trusted and accepted, the member may place and use at the same spots, and the owner
        // may break the stone.
        assertTrue(land.isTrusted(member.getUniqueId()));
        assertTrue(member.placeBlock(166, 64, 6, Material.SAND));
        assertTrue(member.useBlock(167, 64, 7));
        assertTrue(owner.breakBlock(165, 64, 5));
    }

    @Test
    void roleFlagsDecide() {
        StandInPlayer owner = join("Oscar");
        StandInPlayer visitor = join("Vera");
        StandInPlayer member = join("Max");
        ClaimedLand land = land(owner, "Hold", 20);
        say(owner, "/lands trust Max");
        say(member, "/lands accept Hold");
        // Flags are set on Hold's default area, which holds blocks 320 to 335.
        AbstractArea area = land.defaultArea();

        // the member role without block_place, the visitor role with block_break
        area.getRole(member.getUniqueId()).setFlag(Flags.BLOCK_PLACE, false);
        // Max's own role has lost block_place, so even a trusted member is refused at 325.
        assertFalse(member.placeBlock(325, 64, 5, Material.SAND));
        area.getRole(RoleType.VISITOR).setFlag(Flags.BLOCK_BREAK, true);
        stone(326, 64, 6);
        // The break at 326 goes through once the visitor role has block_break.
        assertTrue(visitor.breakBlock(326, 64, 6));

        // a bypass permission lets the visitor place all the same
        visitor.setPermission("lands.bypass.block_place", true);
        // Placing is still not in the visitor role, so only lands.bypass.block_place lets the sand
        // at 327 through.
        assertTrue(visitor.placeBlock(327, 64, 7, Material.SAND));
    }

    @Test
    void wildernessAllowsWhatLandRefuses() {
        StandInPlayer owner = join("Opal");
        StandInPlayer visitor = join("Vince");
        ClaimedLand land = land(owner, "Fort", 30);
        // Block 500, 500 is far from Fort (chunk 30, blocks 480 to 495 at z 0 to 15), so it lies
        // in the wilderness.
        visitor.move(500, 64, 500);
        stone(501, 64, 501);
        assertTrue(visitor.breakBlock(501, 64, 501));
        assertTrue(visitor.placeBlock(502, 64, 502, Material.SAND));

        // water flows from the wilderness into the land only while the land allows water flow
        Block outside = world.getBlockAt(479, 64, 8);
        Block inside = world.getBlockAt(480, 64, 8);
        assertFalse(cancelled(new BlockFromToEvent(outside, inside)));
        land.defaultArea().setFlag(Flags.WATERFLOW_ALLOW, false);
        // With the flag off, only the flow that crosses into the land is cancelled. Flow within
        // the land (480 to 481) and out of it (480 to 479) goes on.
        assertTrue(cancelled(new BlockFromToEvent(outside, inside)));
        assertFalse(cancelled(new BlockFromToEvent(inside, world.getBlockAt(481, 64, 8))));
        assertFalse(cancelled(new BlockFromToEvent(inside, outside)));
    }

    @Test
    void damageSpawnsAndExplosions() {
        StandInPlayer owner = join("Orla");
        StandInPlayer visitor = join("Vito");
        land(owner, "Farm", 40);
        // Farm is chunk 40, blocks 640 to 655. The cow at 648 and the visitor at 647 are both
        // inside it.
        Location inLand = new Location(world, 648, 64, 8);
        Entity cow = world.spawnEntity(inLand, EntityType.COW);
        visitor.move(647, 64, 8);

        // a visitor may not hurt the land's animals, nor its owner; the owner may
        assertTrue(cancelled(new EntityDamageByEntityEvent(visitor, cow, DamageCause.ENTITY_ATTACK)));
        assertTrue(cancelled(new EntityDamageByEntityEvent(visitor, owner, DamageCause.ENTITY_ATTACK)));
        assertFalse(cancelled(new EntityDamageByEntityEvent(owner, cow, DamageCause.ENTITY_ATTACK)));

        // monsters spawn naturally in the wilderness only
        LivingEntity zombie = (LivingEntity) world.spawnEntity(inLand, EntityType.ZOMBIE);
        assertTrue(cancelled(new CreatureSpawnEvent(zombie, CreatureSpawnEvent.SpawnReason.NATURAL)));
        // Block 700, 300 is far outside Farm, in the wilderness.
        LivingEntity wildZombie = (LivingEntity) world.spawnEntity(new Location(world, 700, 64, 300), EntityType.ZOMBIE);
        assertFalse(cancelled(new CreatureSpawnEvent(wildZombie, CreatureSpawnEvent.SpawnReason.NATURAL)));

        // a creeper at the border blows up the wilderness, not the land
        Entity creeper = world.spawnEntity(new Location(world, 639, 64, 8), EntityType.CREEPER);
        // 638 is outside Farm and 640 is its first block, so the creeper at 639 stands in the
        // wilderness at the border. The list is built mutable because listeners may take blocks
        // out of it.
        List<Block> blocks = new ArrayList<>(List.of(stone(638, 64, 8), stone(640, 64, 8)));
        EntityExplodeEvent explosion = new EntityExplodeEvent(creeper, creeper.getLocation(), blocks);
        // The explosion itself is not cancelled. Block 640 is taken out of its list instead,
        // leaving only 638.
        assertFalse(cancelled(explosion));
        assertEquals(List.of(world.getBlockAt(638, 64, 8)), explosion.blockList());
        // TNT inside the land is refused
        Entity tnt = world.spawnEntity(inLand, EntityType.PRIMED_TNT);
        // TNT at 648, whose one block at 650 also lies in Farm, is cancelled outright.
        assertTrue(cancelled(new EntityExplodeEvent(tnt, inLand, new ArrayList<>(List.of(stone(650, 64, 8))))));
    }

    @Test
    void hopperCartsAndFreezingFollowTheRoles() {
        StandInPlayer owner = join("Omar");
        StandInPlayer visitor = join("Val");
        land(owner, "Mill", 50);
        // Mill is chunk 50, blocks 800 to 815, so the chest at 800 sits on its western edge.
        world.getBlockAt(800, 64, 8).setType(Material.CHEST);
        Inventory chest = ((BlockInventoryHolder) world.getBlockAt(800, 64, 8).getState()).getInventory();

        // a visitor may not put a cart in the land, but next to it
        Entity inLand = world.spawnEntity(new Location(world, 801, 64, 8), EntityType.MINECART_HOPPER);
        // The cart at 801 is inside Mill.
        assertTrue(cancelled(new EntityPlaceEvent(inLand, visitor)));
        // 799, 63 lies one block west of Mill and one below the chest's level.
        HopperMinecart cart = (HopperMinecart) world.spawnEntity(new Location(world, 799, 63, 8), EntityType.MINECART_HOPPER);
        assertFalse(cancelled(new EntityPlaceEvent(cart, visitor)));
        // ... which takes nothing out of the land's chest, and is removed, dropping what it held
        cart.getInventory().addItem(new ItemStack(Material.GRAVEL, 3));
        // The visitor's cart outside may not pull items from the chest inside.
        assertTrue(cancelled(new InventoryMoveItemEvent(chest, cart.getInventory())));
        rest();
        // After a rest the cart is dead, and its three gravel lie as a dropped item within one
        // block of where it stood.
        assertTrue(cart.isDead());
        assertTrue(world.getNearbyEntities(cart.getLocation(), 1, 1, 1).stream()
                .anyMatch(e -> e instanceof Item && ((Item) e).getItemStack().getType() == Material.GRAVEL));
        // The same spot, but the owner's cart: both the placing and the pulling go through.
        HopperMinecart ownCart = (HopperMinecart) world.spawnEntity(new Location(world, 799, 63, 8), EntityType.MINECART_HOPPER);
        assertFalse(cancelled(new EntityPlaceEvent(ownCart, owner)));
        assertFalse(cancelled(new InventoryMoveItemEvent(chest, ownCart.getInventory())));

        // freezing hurts where powder snow may be broken
        visitor.move(805, 64, 8);
        // At 805, inside Mill, freeze damage to the visitor is cancelled, while the owner at the
        // same spot still takes it.
        assertTrue(cancelled(new EntityDamageEvent(visitor, DamageCause.FREEZE)));
        owner.move(805, 64, 8);
        assertFalse(cancelled(new EntityDamageEvent(owner, DamageCause.FREEZE)));
    }

    @Test
    void dispenserLooksAtTheBlockInFront() {
        // Quarry is chunk 70, blocks 1120 to 1135.
        land(join("Dora"), "Quarry", 70);
        // a dispenser inside the land, facing east, ten blocks before the land's edge
        Block dispenser = world.getBlockAt(1125, 64, 8);
        dispenser.setType(Material.DISPENSER);
        Directional data = (Directional) dispenser.getBlockData();
        data.setFacing(BlockFace.EAST);
        dispenser.setBlockData(data);
        // Dispensing TNT east is let through, as the block in front, 1126, still lies inside
        // Quarry.
        assertFalse(cancelled(new BlockDispenseEvent(dispenser, new ItemStack(Material.TNT))));
        rest();
        // The dispenser block itself is still there after the rest.
        assertEquals(Material.DISPENSER, dispenser.getType());
    }

    @Test
    void playerActionsFollowTheRoles() {
        StandInPlayer owner = join("Ines");
        StandInPlayer visitor = join("Ivo");
        land(owner, "Pier", 60);
        // Pier is chunk 60, blocks 960 to 975. 968 lies inside it, and the visitor starts at 900,
        // outside.
        Location inLand = new Location(world, 968, 64, 8);
        visitor.move(900, 64, 8);

        // a visitor may walk in, not pearl in, pick up, empty buckets or trade
        assertFalse(visitor.teleport(inLand, PlayerTeleportEvent.TeleportCause.ENDER_PEARL));
        // The ender pearl teleport was refused, so the visitor is still at 900.
        assertEquals(900, visitor.getLocation().getBlockX());
        assertTrue(visitor.teleport(inLand));
        Item item = world.dropItem(inLand, new ItemStack(Material.STONE));
        // The stone dropped at 968 may not be picked up by the visitor, but may be by the owner.
        assertTrue(cancelled(new EntityPickupItemEvent(visitor, item)));
        assertFalse(cancelled(new EntityPickupItemEvent(owner, item)));
        Block water = world.getBlockAt(969, 64, 8);
        // Emptying a bucket at 969, inside Pier, is cancelled.
        assertTrue(cancelled(new PlayerBucketEmptyEvent(visitor, water, water.getRelative(BlockFace.DOWN))));
        Entity villager = world.spawnEntity(inLand, EntityType.VILLAGER);
        assertTrue(cancelled(new PlayerInteractEntityEvent(visitor, villager, EquipmentSlot.HAND)));
        assertFalse(cancelled(new PlayerInteractEntityEvent(owner, villager, EquipmentSlot.HAND)));

        // once banned, not even a plain teleport takes the visitor in
        visitor.move(900, 64, 8);
        say(owner, "/lands ban Ivo");
        assertFalse(visitor.teleport(inLand));
    }

    @Test
    void theMainBlockOfALandStandsAgainstABreak() {
        // The main block setting is on only while Bellhall is created, and turned off right after.
        LandsConfig.getInstance().set("land.creation.mainblock.enabled", true);
        StandInPlayer owner = join("Bruno");
        land(owner, "Bellhall", 70);
        LandsConfig.getInstance().set("land.creation.mainblock.enabled", false);
        // Forty ticks and a rest give the bell time to be placed. It stands at the owner's x and
        // z, at y 65.
        server.tick(40);
        rest();
        assertEquals(Material.BELL, world.getBlockAt(1128, 65, 8).getType());

        // the main block handles its own break, and keeps its bell
        assertFalse(owner.breakBlock(1128, 65, 8));
        // The cancelled break leaves the bell in place.
        assertEquals(Material.BELL, world.getBlockAt(1128, 65, 8).getType());
    }
}
