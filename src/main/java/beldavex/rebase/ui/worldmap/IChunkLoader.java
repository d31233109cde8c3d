package beldavex.rebase.ui.worldmap;

/** A source of map chunks; {@code getChunk} answers from memory and returns null while a chunk is still loading. */
public interface IChunkLoader {
    /**
     * A null result means not yet loaded, so callers must handle it.
     */
    ChunkData getChunk(int cx, int cz);

    /** As {@link #getChunk(int, int)}; a lower priority value is fetched sooner. */
    ChunkData getChunk(int cx, int cz, int priority);

    void shutdown();
}
