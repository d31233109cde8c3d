package beldavex.rebase.ui.worldmap;

/** The top surface of one 16×16 chunk column grid, as a world map draws it. */
public class ChunkData {
    public static final int SIZE = 16;

    /** One map column: the top block, its height and biome, and an optional block over it (e.g. water) with its depth. */
    public record Column(String blockId, int height, String biome, String overlayBlockId, int overlayDepth) {
    }

    private final Column[] columns = new Column[SIZE * SIZE];

    public void setBlock(int x, int z, String blockId, int height, String biome, String overlayBlockId, int overlayDepth) {
        // Replaces any column already set at that position.
        columns[index(x, z)] = new Column(blockId, height, biome, overlayBlockId, overlayDepth);
    }

    /** The column at local coordinates, or null where nothing was set (air). */
    public Column getColumn(int x, int z) {
        return columns[index(x, z)];
    }

    private static int index(int x, int z) {
        // Only local coordinates 0 to 15 are accepted; anything else throws.
        if (x < 0 || x >= SIZE || z < 0 || z >= SIZE) {
            throw new IndexOutOfBoundsException("Chunk column out of range: " + x + "," + z);
        }
        // Row-major by z, so column (3, 2) sits at index 2 * 16 + 3 = 35.
        return z * SIZE + x;
    }
}
