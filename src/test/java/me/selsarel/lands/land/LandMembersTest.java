/*
 * Tests membership commands between players on one server started for the class. Each test puts
 * its players far apart and mostly begins from landWithMember, which makes the second player a
 * member. A change is checked on both sides: on the land through isTrusted, isBanned, isOwner or
 * getRole, and on the player through getLands or getInvites. Refusals are checked by a word of the
 * reply and by the state staying the same. One test sets a cooldown in LandsConfig and sets it
 * back to 0.
 */
package me.selsarel.lands.land;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.settings.LandsConfig;
import standin.StandInPlayer;

/**
 * The members of a land: trust by invite, accept and deny, untrust, ban and unban, set role,
 * leave and set owner.
 */
class LandMembersTest extends LandTest {

    @BeforeAll
    static void setUp() throws Exception {
        startOnGround();
    }

    @Test
    void trustInvitesAndAcceptJoins() {
        StandInPlayer anna = joinAt("Anna", 1000, 1000);
        StandInPlayer ben = joinAt("Ben", 1000, 1100);
        say(anna, "/lands create Annadale");
        ClaimedLand land = land("Annadale");

        String sent = say(anna, "/lands trust Ben");
        assertTrue(sent.contains("Ben"), sent);
        // Trust only invites: Ben is no member until he accepts.
        assertFalse(land.isTrusted(ben.getUniqueId()), "an invite, not yet a member");
        // The invited player is told, with the land named.
        assertTrue(received(ben).contains("Annadale"));

        expect(anna, "/lands trust Ben", "already invited");
        expect(anna, "/lands trust Nobody", "Nobody");
        expect(anna, "/lands trust Anna", "yourself");
        expect(anna, "/lands trust", "Usage");

        // With one invite pending, accept needs no land name.
        say(ben, "/lands accept");
        assertTrue(land.isTrusted(ben.getUniqueId()));
        // Both sides change: the land trusts Ben, and Ben's lands hold the land.
        assertTrue(plugin.getDatabase().getLandPlayer(ben).getLands().contains(land));
        expect(anna, "/lands trust Ben", "already");

        // nothing more to accept
        expect(ben, "/lands accept", "Usage");
        expect(ben, "/lands accept Annadale", "no invite");
    }

    @Test
    void denyDropsTheInvite() {
        StandInPlayer cora = joinAt("Cora", 3000, 1000);
        StandInPlayer dan = joinAt("Dan", 3000, 1100);
        say(cora, "/lands create Coraburg");
        say(cora, "/lands trust Dan");

        String sent = say(dan, "/lands deny Coraburg");
        assertTrue(sent.contains("Coraburg"), sent);
        // Deny empties Dan's invites without making him a member.
        assertTrue(plugin.getDatabase().getLandPlayer(dan).getInvites().isEmpty());
        assertFalse(land("Coraburg").isTrusted(dan.getUniqueId()));

        // After the deny, deny and accept both find no invite.
        expect(dan, "/lands deny Coraburg", "no invite");
        expect(dan, "/lands accept Coraburg", "no invite");
    }

    @Test
    void untrustRemovesTheMember() {
        StandInPlayer eve = joinAt("Eve", 5000, 1000);
        StandInPlayer finn = joinAt("Finn", 5000, 1100);
        ClaimedLand land = landWithMember(eve, "Evedale", finn);
        assertTrue(land.isTrusted(finn.getUniqueId()));

        // A member may not untrust the owner.
        String owner = say(finn, "/lands untrust Eve");
        // Eve is still trusted, so the member's untrust of the owner did nothing.
        assertTrue(land.isTrusted(eve.getUniqueId()), owner);

        String sent = say(eve, "/lands untrust Finn");
        assertTrue(sent.contains("Finn"), sent);
        assertFalse(land.isTrusted(finn.getUniqueId()));
        // The player's lands lose the land as well as the land losing the member.
        assertFalse(plugin.getDatabase().getLandPlayer(finn).getLands().contains(land));

        expect(eve, "/lands untrust Finn", "not trusted");
    }

    @Test
    void banUntrustsAndKeepsOutUntilUnban() {
        StandInPlayer gail = joinAt("Gail", 7000, 1000);
        StandInPlayer hugo = joinAt("Hugo", 7000, 1100);
        ClaimedLand land = landWithMember(gail, "Gailport", hugo);
        // The spawn is set at Gail's place, 7000, 1000, and Hugo walks inside the land.
        say(gail, "/lands setspawn");
        walk(hugo, 7003, 1003);

        String sent = say(gail, "/lands ban Hugo");
        assertTrue(sent.contains("Hugo"), sent);
        assertTrue(land.isBanned(hugo.getUniqueId()));
        assertFalse(land.isTrusted(hugo.getUniqueId()));
        assertTrue(received(hugo).contains("Gailport"));
        // After the ban, no land is found where Hugo now stands.
        assertNull(plugin.getDatabase().getLandAt(hugo.getLocation()), "sent out of the land");

        // A banned player may not use the land's spawn, and can't be trusted again while banned.
        expect(hugo, "/lands spawn Gailport", "banned");
        expect(gail, "/lands ban Hugo", "already");
        expect(gail, "/lands trust Hugo", "banned");
        expect(gail, "/lands ban Gail", "yourself");

        expect(gail, "/lands unban Gail", "yourself");
        // After the unban, an ordinary trust and accept make Hugo a member again.
        expect(gail, "/lands unban Hugo", "Hugo");
        assertFalse(land.isBanned(hugo.getUniqueId()));
        say(gail, "/lands trust Hugo");
        say(hugo, "/lands accept");
        assertTrue(land.isTrusted(hugo.getUniqueId()));
    }

