/*
 * Tracks one player's membership in a claimed land and the number of support claims they give it.
 * The land owner's count comes from the "lands.chunks" limit and other members' from their
 * per-land support value. Offline players go through an async limit lookup when the limits backend
 * allows it. A real change to the count marks the land for saving.
 */
package me.selsarel.lands.area;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.Lands;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.permission.limit.PermissionLimits;
import me.selsarel.lands.api.player.TrustedPlayer;
import me.selsarel.lands.player.OnlineLandPlayer;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.NotNull;

public class LandTrustedPlayer implements TrustedPlayer {
    public final UUID uuid;
    private final ClaimedLand land;
    /**
     * Last known count; reading the field directly skips the refresh that getSupportClaims
     * performs.
     */
    public int supportClaims;

    public LandTrustedPlayer(UUID uuid, ClaimedLand land) {
        this(uuid, land, 0);
    }

    public LandTrustedPlayer(UUID uuid, ClaimedLand land, int supportClaims) {
        this.uuid = uuid;
        this.land = land;
        this.supportClaims = supportClaims;
    }

    public void register() {
        // Keyed by UUID, so registering the same player again replaces the earlier entry.
        land.members.put(uuid, this);
    }

    public void refresh() {
        final OnlineLandPlayer player = Lands.getPlugin().getDatabase().getPlayerData(uuid);
        // Without loaded player data for this UUID, the stored count stays unchanged.
        if (player == null) {
            return;
        }

        setSupportClaims(land.isOwner(uuid) ? LandsLogger.getLands().getPermissionLimits().getLimit(player.getPlayer(), "lands.chunks").getValue() : player.getSupportClaimsPerLand());
    }

    private void setSupportClaims(int claims) {
        // The land is marked changed only when the value differs, so refreshing to the same limit
        // adds no save.
        final boolean diffrent = supportClaims != claims;
        this.supportClaims = claims;

        if (diffrent) {
            land.setSaveChange();
        }
    }

    public CompletableFuture<Void> refreshAsync() {
        // Online players take the synchronous refresh. For offline players the count changes only
        // if the limits manager supports offline lookups; otherwise a completed future is returned
        // and nothing changes.
        if (Bukkit.getPlayer(uuid) == null) {
            final PermissionLimits manager = LandsLogger.getLands().getPermissionLimits();

            if (manager.supportsOffline()) {
                if (land.isOwner(uuid)) {
                    return manager.getLimitAsync(uuid, "lands.chunks").thenAccept(value -> setSupportClaims(value.getValue()));
                } else {
                    return manager.getLimitAsync(uuid, "lands.chunks.support").thenAccept(value -> setSupportClaims(value.getValue()));
                }
            }
        } else {
            refresh();
        }

        return CompletableFuture.completedFuture(null);
    }

    @Override
    public int getSupportClaims() {
        // Refreshes before every read; a player without loaded data keeps the stored value.
        refresh();
        return supportClaims;
    }

    public @NotNull Collection<? extends AbstractArea> getTrustedAreas() {
        final Collection<AbstractArea> areas = new ArrayList<>();

        for (AbstractArea area : land.getAreas()) {
            if (area.isTrusted(uuid)) {
                areas.add(area);
            }
        }

        return areas;
    }

    @Override
    public boolean isTrustedWholeLand() {
        // Returns false at the first area that does not trust the player, and true when the land
        // has no areas at all.
        for (AbstractArea area : land.getAreas()) {
            if (!area.isTrusted(uuid)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int getTrustedSize() {
        int i = 0;

        for (AbstractArea area : land.getAreas()) {
            if (area.isTrusted(uuid)) {
                i++;
            }
        }

        return i;
    }

    @Override
    public @NotNull UUID getUID() {
        return uuid;
    }
}
