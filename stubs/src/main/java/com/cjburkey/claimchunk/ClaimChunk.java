// Stand-in for ClaimChunk's API (com.cjburkey.claimchunk.ClaimChunk): the plug-in's single
// instance, which owns the chunk handler.
package com.cjburkey.claimchunk;

import com.cjburkey.claimchunk.chunk.ChunkHandler;

public final class ClaimChunk {

    private static final ClaimChunk INSTANCE = new ClaimChunk();

    private final ChunkHandler chunkHandler = new ChunkHandler();

    private ClaimChunk() {
    }

    public static ClaimChunk getInstance() {
        return INSTANCE;
    }

    public ChunkHandler getChunkHandler() {
        return chunkHandler;
    }
}