    @Test
    void setRoleGivesTheRoleOfTheLand() {
        StandInPlayer ivy = joinAt("Ivy", 9000, 1000);
        StandInPlayer jon = joinAt("Jon", 9000, 1100);
        ClaimedLand land = landWithMember(ivy, "Ivyton", jon);

        String sent = say(ivy, "/lands setrole Jon * Trusted");
        assertTrue(sent.contains("Jon"), sent);
        assertEquals("Trusted", land.getRole(jon.getUniqueId()).getName());

        // Roles named King and Owner are refused with the name given back; Garden in the second
        // position is refused, naming Garden.
        expect(ivy, "/lands setrole Jon * King", "King");
        expect(ivy, "/lands setrole Jon * Owner", "Owner");
        expect(ivy, "/lands setrole Jon Garden Member", "Garden");
        // Without a role name the reply is the usage.
        expect(ivy, "/lands setrole Jon *", "Usage");
        StandInPlayer kai = joinAt("Kai", 9000, 1200);
        // Kai isn't a member, and setrole doesn't make him one.
        expect(ivy, "/lands setrole Kai * Member", "not trusted");
        assertFalse(land.isTrusted(kai.getUniqueId()));
        // Jon is trusted, not the owner: he may not set roles.
        say(jon, "/lands setrole Ivy * Member");
        // Jon's role stays Trusted, and Ivy stays the owner.
        assertEquals("Trusted", land.getRole(jon.getUniqueId()).getName());
        assertTrue(land.isOwner(ivy.getUniqueId()));
    }

    @Test
    void leaveEndsTheMembership() {
        StandInPlayer kim = joinAt("Kim", 11000, 1000);
        StandInPlayer leo = joinAt("Leo", 11000, 1100);
        ClaimedLand land = landWithMember(kim, "Kimberg", leo);

        // Without confirm, leave only asks, and Leo stays a member.
        expect(leo, "/lands leave Kimberg", "confirm");
        assertTrue(land.isTrusted(leo.getUniqueId()));
        String sent = say(leo, "/lands leave Kimberg confirm");
        assertTrue(sent.contains("Kimberg"), sent);
        assertFalse(land.isTrusted(leo.getUniqueId()));

        // The owner can't leave her own land.
        expect(kim, "/lands leave Kimberg confirm", "own");
        // Leo has already left, so he is no longer trusted.
        expect(leo, "/lands leave Kimberg confirm", "not trusted");
    }

    @Test
    void setOwnerInvitesTheMemberToOwn() {
        StandInPlayer mia = joinAt("Mia", 13000, 1000);
        StandInPlayer ned = joinAt("Ned", 13000, 1100);
        StandInPlayer olaf = joinAt("Olaf", 13000, 1200);
        ClaimedLand land = landWithMember(mia, "Miaford", ned);

        // Olaf isn't a member, so he can't be made owner.
        expect(mia, "/lands setowner Olaf confirm", "not trusted");
        // A member gets the full refusal, which names the bypass permission.
        expect(ned, "/lands setowner Ned confirm", "Only the owner of Miaford may do this. Bypass: lands.admin.land_edit");
        assertTrue(land.isOwner(mia.getUniqueId()));

        // Without confirm, setowner only asks.
        expect(mia, "/lands setowner Ned", "confirm");
        String sent = say(mia, "/lands setowner Ned confirm");
        assertTrue(sent.contains("Ned"), sent);
        assertTrue(land.isOwner(mia.getUniqueId()), "owner only once Ned accepts");

        // Accepting with the land's name makes Ned the owner, and Mia stays a member.
        say(ned, "/lands accept Miaford");
        assertTrue(land.isOwner(ned.getUniqueId()));
        assertEquals(ned.getUniqueId(), land.getOwnerUID());
        assertTrue(land.isTrusted(mia.getUniqueId()));
    }

    @Test
    void setOwnerWaitsForTheOwnerChangeCooldown() {
        StandInPlayer pia = joinAt("Pia", 15000, 1000);
        StandInPlayer quin = joinAt("Quin", 15000, 1100);
        ClaimedLand land = landWithMember(pia, "Piastead", quin);
        say(pia, "/lands setowner Quin confirm");
        say(quin, "/lands accept Piastead");
        assertTrue(land.isOwner(quin.getUniqueId()));

        // the owner just changed: with a cooldown of an hour it may not change again yet
        LandsConfig.getInstance().set("land.setowner.owner-change-cooldown", 3600);
        String sent = say(quin, "/lands setowner Pia confirm");
        // Set back to 0 before the assertion, so a failing check can't leave the cooldown in force
        // for later tests.
        LandsConfig.getInstance().set("land.setowner.owner-change-cooldown", 0);
        // The refusal asks Quin to wait.
        assertTrue(sent.contains("Wait"), sent);
    }
}
