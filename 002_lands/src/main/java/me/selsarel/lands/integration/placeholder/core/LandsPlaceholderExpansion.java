/*
 * Exposes Lands placeholders to PlaceholderAPI under the identifier lands. Single-player
 * placeholders go straight to the plugin's placeholder service, while the relational form between
 * two players answers only war_relation and relation from their land players. The data manager and
 * placeholder service are taken from the plugin when the expansion is built, so both must exist
 * before construction.
 */
package me.selsarel.lands.integration.placeholder.core;

import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.Lands;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.api.war.War;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.clip.placeholderapi.expansion.Relational;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class LandsPlaceholderExpansion extends PlaceholderExpansion implements Relational {

    private final LandsDataManager database;
    private final LandsPlaceholders placeholders;

    public LandsPlaceholderExpansion() {
        Lands plugin = Lands.getPlugin();
        this.database = plugin.getDatabase();
        this.placeholders = plugin.getPlaceholders();
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public String getAuthor() {
        return "Selsarel";
    }

    @Override
    public String getIdentifier() {
        return "lands";
    }

    @Override
    public String getVersion() {
        return Lands.getPlugin().getDescription().getVersion();
    }

    @SuppressWarnings("deprecation")
    @Override
    public String onPlaceholderRequest(Player one, Player other, String identifier) {
        if (one == null || other == null) {
            return null;
        }

        identifier = ConfigUtil.normalize(identifier);

        switch (identifier) {
            // Both identifiers first look up a war between the two land players; when one exists,
            // both return the same war relation text.
            case "war_relation": {
                LandPlayerBase landOne = this.database.getLandPlayer(one);
                LandPlayerBase landTwo = this.database.getLandPlayer(other);
                War war = landOne.getWarWith(landTwo);

                if (war == null) {
                    // Without a war, war_relation yields an empty string rather than null.
                    return "";
                }

                return this.placeholders.getRelation(war, landOne, landTwo);
            }
            case "relation": {
                LandPlayerBase landOne = this.database.getLandPlayer(one);
                LandPlayerBase landTwo = this.database.getLandPlayer(other);
                War war = landOne.getWarWith(landTwo);

                if (war == null) {
                    // Without a war, the text comes from the first player's messages under the key
                    // relation. followed by the relation of the first land player to the second
                    // player's id.
                    return Messages.getMessages(one).getString("relation." + landOne.getRelationTo(other.getUniqueId()));
                }

                return this.placeholders.getRelation(war, landOne, landTwo);
            }
        }

        // Null is returned for any other relational identifier, as it is for a null player.
        return null;
    }

    @Override
    public String onPlaceholderRequest(Player player, @NotNull String identifier) {
        return this.placeholders.parsePlaceholder(player, identifier);
    }

    @Override
    public boolean persist() {
        // True keeps the expansion registered when PlaceholderAPI reloads.
        return true;
    }
}
