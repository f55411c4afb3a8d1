// Stand-in for Residence's API (com.bekvon.bukkit.residence.protection.ResidenceManager): every
// residence by name, in memory.
package com.bekvon.bukkit.residence.protection;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ResidenceManager {

    private final Map<String, ClaimedResidence> residences = Collections.synchronizedMap(new LinkedHashMap<>());

    /** A snapshot of the residences by name. */
    @NotNull
    public Map<String, ClaimedResidence> getResidences() {
        synchronized (residences) {
            return new LinkedHashMap<>(residences);
        }
    }

    /** Adds the residence, replacing one with the same name. */
    public void addResidence(@NotNull ClaimedResidence residence) {
        residences.put(residence.getName(), residence);
    }

    /** A chunk, by chunk x and z. */
    public static final class ChunkRef {

        private final int x;
        private final int z;

        public ChunkRef(int x, int z) {
            this.x = x;
            this.z = z;
        }

        public int getX() {
            return x;
        }

        public int getZ() {
            return z;
        }
    }
}
