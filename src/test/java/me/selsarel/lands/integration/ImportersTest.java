/*
 * Imports claims from eight other claim plug-ins with /lands admin import and checks the land that
 * then stands in the claimed chunk. setUp starts those plug-ins and makes an op admin. Each case
 * fills one plug-in's own store with a claim owned by a player that owner has made known, and
 * importAt sends the command and polls the database until the chunk holds a land. Each claim sits
 * in its own chunk on z 0, ten chunks apart from the next. The tests run in a fixed order because
 * the second one disables Towny, which the first one imports from.
 */
package me.selsarel.lands.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import br.net.fabiozumbi12.RedProtect.Bukkit.PlayerRegion;
import br.net.fabiozumbi12.RedProtect.Bukkit.RedProtect;
import br.net.fabiozumbi12.RedProtect.Bukkit.Region;

import com.bekvon.bukkit.residence.Residence;
import com.bekvon.bukkit.residence.protection.ClaimedResidence;
import com.bekvon.bukkit.residence.protection.CuboidArea;
import com.cjburkey.claimchunk.ClaimChunk;
import com.griefdefender.api.GriefDefender;
import com.griefdefender.lib.flowpowered.math.vector.Vector3i;
import com.massivecraft.factions.FLocation;
import com.massivecraft.factions.FPlayer;
import com.massivecraft.factions.Faction;
import com.massivecraft.factions.Factions;
import com.palmergames.bukkit.towny.TownyUniverse;
import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.Town;
import com.palmergames.bukkit.towny.object.TownBlock;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;

import me.selsarel.lands.ServerTest;
import me.selsarel.lands.area.ClaimedLand;

import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.GriefPrevention;

import org.bukkit.Location;
import org.bukkit.World;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.StandInPlayer;

