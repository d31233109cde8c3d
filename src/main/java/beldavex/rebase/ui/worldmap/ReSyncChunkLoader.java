/*
 * Fetches map chunk data for one world from a remote server over a binary WebSocket protocol and
 * caches the decoded columns for the world map. Callers ask through getChunk, which answers from
 * the cache or records a PendingRequest. Scheduler threads batch queued requests into frames,
 * re-queue requests that time out and send heartbeats, and they do so only while the socket is
 * open and authenticated. Incoming frames go from the socket callback through header parsing and
 * optional inflation to the handshake, data or error handlers. Decoded chunks reach the cache
 * through acceptChunk, which also clears their pending state and notifies the listener.
 */
package beldavex.rebase.ui.worldmap;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class ReSyncChunkLoader implements IChunkLoader {
    private static final int PROTOCOL_VERSION = 2;
    private static final String CLIENT_VERSION = "2.1.0";
    private static final int MESSAGE_TYPE_HANDSHAKE_REQUEST = 0;
    private static final int MESSAGE_TYPE_HANDSHAKE_RESPONSE = 1;
    private static final int MESSAGE_TYPE_SUBSCRIBE = 2;
    private static final int MESSAGE_TYPE_DATA = 4;
    private static final int MESSAGE_TYPE_HEARTBEAT = 5;
    private static final int MESSAGE_TYPE_ERROR = 7;
    private static final int CHUNK_CHANNEL = 1000;
    /**
     * Written as the first int of every outgoing request batch payload.
     */
    private static final int REQUEST_BATCH_MAGIC = 1380143409;
    /**
     * A data payload whose first int equals this is read as length-prefixed palette chunks. Any
     * other value makes the payload be read as concatenated legacy chunks.
     */
    private static final int RESPONSE_BATCH_MAGIC = 1380143153;
    /**
     * Each request costs 12 bytes in a batch, so a full batch carries 192 * 12 = 2304 bytes of
     * coordinates plus the header.
     */
    private static final int MAX_REQUESTS_PER_BATCH = 192;
    /**
     * Caps pendingRequests; once this many keys are pending, requests for new chunks are dropped
     * until earlier ones finish.
     */
    private static final int MAX_PENDING_REQUESTS = 32768;
    private static final long REQUEST_FLUSH_INTERVAL_MS = 25L;
    /**
     * A request sent this long ago without an answer counts as lost, and the next flush sends it
     * again.
     */
    private static final long REQUEST_TIMEOUT_MS = 2500L;
    private static final long HEARTBEAT_INTERVAL_MS = 30000L;
    private static final long RECONNECT_BASE_DELAY_MS = 1000L;
    private static final long RECONNECT_MAX_DELAY_MS = 15000L;
    /**
     * Palette size arrives as an unsigned short, so this is stricter than the 65535 the field
     * allows.
     */
    private static final int MAX_PALETTE_SIZE = 512;
    private static final int MAX_BLOCK_ID_LENGTH = 512;

    private final String serverUrl;
    private final String apiKey;
    private final String worldName;
    /**
     * Random per instance, so each loader presents a distinct id in every handshake it sends.
     */
    private final String clientId = UUID.randomUUID().toString();
    /**
     * Decoded chunks keyed by getKey; flush and retry also consult it to drop requests that were
     * already answered.
     */
    private final LruExpireCache<Long, ChunkData> chunkCache = new LruExpireCache<>(8192, TimeUnit.MINUTES.toMillis(5));
    /**
     * One entry per chunk still wanted, keyed like the cache; entries leave only through
     * acceptChunk, a cache hit during flush or retry, or shutdown.
     */
    private final ConcurrentHashMap<Long, PendingRequest> pendingRequests = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<Long> requestQueue = new ConcurrentLinkedQueue<>();
    /**
     * Mirrors the keys in requestQueue so a key is queued at most once; flush removes a key here
     * as it polls it, which lets the key be queued again later.
     */
    private final Map<Long, Boolean> queuedKeys = new ConcurrentHashMap<>();
    /**
     * Holds the current client; onClose clears it only if it still holds the closing instance, so
     * a stale socket cannot wipe a newer one.
     */
    private final AtomicReference<WebSocketClient> wsClient = new AtomicReference<>();
    private final AtomicBoolean authenticated = new AtomicBoolean(false);
    private final AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Set while a connection attempt is under way, so concurrent callers of connect start only one
     * socket.
     */
    private final AtomicBoolean connecting = new AtomicBoolean(false);
    /**
     * Ensures at most one delayed reconnect is pending at a time.
     */
    private final AtomicBoolean reconnectScheduled = new AtomicBoolean(false);
    /**
     * Drives the backoff exponent and is reset to zero after a successful handshake.
     */
    private final AtomicInteger reconnectAttempt = new AtomicInteger();
    /**
     * Stamped into every outgoing frame; after Integer.MAX_VALUE it wraps to negative values.
     */
    private final AtomicInteger sequenceCounter = new AtomicInteger();
    private final ScheduledExecutorService scheduler;

    /**
     * Volatile because it is set by the caller but read on the WebSocket thread that decodes
     * chunks.
     */
    private volatile BiConsumer<Integer, Integer> onChunkLoadedListener;
    /**
     * Starts at the default channel and may be replaced by the id the server announces for the
     * chunks channel during the handshake.
     */
    private volatile int chunkChannel = CHUNK_CHANNEL;

    public ReSyncChunkLoader(String serverUrl, String apiKey, String worldName) {
        this.serverUrl = serverUrl.startsWith("ws://") || serverUrl.startsWith("wss://") ? serverUrl : "ws://" + serverUrl;
        this.apiKey = apiKey;
        this.worldName = worldName;
        // Two daemon threads run the periodic tasks and reconnect delays, so they never keep the
        // JVM alive on their own.
        this.scheduler = Executors.newScheduledThreadPool(2, new ThreadFactory() {
            private final AtomicInteger index = new AtomicInteger();

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "ReSync-ChunkLoader-" + index.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });

        // Every task goes through a Safely wrapper because scheduleWithFixedDelay stops repeating
        // a task once it throws. Flushing starts at once, retry checks start after 250 ms, and
        // heartbeats start after the first interval.
        scheduler.scheduleWithFixedDelay(this::flushRequestQueueSafely, 0, REQUEST_FLUSH_INTERVAL_MS, TimeUnit.MILLISECONDS);
        scheduler.scheduleWithFixedDelay(this::retryTimedOutRequestsSafely, 250, 250, TimeUnit.MILLISECONDS);
        scheduler.scheduleWithFixedDelay(this::sendHeartbeatSafely, HEARTBEAT_INTERVAL_MS, HEARTBEAT_INTERVAL_MS, TimeUnit.MILLISECONDS);
        // Started last so the periodic tasks already exist when the socket authenticates.
        connect();
    }

    /**
     * The listener receives chunk x and z on the WebSocket thread right after a chunk is cached.
     */
    public void setOnChunkLoadedListener(BiConsumer<Integer, Integer> listener) {
        this.onChunkLoadedListener = listener;
    }

    /**
     * Clamps to 0..4, so -3 becomes 0 and 9 becomes 4. Lower numbers win in promotePriority.
     */
    private static int normalizePriority(int priority) {
        return Math.max(0, Math.min(4, priority));
    }

    /**
     * Packs x into the high 32 bits and z into the low 32 bits. Masking z stops a negative z from
     * sign-filling the high half, so x=1, z=-1 gives 0x00000001FFFFFFFF.
     */
    private static long getKey(int x, int z) {
        return (((long) x) << 32) | (z & 0xFFFFFFFFL);
    }

    /**
     * Reads an int length and then that many UTF-8 bytes. It returns null on a short buffer or a
     * negative length, and in the latter case the length int has already been consumed.
     */
    private static String readString(ByteBuffer buffer) {
        if (buffer.remaining() < Integer.BYTES) {
            return null;
        }
        int length = buffer.getInt();
        if (length < 0 || buffer.remaining() < length) {
            return null;
        }
        byte[] data = new byte[length];
        buffer.get(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Copies through a slice so the caller's buffer position does not move.
     */
    private static byte[] copyRemaining(ByteBuffer buffer) {
        ByteBuffer slice = buffer.slice();
        byte[] bytes = new byte[slice.remaining()];
        slice.get(bytes);
        return bytes;
    }

    /**
     * Inflates zlib-wrapped deflate data in 8 KB steps. It returns what was produced so far when
     * the inflater stalls for input or a dictionary, and it returns null on malformed data.
     */
    private static byte[] decompress(byte[] compressed) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(compressed);
            // Twice the input size is only an initial capacity; the stream grows as needed.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(compressed.length * 2);
            byte[] buffer = new byte[8192];
            while (!inflater.finished()) {
                int decompressed = inflater.inflate(buffer);
                if (decompressed > 0) {
                    outputStream.write(buffer, 0, decompressed);
                } else if (inflater.needsInput() || inflater.needsDictionary()) {
                    break;
                }
            }
            return outputStream.toByteArray();
        } catch (DataFormatException ignored) {
            return null;
        } finally {
            // Frees the inflater's native memory on every path, including the null return.
            inflater.end();
        }
    }

    @Override
    public ChunkData getChunk(int cx, int cz) {
        // Priority 2 is the middle of the 0..4 range.
        return getChunk(cx, cz, 2);
    }

    @Override
    public ChunkData getChunk(int cx, int cz, int priority) {
        // A miss returns null at once and queues a fetch; the caller learns of the arrival through
        // the listener and asks again.
        long key = getKey(cx, cz);
        ChunkData cached = chunkCache.get(key);
        if (cached != null) {
            return cached;
        }

        queueChunkRequest(cx, cz, priority);
        return null;
    }

    /**
     * Re-queues unsent or timed-out requests now instead of waiting for the 250 ms task, and opens
     * a socket if none is ready.
     */
    public void retryPendingRequests() {
        retryTimedOutRequests();
        if (!isConnectionReady()) {
            connect();
        }
    }

    private void queueChunkRequest(int cx, int cz, int priority) {
        // After shutdown no request is recorded.
        if (!running.get()) {
            return;
        }

        long key = getKey(cx, cz);
        // compute runs atomically per key, so a new request and a priority promotion for the same
        // chunk cannot race. Returning null when the map is full leaves no entry at all.
        PendingRequest request = pendingRequests.compute(key, (ignored, existing) -> {
            if (existing == null) {
                if (pendingRequests.size() >= MAX_PENDING_REQUESTS) {
                    return null;
                }
                return new PendingRequest(cx, cz, normalizePriority(priority));
            }
            existing.promotePriority(priority);
            return existing;
        });

        if (request == null) {
            return;
        }

        long now = System.currentTimeMillis();
        // A request already sent and not yet timed out is not queued again, so a second getChunk
        // for a loading chunk adds no traffic.
        if (!request.inFlight || request.isTimedOut(now)) {
            enqueueRequest(key);
        }

        if (!isConnectionReady()) {
            connect();
        }
    }

    private void enqueueRequest(long key) {
        if (queuedKeys.putIfAbsent(key, Boolean.TRUE) == null) {
            requestQueue.offer(key);
        }
    }

    private void connect() {
        // The compareAndSet lets only one caller through; every early exit below must reset
        // connecting, or later connects would be blocked.
        if (!running.get() || !connecting.compareAndSet(false, true)) {
            return;
        }

        WebSocketClient existing = wsClient.get();
        // A client that is open, or not yet closed and so still handshaking, is kept rather than
        // replaced.
        if (existing != null && (existing.isOpen() || !existing.isClosed())) {
            connecting.set(false);
            return;
        }

        try {
            WebSocketClient client = new WebSocketClient(URI.create(serverUrl)) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    connecting.set(false);
                    // The server must answer the handshake before any request or heartbeat is
                    // sent, because isConnectionReady needs authenticated.
                    sendHandshake();
                }

                @Override
                public void onMessage(String message) {
                }

                @Override
                public void onMessage(ByteBuffer bytes) {
                    // Incoming bytes are copied and handled on this callback thread.
                    handleBinaryMessage(copyRemaining(bytes));
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    connecting.set(false);
                    authenticated.set(false);
                    // Only the client still held in wsClient can trigger a reconnect, and close
                    // codes that shouldReconnect rejects end the retries.
                    if (wsClient.compareAndSet(this, null) && shouldReconnect(code)) {
                        scheduleReconnect();
                    }
                }

                @Override
                public void onError(Exception ex) {
                    connecting.set(false);
                    // A socket that fails after authenticating is left to onClose to reconnect;
                    // errors before that point schedule the retry here.
                    if (running.get() && !authenticated.get()) {
                        scheduleReconnect();
                    }
                }
            };

            // Published before connect() so that callbacks fired during connecting see this client
            // as current.
            wsClient.set(client);
            client.connect();
        } catch (Exception ignored) {
            connecting.set(false);
            scheduleReconnect();
        }
    }

    private boolean shouldReconnect(int code) {
        // 1003 and 1008 are the WebSocket close codes for unsupported data and policy violation,
        // so the server refusing the client stops reconnection.
        return running.get() && code != 1003 && code != 1008;
    }

    private void scheduleReconnect() {
        if (!running.get() || !reconnectScheduled.compareAndSet(false, true)) {
            return;
        }

        // Backoff doubles per attempt from 1 s and the exponent stops at 4. Attempts 0 to 3 wait
        // 1, 2, 4 and 8 s, and attempt 4 or later gives 16 s, which the cap cuts to 15 s.
        long delay = Math.min(RECONNECT_MAX_DELAY_MS, RECONNECT_BASE_DELAY_MS * (1L << Math.min(4, reconnectAttempt.getAndIncrement())));
        scheduler.schedule(() -> {
            reconnectScheduled.set(false);
            // Skips reconnecting if shutdown happened or a connection became ready while the delay
            // was running.
            if (running.get() && !isConnectionReady()) {
                connect();
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * The payload is the length-prefixed API key, the length-prefixed client id, the protocol
     * version int and the length-prefixed client version. The buffer is sized exactly to those
     * fields, so array() is the whole payload.
     */
    private void sendHandshake() {
        byte[] apiKeyBytes = apiKey.getBytes(StandardCharsets.UTF_8);
        byte[] clientIdBytes = clientId.getBytes(StandardCharsets.UTF_8);
        byte[] clientVersionBytes = CLIENT_VERSION.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(4 + apiKeyBytes.length + 4 + clientIdBytes.length + 4 + 4 + clientVersionBytes.length);
        buffer.putInt(apiKeyBytes.length);
        buffer.put(apiKeyBytes);
        buffer.putInt(clientIdBytes.length);
        buffer.put(clientIdBytes);
        buffer.putInt(PROTOCOL_VERSION);
        buffer.putInt(clientVersionBytes.length);
        buffer.put(clientVersionBytes);
        sendFrame(MESSAGE_TYPE_HANDSHAKE_REQUEST, buffer.array(), 0);
    }

    /**
     * Subscribes to the channel named "chunks" with a trailing int of 0. This is sent only after a
     * successful handshake response.
     */
    private void sendSubscribe() {
        byte[] channelBytes = "chunks".getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(4 + channelBytes.length + 4);
        buffer.putInt(channelBytes.length);
        buffer.put(channelBytes);
        buffer.putInt(0);
        sendFrame(MESSAGE_TYPE_SUBSCRIBE, buffer.array(), 0);
    }

    private void flushRequestQueueSafely() {
        try {
            flushRequestQueue();
        } catch (Exception ignored) {
        }
    }

    private void flushRequestQueue() {
        // Queued keys stay in the queue until a ready connection exists, so nothing is lost while
        // disconnected.
        if (!isConnectionReady()) {
            return;
        }

        long now = System.currentTimeMillis();
        PendingRequest[] batch = new PendingRequest[MAX_REQUESTS_PER_BATCH];
        int count = 0;

        // Drains at most one batch per run; any remainder waits the 25 ms for the next run.
        while (count < MAX_REQUESTS_PER_BATCH) {
            Long key = requestQueue.poll();
            if (key == null) {
                break;
            }

            queuedKeys.remove(key);
            PendingRequest request = pendingRequests.get(key);
            // A key already in the cache was answered, so its pending entry is dropped rather than
            // sent.
            if (request == null || chunkCache.getIfPresent(key) != null) {
                pendingRequests.remove(key);
                continue;
            }

            // Re-checks timing because a key may have been queued while its earlier send was still
            // within the timeout.
            if (request.shouldSend(now)) {
                request.markSent(now);
                batch[count++] = request;
            }
        }

        if (count == 0) {
            return;
        }

        byte[] worldBytes = worldName.getBytes(StandardCharsets.UTF_8);
        // The 8 bytes hold the magic and the world-name length, 4 more hold the count, and each
        // request takes three ints. A 1-byte world name with 3 requests gives 8 + 1 + 4 + 36 = 49
        // bytes.
        ByteBuffer buffer = ByteBuffer.allocate(8 + worldBytes.length + 4 + count * 12);
        buffer.putInt(REQUEST_BATCH_MAGIC);
        buffer.putInt(worldBytes.length);
        buffer.put(worldBytes);
        buffer.putInt(count);
        for (int i = 0; i < count; i++) {
            PendingRequest request = batch[i];
            buffer.putInt(request.chunkX);
            buffer.putInt(request.chunkZ);
            buffer.putInt(request.priority);
        }

        // Uses the channel the handshake announced, not necessarily the default.
        sendFrame(MESSAGE_TYPE_DATA, buffer.array(), chunkChannel);
    }

    private void retryTimedOutRequestsSafely() {
        try {
            retryTimedOutRequests();
        } catch (Exception ignored) {
        }
    }

    private void retryTimedOutRequests() {
        long now = System.currentTimeMillis();
        // The map's weakly consistent iterator allows removal during the loop and tolerates
        // entries added by other threads.
        for (Map.Entry<Long, PendingRequest> entry : pendingRequests.entrySet()) {
            if (chunkCache.getIfPresent(entry.getKey()) != null) {
                pendingRequests.remove(entry.getKey());
                queuedKeys.remove(entry.getKey());
                continue;
            }

            PendingRequest request = entry.getValue();
            // Clearing inFlight ensures shouldSend accepts the request when flush reaches it, even
            // if its clock check would fall just short.
            if (!request.inFlight || now - request.lastSentAt >= REQUEST_TIMEOUT_MS) {
                request.inFlight = false;
                enqueueRequest(entry.getKey());
            }
        }
    }

    private void sendHeartbeatSafely() {
        try {
            if (!isConnectionReady()) {
                return;
            }
            ByteBuffer buffer = ByteBuffer.allocate(8);
            // The payload is only the sender's current time in milliseconds, sent on channel 0.
            buffer.putLong(System.currentTimeMillis());
            sendFrame(MESSAGE_TYPE_HEARTBEAT, buffer.array(), 0);
        } catch (Exception ignored) {
        }
    }

    private void sendFrame(int messageType, byte[] payload, int channel) {
        WebSocketClient client = wsClient.get();
        // A frame requested while the socket is closed is silently dropped; pending requests
        // recover through the retry task.
        if (client == null || !client.isOpen()) {
            return;
        }

        // Header: flags, type, channel, sequence number, payload length
        ByteBuffer frame = ByteBuffer.allocate(12 + payload.length);
        frame.put((byte) 0);
        frame.put((byte) messageType);
        // The channel is written as a short, so only 0..65535 fits, which is the range the
        // handshake accepts for chunkChannel.
        frame.putShort((short) channel);
        // Big-endian ByteBuffer defaults give the whole header network byte order.
        frame.putInt(sequenceCounter.getAndIncrement());
        frame.putInt(payload.length);
        frame.put(payload);
        client.send(frame.array());
    }

    private void handleBinaryMessage(byte[] data) {
        // Anything shorter than the 12-byte header is ignored.
        if (data.length < 12) {
            return;
        }

        ByteBuffer buffer = ByteBuffer.wrap(data);
        byte flags = buffer.get();
        int messageType = buffer.get() & 0xFF;
        int channel = Short.toUnsignedInt(buffer.getShort());
        // The server's sequence number is read past and not used.
        buffer.getInt();
        int payloadLength = buffer.getInt();
        // A negative or overlong length means a truncated or corrupt frame, which is dropped.
        if (payloadLength < 0 || buffer.remaining() < payloadLength) {
            return;
        }

        byte[] payload = new byte[payloadLength];
        buffer.get(payload);
        // The high bit of the flags byte marks a deflate-compressed payload
        boolean compressed = (flags & 0x80) != 0;
        if (compressed) {
            payload = decompress(payload);
            if (payload == null) {
                return;
            }
        }

        // Heartbeats and any other types are ignored.
        switch (messageType) {
            case MESSAGE_TYPE_HANDSHAKE_RESPONSE -> handleHandshakeResponse(payload);
            case MESSAGE_TYPE_DATA -> handleDataMessage(channel, payload);
            case MESSAGE_TYPE_ERROR -> handleError(payload);
            default -> {
            }
        }
    }

    private void handleHandshakeResponse(byte[] payload) {
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        // 17 bytes is the minimum this reader requires before parsing starts; each later field is
        // still checked on its own.
        if (buffer.remaining() < 17) {
            return;
        }
        // The layout is a success byte, a message string, the protocol int, a string that is
        // skipped, and then optional lists of worlds, tile sizes and channels.
        boolean success = buffer.get() == 1;
        String message = readString(buffer);
        if (!success) {
            authenticated.set(false);
            return;
        }
        int protocolVersion = buffer.getInt();
        if (protocolVersion != PROTOCOL_VERSION) {
            authenticated.set(false);
            return;
        }
        readString(buffer);
        if (buffer.remaining() >= Integer.BYTES) {
            int worlds = buffer.getInt();
            // World names are read only to move past them; the loop also stops when fewer than 4
            // bytes remain.
            for (int i = 0; i < worlds && buffer.remaining() >= Integer.BYTES; i++) {
                readString(buffer);
            }
        }

        if (buffer.remaining() >= Integer.BYTES) {
            int tileSizes = buffer.getInt();
            // Reads no more ints than the buffer holds, so a count of 1000 with 12 bytes left
            // skips just 3.
            int readableTileSizes = Math.min(tileSizes, buffer.remaining() / Integer.BYTES);
            for (int i = 0; i < readableTileSizes; i++) {
                buffer.getInt();
            }
        }

        if (buffer.remaining() >= Integer.BYTES) {
            int channels = buffer.getInt();
            // Each entry is a name and a numeric id. A malformed entry ends parsing and returns
            // before authentication is set.
            for (int i = 0; i < channels; i++) {
                String channelName = readString(buffer);
                if (channelName == null || buffer.remaining() < Integer.BYTES) {
                    return;
                }
                int numericId = buffer.getInt();
                if ("chunks".equals(channelName) && numericId >= 0 && numericId <= 65535) {
                    chunkChannel = numericId;
                }
            }
        }

        // Authentication depends on the message string having been readable; a null message leaves
        // the connection unauthenticated.
        if (message != null) {
            authenticated.set(true);
            reconnectAttempt.set(0);
            reconnectScheduled.set(false);
            sendSubscribe();
            // Sends made on an earlier connection may never be answered, so every pending request
            // is marked unsent and queued again.
            for (Map.Entry<Long, PendingRequest> entry : pendingRequests.entrySet()) {
                entry.getValue().inFlight = false;
                enqueueRequest(entry.getKey());
            }
        }
    }

    private void handleDataMessage(int channel, byte[] payload) {
        // Data on other channels is ignored, and so is anything shorter than the 4-byte marker.
        if (channel != chunkChannel || payload.length < Integer.BYTES) {
            return;
        }

        ByteBuffer buffer = ByteBuffer.wrap(payload);
        int marker = buffer.getInt();
        if (marker == RESPONSE_BATCH_MAGIC && buffer.remaining() >= Integer.BYTES) {
            int chunkCount = buffer.getInt();
            for (int i = 0; i < chunkCount; i++) {
                if (buffer.remaining() < Integer.BYTES) {
                    return;
                }
                int chunkLength = buffer.getInt();
                if (chunkLength <= 0 || buffer.remaining() < chunkLength) {
                    return;
                }

                // The slice caps the decoder at this chunk's bytes, and the outer position moves
                // by chunkLength whatever the decoder read.
                ByteBuffer chunkBuffer = buffer.slice();
                chunkBuffer.limit(chunkLength);
                buffer.position(buffer.position() + chunkLength);
                // One bad chunk stops the rest of the batch; chunks decoded before it stay cached.
                if (!decodePaletteChunk(chunkBuffer)) {
                    return;
                }
            }
            return;
        }

        // Rewinds so the first int is read again as the legacy chunk x.
        buffer.position(0);
        while (buffer.remaining() >= Integer.BYTES * 2) {
            if (!decodeLegacyChunk(buffer)) {
                return;
            }
        }
    }

    /**
     * The layout is x, z, an unsigned short palette size and length-prefixed palette ids, then 256
     * cells of a signed short height and an unsigned short palette index. Rows run with z outer
     * and x inner.
     */
    private boolean decodePaletteChunk(ByteBuffer buffer) {
        if (buffer.remaining() < Integer.BYTES * 2 + Short.BYTES) {
            return false;
        }

        int chunkX = buffer.getInt();
        int chunkZ = buffer.getInt();
        int paletteSize = Short.toUnsignedInt(buffer.getShort());
        if (paletteSize <= 0 || paletteSize > MAX_PALETTE_SIZE) {
            return false;
        }

        String[] palette = new String[paletteSize];
        for (int i = 0; i < paletteSize; i++) {
            if (buffer.remaining() < Short.BYTES) {
                return false;
            }
            int blockIdLength = Short.toUnsignedInt(buffer.getShort());
            if (blockIdLength <= 0 || blockIdLength > MAX_BLOCK_ID_LENGTH || buffer.remaining() < blockIdLength) {
                return false;
            }
            byte[] blockIdBytes = new byte[blockIdLength];
            buffer.get(blockIdBytes);
            palette[i] = new String(blockIdBytes, StandardCharsets.UTF_8);
        }

        // 16 * 16 cells at 4 bytes each means 1024 bytes must remain before the cells are read.
        if (buffer.remaining() < 16 * 16 * 4) {
            return false;
        }

        ChunkData chunk = new ChunkData();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int height = buffer.getShort();
                int paletteIndex = Short.toUnsignedInt(buffer.getShort());
                // An index past the palette rejects the whole chunk, so nothing partial is cached.
                if (paletteIndex >= palette.length) {
                    return false;
                }
                String blockId = palette[paletteIndex];
                // Air cells are left unset; every other cell gets the fixed biome string.
                if (!"minecraft:air".equals(blockId)) {
                    chunk.setBlock(x, z, blockId, height, "minecraft:plains", null, 0);
                }
            }
        }

        acceptChunk(chunkX, chunkZ, chunk);
        return true;
    }

    /**
     * The layout is x and z, then 256 columns each holding an int y and a length-prefixed id, with
     * x outer and z inner. On failure the position goes back to the chunk start so the caller sees
     * no half-read chunk.
     */
    private boolean decodeLegacyChunk(ByteBuffer buffer) {
        int start = buffer.position();
        if (buffer.remaining() < Integer.BYTES * 2) {
            return false;
        }

        int chunkX = buffer.getInt();
        int chunkZ = buffer.getInt();
        ChunkData chunk = new ChunkData();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                if (buffer.remaining() < Integer.BYTES * 2) {
                    buffer.position(start);
                    return false;
                }
                int blockY = buffer.getInt();
                int blockIdLength = buffer.getInt();
                // A length of zero is allowed here, unlike the palette form, and it decodes to an
                // empty id.
                if (blockIdLength < 0 || blockIdLength > MAX_BLOCK_ID_LENGTH || buffer.remaining() < blockIdLength) {
                    buffer.position(start);
                    return false;
                }
                byte[] blockIdBytes = new byte[blockIdLength];
                buffer.get(blockIdBytes);
                String blockId = new String(blockIdBytes, StandardCharsets.UTF_8);
                if (!"minecraft:air".equals(blockId)) {
                    chunk.setBlock(x, z, blockId, blockY, "minecraft:plains", null, 0);
                }
            }
        }

        acceptChunk(chunkX, chunkZ, chunk);
        return true;
    }

    private void acceptChunk(int chunkX, int chunkZ, ChunkData chunk) {
        long key = getKey(chunkX, chunkZ);
        // Caching happens before the pending state is cleared, so a concurrent flush sees the
        // cache hit and drops any re-queued key.
        chunkCache.put(key, chunk);
        pendingRequests.remove(key);
        queuedKeys.remove(key);
        BiConsumer<Integer, Integer> listener = onChunkLoadedListener;
        if (listener != null) {
            listener.accept(chunkX, chunkZ);
        }
    }

    /**
     * The payload is an int, which is skipped, followed by a message string.
     */
    private void handleError(byte[] payload) {
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        if (buffer.remaining() < Integer.BYTES * 2) {
            return;
        }
        buffer.getInt();
        String message = readString(buffer);
        // These two messages clear authentication, which halts flushing and heartbeats until
        // another handshake succeeds; other errors are ignored.
        if (message != null && (message.contains("Invalid API key") || message.contains("Unsupported protocol version"))) {
            authenticated.set(false);
        }
    }

    private boolean isConnectionReady() {
        WebSocketClient client = wsClient.get();
        // All three conditions are required. An open but unauthenticated socket only carries the
        // handshake.
        return authenticated.get() && client != null && client.isOpen();
    }

    @Override
    public void shutdown() {
        // Only the first call proceeds; running=false also stops queueChunkRequest, connect and
        // scheduleReconnect.
        if (!running.compareAndSet(true, false)) {
            return;
        }
        authenticated.set(false);
        connecting.set(false);
        reconnectScheduled.set(false);
        // Clearing wsClient first makes onClose's compareAndSet fail, so closing this socket
        // schedules no reconnect.
        WebSocketClient client = wsClient.getAndSet(null);
        if (client != null) {
            client.close();
        }
        // Interrupts running tasks and drops pending reconnect delays before the maps are cleared.
        scheduler.shutdownNow();
        pendingRequests.clear();
        requestQueue.clear();
        queuedKeys.clear();
        chunkCache.invalidateAll();
        chunkCache.shutdown();
    }

    /**
     * Tracks one wanted chunk. Its fields are volatile because callers, the scheduler threads and
     * the WebSocket thread all read and write them.
     */
    private static final class PendingRequest {
        private final int chunkX;
        private final int chunkZ;
        private volatile int priority;
        private volatile boolean inFlight;
        private volatile long lastSentAt;

        private PendingRequest(int chunkX, int chunkZ, int priority) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.priority = priority;
        }

        /**
         * Keeps the smaller, more urgent value; a request at 3 asked again at 1 becomes 1, and
         * asked again at 4 it stays 1.
         */
        private void promotePriority(int updatedPriority) {
            priority = Math.min(priority, normalizePriority(updatedPriority));
        }

        /**
         * True for a request never sent, reset by retry, or sent at least 2500 ms ago.
         */
        private boolean shouldSend(long now) {
            return !inFlight || now - lastSentAt >= REQUEST_TIMEOUT_MS;
        }

        /**
         * A request never sent has lastSentAt 0, so this is true for it at any realistic current
         * time.
         */
        private boolean isTimedOut(long now) {
            return now - lastSentAt >= REQUEST_TIMEOUT_MS;
        }

        private void markSent(long now) {
            inFlight = true;
            lastSentAt = now;
        }
    }
}
