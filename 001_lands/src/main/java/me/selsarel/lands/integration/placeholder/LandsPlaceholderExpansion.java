/*
 * Exposes the plugin's data to PlaceholderAPI under the identifier "lands". Plain placeholders are
 * passed straight to the shared Placeholders object. Relational ones compare two players through
 * their stored land data and resolve to either a localized relation name or a war relation. The
 * storage and Placeholders references are fetched from the plugin when the expansion is built, so
 * the plugin must be set up first.
 */
package me.selsarel.lands.integration.placeholder;

import me.selsarel.lands.Lands;
import me.selsarel.lands.util.EventUtils.ColorUtil;
import me.selsarel.lands.util.messages.Messages2;
import me.selsarel.lands.api.war.War;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.data.AbstractLandsStorage;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.clip.placeholderapi.expansion.Relational;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LandsPlaceholderExpansion extends PlaceholderExpansion implements Relational {
    private final AbstractLandsStorage database;
    private final Placeholders placeholders;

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
    public @NotNull String getAuthor() {
        return "ExampleDev";
    }

    @Override
    public @NotNull String getIdentifier() {
        return "lands";
    }

    @Override
    public @NotNull String getVersion() {
        return Lands.getPlugin().getDescription().getVersion();
    }

    @Override
    public @Nullable String onPlaceholderRequest(Player player, Player player2, @NotNull String params) {
        // Both players are needed for a relational value, so a null for either one yields no
        // value.
        if (player == null || player2 == null)
            return null;

        PlayerLandData landPlayer;
        PlayerLandData otherLandPlayer;
        War war;

        // Matching uses the normalized form of params, and any key other than these two falls
        // through to null.
        switch (ColorUtil.normalize(params)) {
            case "relation":
                landPlayer = database.getPlayerOrDefault(player);
                otherLandPlayer = database.getPlayerOrDefault(player2);
                war = landPlayer.getWarWith(otherLandPlayer);
                // With no war between the two, the relation from getRelationTo is appended to
                // "relation." to form a key in the viewer's own messages. With a war, the war
                // relation text replaces it.
                return war == null ? Messages2.forPlayer(player).getString("relation." + landPlayer.getRelationTo(player2.getUniqueId())) : placeholders.getWarRelation(war, landPlayer, otherLandPlayer);
            case "war_relation":
                landPlayer = database.getPlayerOrDefault(player);
                otherLandPlayer = database.getPlayerOrDefault(player2);
                war = landPlayer.getWarWith(otherLandPlayer);
                // Unlike "relation", the war is passed on exactly as found, including when it is
                // null.
                return placeholders.getWarRelation(war, landPlayer, otherLandPlayer);
        }

        return null;
    }

    @Override
    public @Nullable String onPlaceholderRequest(Player player, @NotNull String params) {
        // Every non-relational parameter is handled by Placeholders.resolve, and its answer is
        // returned unchanged.
        return placeholders.resolve(player, params);
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }
}
