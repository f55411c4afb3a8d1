// Stand-in for ClaimChunk's API (com.cjburkey.claimchunk.chunk.ChunkHandler): which player owns
// which chunk, in memory. A chunk has at most one owner.
package com.cjburkey.claimchunk.chunk;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public class ChunkHandler {

    private final Map<ChunkPos, UUID> owners = new ConcurrentHashMap<>();

    /** Claims the chunk for the player; false when someone already owns it. */
    public boolean claimChunk(@NotNull String world, int x, int z, @NotNull UUID player) {
        return owners.putIfAbsent(new ChunkPos(world, x, z), player) == null;
    }

    /** Every chunk the player owns; empty when none. */
    @NotNull
    public ChunkPos[] getClaimedChunks(@NotNull UUID player) {
        return owners.entrySet().stream()
                .filter(entry -> entry.getValue().equals(player))
                .map(Map.Entry::getKey)
                .toArray(ChunkPos[]::new);
    }
}