/**
 * The importers: an admin imports the claims of another claim plug-in (its store filled as that
 * plug-in keeps it) with /lands admin import; each claim becomes a land of its owner.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ImportersTest extends ServerTest {

    /**
     * Shared by all tests, and used by at and by the lookups in importAt.
     */
    private static World world;
    /**
     * Sends every import command; it is made op in setUp before any of them.
     */
    private static StandInPlayer admin;

    @BeforeAll
    static void setUp() throws Exception {
        start("Towny", "WorldGuard", "GriefPrevention", "GriefDefender", "ClaimChunk", "Residence", "FactionsUUID", "RedProtect");
        world = server.getWorlds().get(0);
        admin = join("Importer");
        admin.setOp(true);
    }

    /** A player the server knows (played once); the owner of a claim. */
    private static UUID owner(String name) {
        // Joining and then quitting leaves the server knowing a player who has played once, while
        // that owner stays offline during the import.
        StandInPlayer player = join(name);
        server.quit(player);
        return player.getUniqueId();
    }

    /** Imports from the plug-in and returns the land that then stands in the chunk. */
    private static ClaimedLand importAt(String plugin, int chunkX, int chunkZ) throws InterruptedException {
        // The reply only has to mention import; the land itself is looked for afterwards, by
        // polling.
        String sent = say(admin, "/lands admin import " + plugin);
        assertTrue(sent.contains("import"), sent);
        ClaimedLand land = null;
        // Polls up to 100 times, 100 ms apart (about 10 seconds in all), letting rest run pending
        // work each round, and stops as soon as the chunk holds a land.
        for (int i = 0; i < 100 && land == null; i++) {
            Thread.sleep(100);
            rest();
            land = plugin().getDatabase().getLandInChunk(world, chunkX, chunkZ);
        }
        // If the loop ran out, the message names the plug-in whose import produced nothing.
        assertNotNull(land, "nothing imported from " + plugin);
        return land;
    }

    /**
     * Returns the inherited plugin field, typed as Lands, for the database lookup in importAt.
     */
    private static me.selsarel.lands.Lands plugin() {
        return plugin;
    }

    private static Location at(int x, int z) {
        return new Location(world, x, 64, z);
    }

    @Test
    @Order(1)
    void claimsOfEachPluginBecomeLands() throws Exception {
        UUID mayor = owner("Mayor");
        // The town's name and its mayor are expected to become the land's name and owner.
        Town town = new Town("Townsville", world, new Resident("Mayor", mayor));
        town.addTownBlock(new TownBlock(world.getName(), 100, 0));
        TownyUniverse.getInstance().registerTown(town);
        ClaimedLand land = importAt("towny", 100, 0);
        assertEquals("Townsville", land.getName());
        assertEquals(mayor, land.getOwnerUID());

        UUID guard = owner("Guard");
        // Chunk 110, 0 spans x 1760 to 1775 and z 0 to 15, and the cuboid covers exactly that
        // column from y 0 to 255.
        ProtectedCuboidRegion region = new ProtectedCuboidRegion("guarded", BlockVector3.at(110 * 16, 0, 0), BlockVector3.at(110 * 16 + 15, 255, 15));
        region.getOwners().addPlayer(guard);
        WorldGuard.getInstance().getPlatform().getRegionContainer().get(world.getName()).addRegion(region);
        land = importAt("worldguard", 110, 0);
        assertEquals(guard, land.getOwnerUID());

        UUID griefer = owner("Griefer");
        // The claim is created without a name, and the land is expected to carry its owner's name,
        // Griefer.
        GriefPrevention.instance.dataStore.addClaim(new Claim(at(120 * 16, 0), at(120 * 16 + 15, 15), griefer));
        land = importAt("griefprevention", 120, 0);
        assertEquals("Griefer", land.getName());

        UUID defender = owner("Defender");
        GriefDefender.getCore().addClaim(new com.griefdefender.api.claim.Claim(world.getUID(), defender,
                new Vector3i(130 * 16, 0, 0), new Vector3i(130 * 16 + 15, 255, 15), false));
        assertEquals(defender, importAt("griefdefender", 130, 0).getOwnerUID());

        UUID chunker = owner("Chunker");
        ClaimChunk.getInstance().getChunkHandler().claimChunk(world.getName(), 140, 0, chunker);
        assertEquals(chunker, importAt("claimchunk", 140, 0).getOwnerUID());

        UUID resident = owner("Resident");
        ClaimedResidence residence = new ClaimedResidence("Residency", resident, world.getName());
        // The residence's name, Residency, is expected as the land's name.
        residence.addArea(new CuboidArea(at(150 * 16, 0), at(150 * 16 + 15, 15)));
        Residence.getInstance().getResidenceManager().addResidence(residence);
        assertEquals("Residency", importAt("residence", 150, 0).getName());

        UUID leader = owner("Leader");
        Faction faction = new Faction("1", "Red Team", new FPlayer(leader.toString()));
        faction.setHome(at(160 * 16, 0));
        FLocation claimed = new FLocation(world.getName(), 160, 0);
        faction.claim(claimed);
        // The leader is made owner of the claimed chunk itself, as well as the faction's first
        // player.
        faction.setPlayerAsOwner(leader.toString(), claimed);
        Factions.getInstance().addFaction(faction);
        // The faction name Red Team comes through as RedTeam, without its space.
        assertEquals("RedTeam", importAt("factions", 160, 0).getName());

        UUID protector = owner("Protector");
        // x 2720 to 2735 and z 0 to 15 is exactly chunk 170, 0.
        Region protectedRegion = new Region("protected", world.getName(), 170 * 16, 0, 170 * 16 + 15, 15);
        protectedRegion.addLeader(new PlayerRegion(protector.toString(), "Protector"));
        RedProtect.get().getAPI().addRegion(protectedRegion);
        assertEquals(protector, importAt("redprotect", 170, 0).getOwnerUID());
    }

    @Test
    @Order(2)
    void unknownOrDisabledPluginIsRefused() {
        // A name that is not one of the importers is refused outright.
        assertTrue(say(admin, "/lands admin import nothing").contains("isn't supported"));
        // Towny stays installed but disabled, so the refusal says it isn't enabled rather than
        // unsupported.
        server.getPluginManager().disablePlugin(server.getPluginManager().getPlugin("Towny"));
        assertTrue(say(admin, "/lands admin import towny").contains("isn't enabled"));
    }

    @Test
    @Order(3)
    void aClaimIsNotMergedIntoAnotherPlayersLandOfTheOwnersName() throws Exception {
        StandInPlayer other = join("Namesake");
        other.move(180 * 16 + 8, 64, 8);
        // The player Namesake now has a land called Holder, the name an import of Holder's claim
        // would be given.
        say(other, "/lands create Holder");
        UUID holder = owner("Holder");
        GriefDefender.getCore().addClaim(new com.griefdefender.api.claim.Claim(world.getUID(), holder,
                new Vector3i(190 * 16, 0, 0), new Vector3i(190 * 16 + 15, 255, 15), false));
        // The claim at chunk 190, 0 has to end up in a land owned by Holder, not be added to
        // Namesake's land of the same name.
        assertEquals(holder, importAt("griefdefender", 190, 0).getOwnerUID());
    }
}
