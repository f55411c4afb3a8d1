/*
 * Exercises the public API from another plug-in's side. setUp runs its work in the callback passed
 * to startWith. That callback makes the integration for ClaimChunk and registers the role flag
 * feed_pets, then keeps the FlagConflictException from registering that name a second time. The
 * tests read lands through that integration by area, name and chunk, and check owners, trusted
 * players and flags. They also confirm that a flag asked for once Lands is enabled is refused.
 * Both tests share the static integration, flag and exception, so setUp has to run first.
 */
package me.selsarel.lands.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import me.selsarel.lands.api.exceptions.FlagConflictException;
import me.selsarel.lands.api.flags.enums.FlagTarget;
import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.handler.APIHandler;
import me.selsarel.lands.api.land.Area;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.task.Configured;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * The public API as another plug-in uses it: it gets its LandsIntegration, registers a flag of its
 * own in its onLoad, and reads the land at a location, its members and their flags.
 */
class PublicApiTest extends Configured {

    /**
     * Made once in setUp for the plug-in named ClaimChunk; every lookup in the tests goes through
     * it.
     */
    private static LandsIntegration integration;
    private static RoleFlag feedPets;
    /**
     * The conflict caught in setUp, kept so the second test can check its message after startup.
     */
    private static Throwable taken;

    @BeforeAll
    static void setUp() throws Exception {
        // the other plug-in's onLoad: its integration and its flag
        startWith(Map.of("config.yml", "land:\n  invite:\n    enabled: false\n"), () -> {
            Plugin other = server.getPluginManager().getPlugin("ClaimChunk");
            integration = APIHandler.getLandsIntegrationFactory().of(other);
            feedPets = APIHandler.getFlagFactory().roleFlagOf(integration, FlagTarget.PLAYER, RoleFlagCategory.ACTION, "feed_pets");
            // assertThrows hands back the exception it caught, which is what lets the message be
            // checked later.
            taken = assertThrows(FlagConflictException.class, () -> APIHandler.getFlagFactory().roleFlagOf(integration, FlagTarget.PLAYER, RoleFlagCategory.ACTION, "feed_pets"));
        }, "ClaimChunk");
    }

    @Test
    void anotherPluginReadsTheLandAtALocation() {
        World world = server.getWorlds().get(0);
        StandInPlayer owner = join("ApiOwner");
        // Block x 72 (4 * 16 + 8) lies in chunk 4 and z 8 in chunk 0, so the land is created in
        // chunk 4, 0.
        owner.move(4 * 16 + 8, 64, 8);
        say(owner, "/lands create Apiland");
        StandInPlayer member = join("ApiMember");
        say(owner, "/lands trust ApiMember");
        StandInPlayer stranger = join("ApiStranger");

        // Block x 67 and z 3 is another point of chunk 4, 0, so any block of the chunk finds the
        // same area.
        Area area = integration.getArea(new Location(world, 4 * 16 + 3, 64, 3));
        Land land = area.getLand();
        assertEquals("Apiland", land.getName());
        assertSame(land, integration.getLandByName("Apiland"));
        assertSame(land, integration.getLandByChunk(world, 4, 0));
        // Chunk 40, 0 (x 640) was never claimed, so no area is returned there.
        assertNull(integration.getArea(new Location(world, 40 * 16, 64, 0)));

        assertEquals(owner.getUniqueId(), land.getOwnerUID());
        // The owner counts among the trusted players; copying to a set makes the comparison ignore
        // order.
        assertEquals(Set.of(owner.getUniqueId(), member.getUniqueId()), Set.copyOf(land.getTrustedPlayers()));
        assertTrue(land.hasFlag(member.getUniqueId(), Flags.BLOCK_BREAK));
        assertFalse(land.hasFlag(stranger.getUniqueId(), Flags.BLOCK_BREAK));
    }

    @Test
    void anotherPluginRegistersItsFlagInItsOnLoadOnly() {
        // The registry holds the very instance the factory returned, not an equal copy.
        assertSame(feedPets, integration.getFlagRegistry().get("feed_pets"));
        assertEquals("ClaimChunk", feedPets.getPlugin().getName());
        StandInPlayer owner = join("PetOwner");
        owner.move(8 * 16 + 8, 64, 8);
        say(owner, "/lands create Petland");
        // A land created after registration grants the new flag to its owner as well.
        assertTrue(integration.getLandByName("Petland").hasFlag(owner.getUniqueId(), feedPets));

        // a name is taken once; once Lands is enabled, no flag can be added
        assertTrue(taken.getMessage().contains("feed_pets"), taken.getMessage());
        // Once Lands is enabled, registration throws, and the next check shows that nothing was
        // added to the registry.
        assertThrows(IllegalStateException.class, () -> APIHandler.getFlagFactory().roleFlagOf(integration, FlagTarget.PLAYER, RoleFlagCategory.ACTION, "late_flag"));
        assertNull(integration.getFlagRegistry().get("late_flag"));
    }
}
