// Stand-in for WorldGuard's API (com.sk89q.worldguard.domains.DefaultDomain): the players that
// make up the owners or the members of a region.
package com.sk89q.worldguard.domains;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public class DefaultDomain {

    private final Set<UUID> uniqueIds = Collections.synchronizedSet(new LinkedHashSet<>());

    public void addPlayer(@NotNull UUID uuid) {
        uniqueIds.add(uuid);
    }

    /** A snapshot of the players' UUIDs, in the order they were added. */
    @NotNull
    public Set<UUID> getUniqueIds() {
        synchronized (uniqueIds) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(uniqueIds));
        }
    }
}
