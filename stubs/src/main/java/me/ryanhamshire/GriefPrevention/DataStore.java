// Stand-in for GriefPrevention's API (me.ryanhamshire.GriefPrevention.DataStore): the top-level
// claims of every world, in memory. Subdivisions stay inside their parent claim.
package me.ryanhamshire.GriefPrevention;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

public class DataStore {

    private final List<Claim> claims = new CopyOnWriteArrayList<>();
    private long nextClaimId = 0;

    @NotNull
    public Collection<Claim> getClaims() {
        return new ArrayList<>(claims);
    }

    /** Stores a top-level claim and gives it the next free id. */
    public synchronized void addClaim(@NotNull Claim claim) {
        claim.id = nextClaimId++;
        claims.add(claim);
    }
}
