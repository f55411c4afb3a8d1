/*
 * Fires events of MythicMobs, Vehicles and MobHunting through the plugin manager and checks
 * whether Lands cancels them. It also asks Sentinel whether a player matches a lands:NAME target.
 * setUp creates the land Guarded for Warden in chunk 5, 0. Each event test compares a point in
 * that chunk (x 84) with one in unclaimed chunk 30, 0 (x 484). The land and its owner are shared
 * by all tests, and the MobHunting test changes a flag on the owner's role in that land.
 */
package me.selsarel.lands.integration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.pollitoyeye.vehicles.events.VehiclePlaceEvent;

import io.lumine.mythic.bukkit.events.MythicMobSpawnEvent;

import me.selsarel.lands.ServerTest;
import me.selsarel.lands.api.flags.type.RoleFlag;

import one.lindegaard.MobHunting.events.MobHuntKillEvent;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mcmonkey.sentinel.SentinelPlugin;

import standin.StandInPlayer;

/**
 * MythicMobs spawns and Vehicles placing follow the land's rules; MobHunting pays no rewards for
 * kills in lands unless the land gives its rewards flag; Sentinel's NPCs target the members of a
 * land ("lands:NAME"). The events are fired as those plug-ins fire them.
 */
class OtherPluginsTest extends ServerTest {

    private static World world;
    private static StandInPlayer owner;

    @BeforeAll
    static void setUp() throws Exception {
        start("MythicMobs", "Vehicles", "MobHunting", "Sentinel");
        world = server.getWorlds().get(0);
        owner = join("Warden");
        owner.move(5 * 16 + 8, 64, 8);
        say(owner, "/lands create Guarded");
        assertNotNull(plugin.getDatabase().getLandByName("Guarded"));
    }

    /**
     * callEvent runs the registered listeners before returning, and the same event is handed back
     * so its cancelled state can be asserted.
     */
    private static <T extends org.bukkit.event.Event> T fire(T event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    @Test
    void mythicMobsSpawnOnlyWhereMonstersMay() {
        Location inLand = new Location(world, 5 * 16 + 4, 64, 4);
        Location wild = new Location(world, 30 * 16 + 4, 64, 4);
        // Inside Guarded the spawn is cancelled; the same spawn in the wilderness goes ahead.
        assertTrue(fire(new MythicMobSpawnEvent(world.spawnEntity(inLand, EntityType.ZOMBIE), inLand)).isCancelled());
        assertFalse(fire(new MythicMobSpawnEvent(world.spawnEntity(wild, EntityType.ZOMBIE), wild)).isCancelled());
    }

    @Test
    void strangersPlaceNoVehiclesInTheLand() {
        StandInPlayer stranger = join("Driver");
        // A player with no role in Guarded is refused, while the owner in the next line and the
        // stranger outside the land are not.
        assertTrue(fire(new VehiclePlaceEvent(stranger, new Location(world, 5 * 16 + 4, 64, 4))).isCancelled());
        assertFalse(fire(new VehiclePlaceEvent(owner, new Location(world, 5 * 16 + 4, 64, 4))).isCancelled());
        assertFalse(fire(new VehiclePlaceEvent(stranger, new Location(world, 30 * 16 + 4, 64, 4))).isCancelled());
    }

    @Test
    void mobHuntingPaysNoRewardsInLands() {
        // The flag is looked up by name in the plugin's registry and cast to RoleFlag for setFlag
        // below.
        RoleFlag rewards = (RoleFlag) plugin.getFlagRegistry().get("mobhunting_rewards");
        assertNotNull(rewards);
        Entity inLand = world.spawnEntity(new Location(world, 5 * 16 + 4, 64, 4), EntityType.ZOMBIE);
        Entity wild = world.spawnEntity(new Location(world, 30 * 16 + 4, 64, 4), EntityType.ZOMBIE);
        // Without the flag, the kill in the land is cancelled, which means no reward; the kill in
        // the wilderness is not cancelled.
        assertTrue(fire(new MobHuntKillEvent(owner, inLand)).isCancelled());
        assertFalse(fire(new MobHuntKillEvent(owner, wild)).isCancelled());

        // the land's rewards flag, given to the owner's role, lets the reward through
        plugin.getDatabase().getLandByName("Guarded").defaultArea().getRole(owner.getUniqueId()).setFlag(rewards, true);
        assertFalse(fire(new MobHuntKillEvent(owner, inLand)).isCancelled());
    }

    @Test
    void sentinelTargetsTheMembersOfALand() {
        // The part after lands: is a land name, and a player matches when they are a member of
        // that land.
        assertTrue(SentinelPlugin.isTarget(owner, "lands:Guarded"));
        assertFalse(SentinelPlugin.isTarget(join("Outsider"), "lands:Guarded"));
        // A land name that does not exist matches nobody, not even the owner.
        assertFalse(SentinelPlugin.isTarget(owner, "lands:NoSuchLand"));
    }
}
