// Stand-in for GriefDefender's API (com.griefdefender.api.claim.Claim): a box of land between two
// block corners in one world, with its owner and the players trusted in it.
package com.griefdefender.api.claim;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.griefdefender.lib.flowpowered.math.vector.Vector3i;

import org.jetbrains.annotations.NotNull;

/**
 * GriefDefender's Claim is an interface that the plug-in implements, while here it is a plain
 * class built from two corners with its owner and trusts set directly.
 */
public class Claim {

    private final UUID worldUniqueId;
    private final UUID ownerUniqueId;
    private final Vector3i lesserBoundaryCorner;
    private final Vector3i greaterBoundaryCorner;
    private final boolean adminClaim;
    private final List<UUID> userTrusts = new CopyOnWriteArrayList<>();

    public Claim(@NotNull UUID worldUniqueId, @NotNull UUID ownerUniqueId, @NotNull Vector3i lesserBoundaryCorner,
                 @NotNull Vector3i greaterBoundaryCorner, boolean adminClaim) {
        this.worldUniqueId = worldUniqueId;
        this.ownerUniqueId = ownerUniqueId;
        this.lesserBoundaryCorner = lesserBoundaryCorner;
        this.greaterBoundaryCorner = greaterBoundaryCorner;
        this.adminClaim = adminClaim;
    }

    @NotNull
    public UUID getWorldUniqueId() {
        return worldUniqueId;
    }

    @NotNull
    public UUID getOwnerUniqueId() {
        return ownerUniqueId;
    }

    public boolean isAdminClaim() {
        return adminClaim;
    }

    /** The chunks the claim touches, as (chunk x, 0, chunk z). */
    @NotNull
    public Set<Vector3i> getChunkPositions() {
        Set<Vector3i> chunks = new LinkedHashSet<>();

        for (int x = lesserBoundaryCorner.getX() >> 4; x <= greaterBoundaryCorner.getX() >> 4; x++) {
            for (int z = lesserBoundaryCorner.getZ() >> 4; z <= greaterBoundaryCorner.getZ() >> 4; z++) {
                chunks.add(new Vector3i(x, 0, z));
            }
        }

        return chunks;
    }

    /** The players trusted with plain access, the owner not included. */
    @NotNull
    public List<UUID> getUserTrusts() {
        return new ArrayList<>(userTrusts);
    }

    public void addUserTrust(@NotNull UUID uuid) {
        if (!userTrusts.contains(uuid)) {
            userTrusts.add(uuid);
        }
    }

    @Override
    public String toString() {
        return "Claim{world=" + worldUniqueId + ", owner=" + ownerUniqueId + ", from " + lesserBoundaryCorner + " to " + greaterBoundaryCorner + (adminClaim ? ", admin" : "") + "}";
    }
}
