/*
 * Read-only snapshot of a player who is not online, built from a JSON array of land ids and an
 * optional edit land. The ids are resolved through the plugin's storage once, in the constructor.
 * Every later call returns those stored values and does no further lookup.
 */
package me.selsarel.lands.command.map.user;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.player.OfflinePlayer;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.data.AbstractLandsStorage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OfflineMember implements OfflinePlayer {

    protected final UUID uuid;
    protected final Collection<ClaimedLand> lands;
    protected @Nullable ClaimedLand editLand;

    public OfflineMember(UUID uuid, @Nullable JsonArray owned_lands, @Nullable ClaimedLand editLand) {
        // A null or empty array yields an empty list with no storage lookup, so no land can be
        // added to it later.
        if (owned_lands == null || owned_lands.size() == 0) {
            lands = Collections.emptyList();
        } else {
            lands = new ArrayList<>();
            AbstractLandsStorage database = Lands.getPlugin().getDatabase();
            owned_lands.forEach(o -> {
                // Each element must be readable as an int id.
                ClaimedLand land = database.getLandById(o.getAsInt());

                // The lambda uses the constructor parameter because the uuid field is not yet
                // assigned. Ids with no land, or lands that do not trust this uuid, are dropped
                // without notice, so the land count can be lower than the array size.
                if (land != null && land.isTrusted(uuid)) {
                    lands.add(land);
                }
            });
        }

        this.uuid = uuid;
        this.editLand = editLand;
    }

    public @Nullable ClaimedLand getCurrentEditLand() {
        return editLand;
    }

    @Override
    public @NotNull Collection<? extends Land> getLands() {
        return lands;
    }

    @Override
    public @NotNull UUID getUID() {
        return uuid;
    }

    @Override
    public int getSize() {
        return lands.size();
    }

    @Override
    public @Nullable Land getEditLand() {
        return getCurrentEditLand();
    }

}
