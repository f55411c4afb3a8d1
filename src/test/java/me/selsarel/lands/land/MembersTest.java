package me.selsarel.lands.land;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import me.selsarel.lands.settings.LandsConfig;
import standin.StandInPlayer;

/**
 * What members of a land see: invites, land chat, taxes and upkeep.
 */
class MembersTest extends LandPlayerTest {

    @BeforeAll
    static void setUp() throws Exception {
        start("Vault");
    }

    @Test
    void inviteAcceptedFromTheMenu() {
        StandInPlayer gina = joinAt("Gina", 10, 0);
        StandInPlayer hugo = joinAt("Hugo", 20, 0);
        say(gina, "/lands create Garnet");
        say(gina, "/lands trust Hugo");

        say(hugo, "/lands invites");
        assertTrue(items(hugo).contains("Garnet"), items(hugo));
        hugo.click(0, ClickType.LEFT);
        rest();
        assertEquals("Player invite", menu(hugo));
        hugo.click(1, ClickType.LEFT);
        rest();
        assertTrue(plugin.getDatabase().getLandByName("Garnet").isTrusted(hugo.getUniqueId()));

        // Nothing left to accept.
        say(hugo, "/lands invites");
        assertFalse(items(hugo).contains("Garnet"), items(hugo));
        hugo.closeInventory();
    }

    @Test
    void landChat() {
        StandInPlayer ida = joinAt("Ida", 30, 0);
        StandInPlayer jan = joinAt("Jan", 40, 0);
        StandInPlayer kim = joinAt("Kim", 50, 0);
        say(ida, "/lands create Iris");
        say(ida, "/lands trust Jan");
        say(jan, "/lands accept Iris");
        kim.takeUnprinted();

        // In land chat mode a chat line reaches the members only.
        assertTrue(say(ida, "/lands chat").contains("on"));
        say(ida, "meet at the gate");
        assertTrue(received(jan).contains("Ida: meet at the gate"));
        assertFalse(received(kim).contains("meet at the gate"));
        assertTrue(say(ida, "/lands chat").contains("off"));
        say(ida, "hello all");
        assertTrue(received(kim).contains("hello all"));

        // One message to a named land, which needs trust there.
        say(jan, "/lands chat Iris bring wood");
        assertTrue(received(ida).contains("Jan: bring wood"));
        // no bypass: an admin is refused as well
        String refused = say(kim, "/lands chat Iris let me in");
        assertTrue(refused.contains("not trusted in Iris") && !refused.contains("Bypass"), refused);
        assertTrue(say(kim, "/lands chat hi").contains("no land"));
    }

    @Test
    void taxesAndUpkeep() {
        StandInPlayer lea = joinAt("Lea", 60, 0);
        StandInPlayer max = joinAt("Max", 70, 0);
        say(lea, "/lands create Lotus");
        say(lea, "/lands trust Max");
        say(max, "/lands accept Lotus");

        // The owner sets a tax of 10 in the taxes menu; the member is told, the owner pays none.
        assertTrue(say(max, "/lands taxes").contains("no taxes"));
        say(lea, "/lands menu taxes");
        lea.click(11, ClickType.LEFT);
        rest();
        lea.closeInventory();
        rest();
        assertTrue(received(max).contains("Changed taxes"));
        String taxes = say(max, "/lands taxes");
        assertTrue(taxes.contains("Lotus: ↑10 (was 0)"), taxes);
        assertTrue(say(lea, "/lands taxes").contains("no taxes"));

        // Upkeep per chunk: the owner, who may withdraw from the bank, is told; the member not.
        assertTrue(say(lea, "/lands upkeep").contains("no upkeep"));
        LandsConfig.getInstance().set("upkeep.per-chunk", 5);
        String upkeep = say(lea, "/lands upkeep");
        assertTrue(upkeep.contains("Lotus") && upkeep.contains("5"), upkeep);
        assertTrue(say(max, "/lands upkeep").contains("no upkeep"));
        LandsConfig.getInstance().set("upkeep.per-chunk", 0);
    }
}
