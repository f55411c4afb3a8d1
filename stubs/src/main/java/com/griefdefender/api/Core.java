// Stand-in for GriefDefender's API (com.griefdefender.api.Core): the claims of every world, in
// memory.
package com.griefdefender.api;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.griefdefender.api.claim.Claim;

import org.jetbrains.annotations.NotNull;

public class Core {

    private final List<Claim> claims = new CopyOnWriteArrayList<>();

    @NotNull
    public List<Claim> getAllClaims() {
        return new ArrayList<>(claims);
    }

    public void addClaim(@NotNull Claim claim) {
        claims.add(claim);
    }
}
