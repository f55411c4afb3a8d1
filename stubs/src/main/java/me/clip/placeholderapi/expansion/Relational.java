// Stand-in for PlaceholderAPI's relational expansions (me.clip.placeholderapi.expansion.Relational):
// an expansion that also answers placeholders about two players, written %rel_identifier_params%.
package me.clip.placeholderapi.expansion;

import org.bukkit.entity.Player;

public interface Relational {

    /** Answers a placeholder seen by one about two; null leaves it as it is. */
    String onPlaceholderRequest(Player one, Player two, String identifier);
}
