package beldavex.rebase.ui.worldmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import org.slf4j.LoggerFactory;

import beldavex.rebase.StubProcess;

/**
 * Map chunks from a ReSync server (the stand-in's generated superflat world) over its binary WebSocket protocol: the
 * handshake with the key, the subscription, RCQ1 chunk requests and deflated RCP1 answers with a block palette.
 */
class ReSyncChunkLoaderTest {
    private static StubProcess server;
    private static String address;

    @BeforeAll
    static void startServer() throws Exception {
        server = new StubProcess("resync/ReSyncStub.java", List.of(WebSocketServer.class, LoggerFactory.class), "test-key");
        address = server.url.substring("ws://".length());
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    /** Asks until the chunk is there (the loader answers null while it is on its way). */
    private static ChunkData await(ReSyncChunkLoader loader, int cx, int cz, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        ChunkData chunk;
        while ((chunk = loader.getChunk(cx, cz)) == null && System.currentTimeMillis() < end) TimeUnit.MILLISECONDS.sleep(20);
        return chunk;
    }

    @Test
    void chunksOfTheFlatWorldArrive() throws Exception {
        ReSyncChunkLoader loader = new ReSyncChunkLoader(address, "test-key", "world");
        Set<Long> loaded = ConcurrentHashMap.newKeySet();
        // Packs cx into the high 32 bits and cz into the low 32. The mask stops a negative cz from
        // filling the high bits, so (0, -1) becomes 0x00000000FFFFFFFF.
        loader.setOnChunkLoadedListener((cx, cz) -> loaded.add(((long) cx << 32) | (cz & 0xFFFFFFFFL)));
        try {
            // The first ask only starts the request, so nothing is there yet.
            assertNull(loader.getChunk(0, -1, 0));
            ChunkData origin = await(loader, 0, -1, 10_000);
            assertNotNull(origin);
            assertTrue(loaded.contains(-1L & 0xFFFFFFFFL));
            // x = 0 is the dirt path, one block lower than the grass around it
            assertEquals(new ChunkData.Column("minecraft:dirt_path", -62, "minecraft:plains", null, 0), origin.getColumn(0, 7));
            // The grass beside the path stands at -61, one above the path's -62.
            assertEquals(new ChunkData.Column("minecraft:grass_block", -61, "minecraft:plains", null, 0), origin.getColumn(5, 7));

            ChunkData field = await(loader, 3, 2, 10_000);
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) assertEquals("minecraft:grass_block", field.getColumn(x, z).blockId());
            }
            // Beyond the border the world is void: the chunk arrives, its air is left out
            ChunkData beyond = await(loader, 64, 0, 10_000);
            assertNotNull(beyond);
            // A void column has no block, so it comes back as null.
            assertNull(beyond.getColumn(8, 8));
        } finally {
            loader.shutdown();
        }
    }

    @Test
    void aWrongKeyGetsNoChunks() throws Exception {
        ReSyncChunkLoader loader = new ReSyncChunkLoader("ws://" + address, "wrong-key", "world");
        try {
            // Two seconds without a chunk is taken as none coming.
            assertNull(await(loader, 0, 0, 2_000));
        } finally {
            loader.shutdown();
        }
    }

    @Test
    void anUnknownWorldGetsNoChunks() throws Exception {
        ReSyncChunkLoader loader = new ReSyncChunkLoader(address, "test-key", "world_aether");
        try {
            assertNull(await(loader, 0, 0, 2_000));
        } finally {
            loader.shutdown();
        }
    }
}
