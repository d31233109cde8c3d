/*
 * Wraps one lazily opened SSH connection and its SFTP channel for a remote host, and serves
 * directory listings, file transfers, remote commands and local port forwards over it. Most remote
 * operations first check the connection and call connect(), which builds the client outside
 * clientLock while the isConnecting flag makes concurrent callers wait on that lock for up to two
 * seconds. SFTP listings are memoized per normalized directory for 60 seconds, and renames,
 * uploads, writes and directory preparation drop the affected keys through invalidateCacheFor.
 * Listings, reads, writes and commands run on two daemon thread pools, and callers wait on the
 * returned futures under fixed timeouts. The detected home directory is kept in
 * cachedHomeDirectory so that it survives replacement of the RemoteHost object.
 */
package beldavex.rebase.util.ssh;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.IOUtils;
import net.schmizz.sshj.connection.channel.direct.LocalPortForwarder;
import net.schmizz.sshj.connection.channel.direct.Parameters;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.sftp.FileMode;
import net.schmizz.sshj.sftp.RemoteResourceInfo;
import net.schmizz.sshj.sftp.SFTPClient;

import net.schmizz.sshj.userauth.keyprovider.KeyProvider;
import net.schmizz.sshj.userauth.method.AuthNone;
import net.schmizz.sshj.xfer.FileSystemFile;
import net.schmizz.sshj.xfer.InMemoryDestFile;
import net.schmizz.sshj.xfer.InMemorySourceFile;

import beldavex.rebase.hosting.RemoteHost;
import beldavex.rebase.util.RebaseLogger;

/**
 * SSH/SFTP manager with a shared connection and directory listing caching.
 *
 * <p><b>Reconnect Strategy:</b></p>
 * <ul>
 *   <li>Lazy connection: Connects only when first needed, not proactively</li>
 *   <li>Connection reuse: Maintains single SSH connection for all remote operations</li>
 *   <li>Directory caching: Caches SFTP directory listings for 60 seconds to reduce queries</li>
 * </ul>
 */
public class SSHManager {

    // ==================== SSH CONNECTION ====================
    // Uses an external remoteHost object for dynamic credentials
    private RemoteHost remoteHost;

    /**
     * Replaced as a whole by connect() and nulled by disconnect(), both under clientLock; the
     * status checks read it under the same lock.
     */
    private SSHClient sshClient;
    /**
     * Created right after sshClient in connect(); isSFTPConnected treats the channel as usable
     * only while sshClient is still connected.
     */
    private SFTPClient sftpClient;

    /**
     * Serves both as the mutex for the client fields and as the monitor that connect() waits on
     * and notifies while a connection attempt is in progress.
     */
    private final Object clientLock = new Object();

    /**
     * Socket connect timeout in milliseconds; isRemoteDirectory also uses it as its wait limit.
     */
    private static final int CONNECTION_TIMEOUT = 10000;

    /**
     * Each thread is named with this manager's hash code (the lambda has no hashCode of its own)
     * and is a daemon, so pending commands never keep the JVM alive.
     */
    private final ExecutorService execExecutor =
            Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "Rebase-Exec-" + hashCode());
                t.setDaemon(true);
                return t;
            });

    /**
     * Milliseconds; used as the SSH socket read timeout and as the default wait on futures for
     * listings, reads and commands.
     */
    private static final int OPERATION_TIMEOUT = 30000;

    private final ExecutorService sftpExecutor =
            Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "Rebase-SFTP-" + hashCode());
                t.setDaemon(true);
                return t;
            });

    // ==================== DIRECTORY CACHE ====================
    private final Map<String, CachedDirectoryListing> directoryCache = new ConcurrentHashMap<>();
    /**
     * A listing older than this many milliseconds is refetched; isExpired uses a strict
     * comparison, so an entry exactly 60000 ms old still counts as fresh.
     */
    private static final long DIRECTORY_CACHE_DURATION = 60000;
    /**
     * True only between the first synchronized block and the finally of connect(), so a second
     * caller can tell that a handshake is already under way.
     */
    private final AtomicBoolean isConnecting = new AtomicBoolean(false);
    /**
     * Holds the home directory found on connect or given by the first host, so it can be copied
     * onto a replacement host object.
     */
    private String cachedHomeDirectory;

    // ==================== GETTERS/SETTERS ====================

    public RemoteHost getRemoteHost() {
        return remoteHost;
    }

    /**
     * Swaps in a host with new credentials without reconnecting; a known home directory is copied
     * onto the new object so getHome keeps answering.
     */
    public void updateHostReference(RemoteHost newHost) {
        this.remoteHost = newHost;
        if (this.cachedHomeDirectory != null) {
            this.remoteHost.setHomeDirectory(this.cachedHomeDirectory);
        }
    }

    /**
     * Returns the home directory of the remote host.
     */
    public String getHome() {
        // Null until a home is set on the host or detected by connect().
        return remoteHost.getHomeDirectory();
    }

    // ==================== CACHE CLASS ====================
    private static class CachedDirectoryListing {
        /**
         * Raw SFTP entries, "." and ".." included; callers filter them on every read.
         */
        final List<RemoteResourceInfo> entries;
        final long timestamp;

        CachedDirectoryListing(List<RemoteResourceInfo> entries) {
            this.entries = entries;
            this.timestamp = System.currentTimeMillis();
        }

        boolean isExpired() {
            return System.currentTimeMillis() - timestamp > DIRECTORY_CACHE_DURATION;
        }
    }

    /**
     * Immutable metadata for one listing entry; size is forced to 0 for directories, and mtime is
     * taken from the SFTP attributes as reported.
     */
    public record RemoteFileMeta(boolean isDir, long size, long mtime) {}

    // ==================== CONSTRUCTOR ====================
    public SSHManager(RemoteHost remoteHost) {
        // The host must be non-null, since its home directory is read here.
        this.remoteHost = remoteHost;
        // Initialize cache from initial object if available
        if (remoteHost.getHomeDirectory() != null) {
            this.cachedHomeDirectory = remoteHost.getHomeDirectory();
        }
    }

    // ==================== CONNECTION ====================

    public boolean connect() throws IOException {
        // The first synchronized block only decides what to do: return on a live session, wait for
        // another caller's attempt, or claim the attempt.
        synchronized (clientLock) {
            if (sshClient != null && sshClient.isConnected() && sshClient.isAuthenticated()) {
                // Restores the home directory on a host object that was swapped in before the
                // detection ran.
                if (remoteHost.getHomeDirectory() == null && cachedHomeDirectory != null) {
                    remoteHost.setHomeDirectory(cachedHomeDirectory);
                }
                return true;
            }

            if (isConnecting.get()) {
                try {
                    // Releases clientLock while waiting, so the connecting thread can publish
                    // sshClient and notify; after two seconds without a notify the check below
                    // decides the result.
                    clientLock.wait(2000);
                } catch (InterruptedException ignored) {}
                if (sshClient != null && sshClient.isConnected()) {
                    return true;
                }
                throw new IOException("SSH connection not established");
            }

            // Claimed under the lock so that only one thread runs the network handshake; the lock
            // itself is released before the slow work starts.
            isConnecting.set(true);
        }

        try {
            // Any stale client is torn down first, since the fast path above already returned for
            // a live, authenticated one.
            if (sshClient != null) {
                try {
                    sshClient.disconnect();
                } catch (Exception ignored) {}
            }

            SSHClient client = new SSHClient();
            client.setConnectTimeout(CONNECTION_TIMEOUT);
            client.setTimeout(OPERATION_TIMEOUT);
            try {
                // Compression is optional; failing to enable it is ignored so that the connection
                // still proceeds.
                client.useCompression();
            } catch (Exception ignored) {}
            // Sends keep-alives every 5 seconds so that idle connections are less likely to be
            // dropped between operations.
            client.getConnection().getKeepAlive().setKeepAliveInterval(5);

            try {
                // Host keys are checked against ~/.ssh/known_hosts, or the file the setting remotely.ssh.knownHosts names
                String knownHosts = System.getProperty("remotely.ssh.knownHosts");
                if (knownHosts != null && !knownHosts.isBlank()) client.loadKnownHosts(new java.io.File(knownHosts));
                else client.loadKnownHosts();
                client.connect(remoteHost.getIp(), remoteHost.getPort());
                authenticate(client);
            } catch (Exception e) {
                // The half-open client is closed before rethrowing, so a failed attempt leaves
                // sshClient pointing at the previous value instead of at this client.
                try {
                    client.disconnect();
                } catch (Exception ignored) {}
                throw new IOException("SSH Connection failed: " + e.getMessage(), e);
            }

            // Published under the lock because isConnected and the other status checks read
            // sshClient under clientLock.
            synchronized (clientLock) {
                this.sshClient = client;
            }

            try {
                this.sftpClient = client.newSFTPClient();
            } catch (Exception e) {
                throw new IOException("SFTP Init failed: " + e.getMessage(), e);
            }

            // Home detection tries "/home/container" first, then the server's canonical form of
            // ".", and falls back to "/" when canonicalize fails.
            if (remoteHost.getHomeDirectory() == null) {
                String detectedHome = null;
                try {
                    if (sftpClient.stat("/home/container") != null) {
                        detectedHome = "/home/container";
                    }
                } catch (Exception ignored) {}

                if (detectedHome == null) {
                    try {
                        detectedHome = sftpClient.canonicalize(".");
                    } catch (IOException e) {
                        detectedHome = "/";
                    }
                }

                this.cachedHomeDirectory = detectedHome;
                remoteHost.setHomeDirectory(detectedHome);
            } else {
                this.cachedHomeDirectory = remoteHost.getHomeDirectory();
            }

            return true;

        } finally {
            // Runs on success and on failure, so threads parked in clientLock.wait wake up and see
            // either a live client or an error.
            synchronized (clientLock) {
                isConnecting.set(false);
                clientLock.notifyAll();
            }
        }
    }


    private void authenticate(SSHClient client) throws IOException {
        authenticate(client, this.remoteHost);
    }

    /**
     * Chooses the method from getAuthMode, compared without regard to case: "KEY" loads a key
     * file, "NONE" or "PASSWORDLESS" uses the none method, and anything else uses a password. A
     * null host yields a null user, so it fails at the user check before any host field is read.
     */
    public static void authenticate(SSHClient client, RemoteHost remoteHost) throws IOException {
        String authMode = remoteHost != null ? remoteHost.getAuthMode() : "PASSWORD";
        String user = remoteHost != null ? remoteHost.getUser() : null;

        // Ensure user is not null/empty before trying to authenticate
        if (user == null || user.isBlank()) {
            throw new IOException("SSH user not set");
        }

        if ("KEY".equalsIgnoreCase(authMode)) {
            // Ensure keyPath is valid before loading keys
            String keyPath = remoteHost.getEffectiveKeyPath();
            // The key path is checked before loading so that a missing file gives a clear message
            // instead of a parser error.
            if (keyPath == null || keyPath.isBlank()) {
                throw new IOException("SSH key path not set");
            }
            if (!Files.exists(Path.of(keyPath))) {
                throw new IOException("SSH key path not found");
            }
            String passphrase = remoteHost.getKeyPassphrase();
            try {
                KeyProvider provider;
                // A blank passphrase is treated as none, so unencrypted keys load without a
                // password finder.
                if (passphrase != null && !passphrase.isBlank()) {
                    provider = client.loadKeys(keyPath, passphrase);
                } else {
                    provider = client.loadKeys(keyPath);
                }
                client.authPublickey(user, provider);
            } catch (Exception e) {
                throw new IOException("SSH key auth failed: " + e.getMessage(), e);
            }
        } else if ("NONE".equalsIgnoreCase(authMode) || "PASSWORDLESS".equalsIgnoreCase(authMode)) {
            authenticatePasswordless(client, user);
        } else {
            String password = remoteHost.getPassword();
            // Handle case where password is missing
            if (password == null || password.isBlank()) {
                authenticatePasswordless(client, user); // Fall back to passwordless if no password
                return;
            }
            try {
                client.authPassword(user, password);
            } catch (Exception e) {
                throw new IOException("SSH password auth failed: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Sends the SSH "none" method; it only succeeds if the server accepts the user without
     * credentials.
     */
    private static void authenticatePasswordless(SSHClient client, String user) throws IOException {
        try {
            AuthNone authNone = new AuthNone();
            client.auth(user, authNone);
        } catch (Exception e) {
            throw new IOException("SSH passwordless auth failed: " + e.getMessage(), e);
        }
    }

    /**
     * Connects on demand, so a connection failure surfaces here as an UncheckedIOException from
     * connectSFTPSync.
     */
    public SFTPClient getSftpClient() {
        if (!isSFTPConnected()) {
            connectSFTPSync();
        }
        return sftpClient;
    }

    public Session startSession() throws IOException {
        // The session is opened while clientLock is held, so a concurrent disconnect cannot null
        // sshClient between the check and the call.
        synchronized (clientLock) {
            if (!isConnected()) connect();
            return sshClient.startSession();
        }
    }

    public SSHClient getConnectedClient() throws IOException {
        synchronized (clientLock) {
            if (!isConnected()) connect();
            return sshClient;
        }
    }

    /**
     * Binds a loopback server socket on port 0 so that the OS picks a free port, with a backlog of
     * 50, and relays each accepted connection over SSH to targetHost:targetPort. The caller must
     * close the returned handle to stop the listener.
     */
    public ManagedLocalForward openLocalForward(String targetHost, int targetPort) throws IOException {
        SSHClient client = getConnectedClient();
        ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Parameters parameters = new Parameters("127.0.0.1", serverSocket.getLocalPort(), targetHost, targetPort);
        LocalPortForwarder forwarder = client.newLocalPortForwarder(parameters, serverSocket);
        // listen() blocks while accepting connections, so it runs on its own daemon thread; an
        // IOException, including the one raised when the socket is closed, simply ends the thread.
        Thread thread = new Thread(() -> {
            try {
                forwarder.listen();
            } catch (IOException ignored) {
            }
        }, "Rebase-SSH-Forward-" + targetHost + "-" + targetPort);
        thread.setDaemon(true);
        thread.start();
        return new ManagedLocalForward(serverSocket.getLocalPort(), forwarder, thread, serverSocket);
    }

    /**
     * Owns the forwarder, its server socket and its listener thread, and releases all three
     * together in close().
     */
    public static final class ManagedLocalForward implements AutoCloseable {
        private final int localPort;
        private final LocalPortForwarder forwarder;
        private final Thread thread;
        private final ServerSocket serverSocket;
        private final AtomicBoolean closed = new AtomicBoolean(false);

        private ManagedLocalForward(int localPort,
                                    LocalPortForwarder forwarder,
                                    Thread thread,
                                    ServerSocket serverSocket) {
            this.localPort = localPort;
            this.forwarder = forwarder;
            this.thread = thread;
            this.serverSocket = serverSocket;
        }

        public int localPort() {
            return localPort;
        }

        @Override
        public void close() throws IOException {
            // The compare-and-set makes close idempotent: only the first call tears anything down,
            // and later calls return at once.
            if (!closed.compareAndSet(false, true)) {
                return;
            }

            // Every resource is released even if an earlier step throws; only the first
            // IOException is kept and rethrown at the end.
            IOException thrown = null;
            try {
                forwarder.close();
            } catch (IOException ex) {
                thrown = ex;
            } catch (NullPointerException ignored) {
            } finally {
                if (!serverSocket.isClosed()) {
                    try {
                        serverSocket.close();
                    } catch (IOException ex) {
                        if (thrown == null) {
                            thrown = ex;
                        }
                    }
                }
                // Interrupts the listener thread after the socket is closed, so a blocked accept()
                // has already returned with an exception.
                if (thread != null) {
                    thread.interrupt();
                }
            }

            if (thrown != null) {
                throw thrown;
            }
        }
    }

    /**
     * Unlike isConnected, this does not require the session to be authenticated.
     */
    public boolean isSFTPConnected() {
        synchronized (clientLock) {
            return sftpClient != null && sshClient != null && sshClient.isConnected();
        }
    }

    public boolean isConnected() {
        synchronized (clientLock) {
            return sshClient != null && sshClient.isConnected() && sshClient.isAuthenticated();
        }
    }

    /**
     * Derived from the path's hash, so the same path always maps to the same name; for example, a
     * path whose hashCode is -42 gives "remotely_42".
     */
    public String getSessionName(String serverPath) {
        return "remotely_" + Math.abs(serverPath.hashCode());
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell reads
     * it literally; for example, it's becomes 'it'\''s', and null becomes ''.
     */
    public String shQuote(String s) {
        if (s == null) return "''";
        return "'" + s.replace("'", "'\\''") + "'";
    }

    public void disconnect() {
        synchronized (clientLock) {
            try {
                // The SFTP channel is closed before the connection that carries it.
                if (sftpClient != null) sftpClient.close();
                if (sshClient != null) sshClient.disconnect();
            } catch (IOException ignored) {
            } finally {
                // The fields are cleared even when closing throws, so the next operation always
                // builds a fresh connection.
                sftpClient = null;
                sshClient = null;
            }
        }
    }

    public void shutdown() {
        directoryCache.clear();
        disconnect();
        // shutdownNow interrupts running tasks, and later submissions to these pools are rejected,
        // so the manager cannot run listings or commands afterwards.
        sftpExecutor.shutdownNow();
        execExecutor.shutdownNow();
    }

    /**
     * Gives cache keys a single form: backslashes become slashes and trailing slashes are
     * stripped. For example, "a\\b//" becomes "a/b//" and then "a/b", while null, empty and "/"
     * all map to "/".
     */
    private String normalizeDir(String dir) {
        if (dir == null || dir.isEmpty() || dir.equals("/")) return "/";
        String d = dir.replace("\\", "/");
        while (d.endsWith("/") && d.length() > 1) {
            d = d.substring(0, d.length() - 1);
        }
        return d;
    }

    public List<String> listRemoteDirectory(String dir) throws Exception {
        if (!isSFTPConnected()) {
            connectSFTPSync();
        }

        // The listing runs on the SFTP pool and the caller waits at most OPERATION_TIMEOUT; a
        // slower listing surfaces as a TimeoutException.
        return sftpExecutor.submit(() -> {
            if (sftpClient == null) throw new IOException("SFTP client not connected");

            String normalized = normalizeDir(dir);

            CachedDirectoryListing cached = directoryCache.get(normalized);
            // A fresh cache hit skips the network; only names are returned, with "." and ".."
            // removed.
            if (cached != null && !cached.isExpired()) {
                return cached.entries.stream()
                        .map(RemoteResourceInfo::getName)
                        .filter(n -> !n.equals(".") && !n.equals(".."))
                        .collect(Collectors.toList());
            }

            List<RemoteResourceInfo> entries = sftpClient.ls(normalized);
            // The raw entries are cached, so the names-only and metadata listings share one cache
            // entry per directory.
            directoryCache.put(normalized, new CachedDirectoryListing(entries));

            return entries.stream()
                    .map(RemoteResourceInfo::getName)
                    .filter(n -> !n.equals(".") && !n.equals(".."))
                    .collect(Collectors.toList());
        }).get(OPERATION_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    public Map<String, RemoteFileMeta> listRemoteDirectoryWithMeta(String dir) throws Exception {
        if (!isSFTPConnected()) {
            connectSFTPSync();
        }

        return sftpExecutor.submit(() -> {
            if (sftpClient == null) throw new IOException("SFTP client not connected");

            String normalized = normalizeDir(dir);

            CachedDirectoryListing cached = directoryCache.get(normalized);
            if (cached != null && !cached.isExpired()) {
                return mapToMeta(cached.entries);
            }

            List<RemoteResourceInfo> entries = sftpClient.ls(normalized);
            directoryCache.put(normalized, new CachedDirectoryListing(entries));

            return mapToMeta(entries);
        }).get(OPERATION_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    private Map<String, RemoteFileMeta> mapToMeta(List<RemoteResourceInfo> entries) {
        // LinkedHashMap keeps the server's listing order in the returned map.
        Map<String, RemoteFileMeta> map = new LinkedHashMap<>();
        for (RemoteResourceInfo entry : entries) {
            String name = entry.getName();
            if (".".equals(name) || "..".equals(name)) continue;
            map.put(name, new RemoteFileMeta(
                    entry.isDirectory(),
                    entry.isDirectory() ? 0 : entry.getAttributes().getSize(),
                    entry.getAttributes().getMtime()
            ));
        }
        return map;
    }

    /**
     * Explicitly renames a remote file or directory using the SFTP protocol.
     *
     * @param source The absolute path of the existing remote resource.
     * @param dest The absolute destination path.
     * @throws Exception If the rename fails.
     */
    public void renameRemote(String source, String dest) throws Exception {
        if (!isSFTPConnected()) {
            connectSFTPSync();
        }
        // Runs on the caller's thread, not on the SFTP pool.
        sftpClient.rename(source, dest);
        // Both sides are invalidated, so listings of the old and new parent directories are
        // refetched.
        invalidateCacheFor(source);
        invalidateCacheFor(dest);
    }

    public void upload(Path local, String remote) throws Exception {
        upload(local, remote, null);
    }

    public void upload(Path local, String remote, BiConsumer<Long, Long> progressCallback) throws Exception {
        if (!isSFTPConnected()) connectSFTPSync();

        long totalSize;
        // The total is computed once for the whole tree, so progress callbacks report bytes across
        // all files, not per file; a file whose size cannot be read counts as 0.
        if (Files.isDirectory(local)) {
            try (Stream<Path> s = Files.walk(local)) {
                totalSize = s.filter(Files::isRegularFile).mapToLong(p -> {
                    try {
                        return Files.size(p);
                    } catch (IOException e) {
                        return 0;
                    }
                }).sum();
            }
        } else {
            totalSize = Files.size(local);
        }

        AtomicLong transferred = new AtomicLong(0);

        if (Files.isDirectory(local)) {
            uploadDirectoryRecursive(local, remote, transferred, totalSize, progressCallback);
        } else {
            uploadFile(local, remote, transferred, totalSize, progressCallback);
        }

        // Only the target path and its parent are invalidated; entries inside the uploaded tree
        // are dropped by the prefix match in invalidateCacheFor.
        invalidateCacheFor(remote);
    }

    private void uploadDirectoryRecursive(Path localDir, String remoteDir,
                                          AtomicLong transferred, long totalSize,
                                          BiConsumer<Long, Long> progressCallback) throws Exception {
        // Creates the remote directory with mkdir -p over an exec session before any file is put
        // into it.
        mkdirsExecSync(remoteDir);

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(localDir)) {
            for (Path entry : stream) {
                // Remote paths always use forward slashes, whatever the local separator.
                String entryRemote = remoteDir.replace("\\", "/") + "/" + entry.getFileName().toString();
                if (Files.isDirectory(entry)) {
                    uploadDirectoryRecursive(entry, entryRemote, transferred, totalSize, progressCallback);
                } else {
                    uploadFile(entry, entryRemote, transferred, totalSize, progressCallback);
                }
            }
        }
    }

    private void uploadFile(Path local, String remote,
                            AtomicLong transferred, long totalSize,
                            BiConsumer<Long, Long> progressCallback) throws Exception {
        Files.size(local);
        // A one-element array so that the anonymous stream can update the time of the last
        // callback; it is separate for each file.
        long[] lastCallbackTime = {System.currentTimeMillis()};

        sftpClient.put(new FileSystemFile(local.toFile()) {
            @Override
            public InputStream getInputStream() throws IOException {
                return new FilterInputStream(super.getInputStream()) {
                    @Override
                    public int read() throws IOException {
                        int b = in.read();
                        // Progress counts bytes as the SFTP client reads them from the local file;
                        // -1 (end of stream) is not counted.
                        if (b >= 0) updateProgress(1);
                        return b;
                    }

                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        int n = in.read(b, off, len);
                        if (n > 0) updateProgress(n);
                        return n;
                    }

                    @Override
                    public int read(byte[] b) throws IOException {
                        return read(b, 0, b.length);
                    }

                    private void updateProgress(long bytes) {
                        long now = System.currentTimeMillis();
                        transferred.addAndGet(bytes);
                        // Callbacks are throttled to at most one every 250 ms per file;
                        // transferred is still updated on every read, so the next report is exact.
                        if (progressCallback != null && (now - lastCallbackTime[0] >= 250)) {
                            progressCallback.accept(transferred.get(), totalSize);
                            lastCallbackTime[0] = now;
                        }
                    }
                };
            }
        }, remote);

        // A final report after each file, so the caller always sees the count reached even when
        // the last read fell inside the 250 ms window.
        if (progressCallback != null) {
            progressCallback.accept(transferred.get(), totalSize);
        }
    }

    public void download(String remote, Path local) throws Exception {
        download(remote, local, null);
    }

    public void download(String remote, Path local, BiConsumer<Long, Long> progressCallback) throws Exception {
        download(remote, local, progressCallback, null);
    }

    /**
     * isCancelled is polled between files and on every write, and a true result throws
     * CancellationException out of the download.
     */
    public void download(String remote, Path local,
                         BiConsumer<Long, Long> progressCallback,
                         BooleanSupplier isCancelled) throws Exception {
        if (!isSFTPConnected()) connectSFTPSync();

        // Sized before the transfer, so progress is reported against the whole tree; if sizing
        // fails, the total may be 0.
        long totalSize = calculateRemoteSize(remote);
        AtomicLong transferred = new AtomicLong(0);

        if (isRemoteDirectory(remote)) {
            downloadDirectoryRecursive(remote, local, transferred, totalSize, progressCallback, isCancelled);
        } else {
            downloadFile(remote, local, transferred, totalSize, progressCallback, isCancelled);
        }
    }

    private void ensureNotCancelled(BooleanSupplier isCancelled) {
        if (isCancelled != null && isCancelled.getAsBoolean()) {
            throw new CancellationException("Cancelled");
        }
    }

    /**
     * Asks the server for "du -sb" first; for output "12345\t/srv/data", the first
     * whitespace-separated token 12345 is returned. A null, blank or non-numeric answer falls back
     * to walking the tree over SFTP.
     */
    private long calculateRemoteSize(String remote) {
        try {
            String output = runRemoteCommandWithOutput("du -sb " + shQuote(remote));
            if (output != null && !output.isBlank()) {
                String[] parts = output.trim().split("\\s+");
                if (parts.length > 0 && parts[0].matches("\\d+")) {
                    return Long.parseLong(parts[0]);
                }
            }
        } catch (Exception ignored) {}

        return calculateRemoteSizeRecursive(remote);
    }

    /**
     * Sums file sizes over SFTP, going down into subdirectories; any failure makes that subtree
     * count as 0, so the total is a best effort.
     */
    private long calculateRemoteSizeRecursive(String remote) {
        try {
            if (isRemoteDirectory(remote)) {
                long sum = 0;
                List<RemoteResourceInfo> list = sftpClient.ls(normalizeDir(remote));
                for (RemoteResourceInfo info : list) {
                    if (info.getName().equals(".") || info.getName().equals("..")) continue;
                    String childPath = remote + "/" + info.getName();
                    if (info.isDirectory()) {
                        sum += calculateRemoteSizeRecursive(childPath);
                    } else {
                        sum += info.getAttributes().getSize();
                    }
                }
                return sum;
            } else {
                return sftpClient.stat(remote).getSize();
            }
        } catch (Exception e) {
            return 0;
        }
    }

    private void downloadDirectoryRecursive(String remoteDir, Path localDir,
                                            AtomicLong transferred, long totalSize,
                                            BiConsumer<Long, Long> progressCallback,
                                            BooleanSupplier isCancelled) throws Exception {
        // Checked before creating each local directory, so a cancel stops the walk before more
        // directories are created.
        ensureNotCancelled(isCancelled);
        Files.createDirectories(localDir);
        List<RemoteResourceInfo> list = sftpClient.ls(normalizeDir(remoteDir));
        for (RemoteResourceInfo entry : list) {
            ensureNotCancelled(isCancelled);
            String name = entry.getName();
            if (".".equals(name) || "..".equals(name)) continue;

            String remotePath = remoteDir + "/" + name;
            Path localPath = localDir.resolve(name);

            if (entry.isDirectory()) {
                downloadDirectoryRecursive(remotePath, localPath, transferred, totalSize, progressCallback, isCancelled);
            } else {
                downloadFile(remotePath, localPath, transferred, totalSize, progressCallback, isCancelled);
            }
        }
    }

    private void downloadFile(String remote, Path local,
                              AtomicLong transferred, long totalSize,
                              BiConsumer<Long, Long> progressCallback,
                              BooleanSupplier isCancelled) throws Exception {
        ensureNotCancelled(isCancelled);
        // Parent directories are created so that a single file can be downloaded into a path that
        // does not exist yet.
        Files.createDirectories(local.getParent());
        sftpClient.stat(remote).getSize();
        long[] lastCallbackTime = {System.currentTimeMillis()};

        sftpClient.get(remote, new FileSystemFile(local.toFile()) {
            @Override
            public OutputStream getOutputStream() throws IOException {
                return new FilterOutputStream(super.getOutputStream()) {
                    @Override
                    public void write(int b) throws IOException {
                        // Checked on every write, so a cancel takes effect at the next chunk
                        // received instead of after the whole file.
                        ensureNotCancelled(isCancelled);
                        out.write(b);
                        updateProgress(1);
                    }

                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        ensureNotCancelled(isCancelled);
                        out.write(b, off, len);
                        if (len > 0) {
                            updateProgress(len);
                        }
                    }

                    @Override
                    public void write(byte[] b) throws IOException {
                        write(b, 0, b.length);
                    }

                    private void updateProgress(long bytes) {
                        long now = System.currentTimeMillis();
                        transferred.addAndGet(bytes);
                        if (progressCallback != null && (now - lastCallbackTime[0] >= 250)) {
                            progressCallback.accept(transferred.get(), totalSize);
                            lastCallbackTime[0] = now;
                        }
                    }
                };
            }
        });
        // A cancel that arrives after the last chunk still throws, so the caller never treats a
        // cancelled download as complete.
        ensureNotCancelled(isCancelled);

        if (progressCallback != null) {
            progressCallback.accept(transferred.get(), totalSize);
        }
    }

    /**
     * Runs on the SFTP pool, and any failure completes the returned future exceptionally with a
     * CompletionException.
     */
    public CompletableFuture<Void> writeRemoteFile(String remotePath, String content) {
        return CompletableFuture.runAsync(() -> {
            try {
                if (!isSFTPConnected()) connectSFTPSync();
                String normalizedPath = remotePath == null ? null : remotePath.replace("\\", "/");
                if (normalizedPath != null) {
                    // The parent directory is created first; for example, "/srv/a/b.txt" creates
                    // "/srv/a", "/b.txt" uses "/", and a bare "b.txt" has no slash, so no
                    // directory is created.
                    int lastSlash = normalizedPath.lastIndexOf('/');
                    if (lastSlash >= 0) {
                        String parent = lastSlash > 0 ? normalizedPath.substring(0, lastSlash) : "/";
                        prepareRemoteDirectorySync(parent);
                    }
                }
                // The content is encoded as UTF-8 once and served from memory; the source name is
                // a fixed placeholder because put receives the full target path.
                byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
                sftpClient.put(new InMemorySourceFile() {
                    @Override
                    public String getName() {
                        return "memory_file";
                    }

                    @Override
                    public long getLength() {
                        return bytes.length;
                    }

                    @Override
                    public InputStream getInputStream() {
                        return new ByteArrayInputStream(bytes);
                    }
                }, remotePath);
                // The written file's parent listing is dropped, so the next listing shows the new
                // or changed file.
                invalidateCacheFor(remotePath);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, sftpExecutor);
    }

    public String readRemoteFile(String remotePath) throws Exception {
        if (!isSFTPConnected()) connectSFTPSync();
        return sftpExecutor.submit(() -> {
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                if (sftpClient == null) throw new IOException("SFTP client not connected");
                // Collects the file into memory with an unknown length (-1); the timestamp and
                // permission setters are no-ops because there is no local file to apply them to.
                sftpClient.get(remotePath, new InMemoryDestFile() {
                    @Override
                    public long getLength() { return -1; }

                    @Override
                    public OutputStream getOutputStream() {
                        return baos;
                    }

                    @Override
                    public OutputStream getOutputStream(boolean b) {
                        return baos;
                    }

                    @Override
                    public void setLastAccessedTime(long t) {}

                    @Override
                    public void setLastModifiedTime(long t) {}

                    @Override
                    public void setPermissions(int perms) {}
                });
                // Decoded as UTF-8, so non-UTF-8 content comes back with replacement characters.
                return baos.toString(StandardCharsets.UTF_8);
            }
        }).get(OPERATION_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns at once; the command runs on the exec pool, and a failure is only logged, never
     * returned.
     */
    public void runRemoteCommand(String command) {
        execExecutor.submit(() -> {
            try {
                // clientLock is held for the whole run of the command, so other callers that need
                // the lock wait until it finishes.
                synchronized (clientLock) {
                    if (!isConnected()) connectSFTPSync();
                    Session session = sshClient.startSession();
                    Session.Command cmd = session.exec(command);
                    cmd.join();
                    session.close();
                }
            } catch (Exception e) {
                RebaseLogger.log("Cmd Error: " + e.getMessage());
            }
        });
    }

    /**
     * Used for mkdir -p; like runRemoteCommand, it holds clientLock for the whole command and
     * waits at most OPERATION_TIMEOUT for the result.
     */
    private void runRemoteCommandSyncInternal(String command) throws Exception {
        execExecutor.submit(() -> {
            synchronized (clientLock) {
                if (!isConnected()) {
                    try {
                        connect();
                    } catch (IOException e) {
                        throw new CompletionException(e);
                    }
                }
                try (Session session = sshClient.startSession()) {
                    Session.Command cmd = session.exec(command);
                    // Standard error is read fully before join, so the error text is available for
                    // the failure message.
                    String err = IOUtils.readFully(cmd.getErrorStream()).toString();
                    cmd.join();
                    Integer status = cmd.getExitStatus();
                    // A non-zero exit status becomes an exception carrying the stderr text; a null
                    // status (none reported) is treated as success.
                    if (status != null && status != 0) {
                        throw new CompletionException(new IOException("Remote command failed (" + status + "): " + err));
                    }
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            }
            return null;
        }).get(OPERATION_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    public void runRemoteCommandSync(String command) throws Exception {
        runRemoteCommandSync(command, OPERATION_TIMEOUT);
    }

    /**
     * A timeout of zero or less waits without limit; otherwise, on timeout, the task is cancelled
     * with an interrupt and the TimeoutException is rethrown.
     */
    public void runRemoteCommandSync(String command, long timeoutMillis) throws Exception {
        Future<Void> future = execExecutor.submit(() -> {
            // Only connecting and opening the session hold the lock; the command itself runs outside it
            Session session;
            synchronized (clientLock) {
                if (!isConnected()) {
                    try {
                        connect();
                    } catch (IOException e) {
                        throw new CompletionException(e);
                    }
                }
                try {
                    session = sshClient.startSession();
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            }
            // The session is closed even when exec or join throws.
            try (session) {
                Session.Command cmd = session.exec(command);
                String err = IOUtils.readFully(cmd.getErrorStream()).toString();
                cmd.join();
                Integer status = cmd.getExitStatus();
                if (status != null && status != 0) {
                    throw new CompletionException(new IOException("Remote command failed (" + status + "): " + err));
                }
            } catch (Exception e) {
                throw new CompletionException(e);
            }
            return null;
        });
        if (timeoutMillis <= 0) {
            future.get();
            return;
        }
        try {
            future.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            future.cancel(true);
            throw e;
        }
    }

    /**
     * Returns stdout, with a newline and stderr appended when stderr is not blank; for example,
     * out "a" and err "b" give "a\nb". The exit status is not checked, and any failure or timeout
     * yields null.
     */
    public String runRemoteCommandWithOutput(String command) {
        Future<String> future = null;
        try {
            future = execExecutor.submit(() -> {
                Session session;
                synchronized (clientLock) {
                    if (!isConnected()) connectSFTPSync();
                    session = sshClient.startSession();
                }
                try (session) {
                    Session.Command cmd = session.exec(command);
                    // Stdout is read to its end before stderr is read.
                    String out = IOUtils.readFully(cmd.getInputStream()).toString();
                    String err = IOUtils.readFully(cmd.getErrorStream()).toString();
                    cmd.join();
                    return (err != null && !err.isBlank()) ? out + "\n" + err : out;
                }
            });
            return future.get(OPERATION_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // On timeout, the task is interrupted so that it does not keep running on the pool.
            if (future != null) future.cancel(true);
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same behaviour as renameRemote: a direct SFTP rename on the caller's thread, then
     * invalidation of both paths.
     */
    public void renameRemoteFile(String source, String dest) throws Exception {
        if (!isSFTPConnected()) connectSFTPSync();
        sftpClient.rename(source, dest);
        invalidateCacheFor(source);
        invalidateCacheFor(dest);
    }

    /**
     * For callers that cannot throw checked exceptions: the failure is logged, then rethrown as
     * UncheckedIOException.
     */
    public void connectSFTPSync() {
        try {
            connect();
        } catch (IOException e) {
            RebaseLogger.log("SFTP Sync Fail: " + e.getMessage());
            throw new UncheckedIOException(e);
        }
    }

    public void connectSFTPOrThrow() throws IOException {
        connect();
    }

    /**
     * Any IOException from stat, such as a missing path, gives false; a failure to connect is not
     * an IOException and surfaces as UncheckedIOException.
     */
    public boolean remoteFileExists(String path) {
        try {
            if (!isSFTPConnected()) connectSFTPSync();
            sftpClient.stat(path);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isRemoteDirectory(String path) {
        if (!isSFTPConnected()) connectSFTPSync();
        if (sftpClient == null) return false;

        try {
            // Waits at most CONNECTION_TIMEOUT, and any failure, timeout or non-directory answer
            // gives false.
            return sftpExecutor.submit(() -> {
                try {
                    return sftpClient.stat(path).getType() == FileMode.Type.DIRECTORY;
                } catch (IOException e) {
                    return false;
                }
            }).get(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Failures of the mkdir -p command surface as CompletionException.
     */
    public void prepareRemoteDirectorySync(String path) {
        mkdirsExecSync(path);
        invalidateCacheFor(path);
    }

    private void mkdirsExecSync(String remoteDir) {
        String normalized = remoteDir.replace("\\", "/");
        try {
            // The path is shell-quoted, so spaces and quotes in directory names reach mkdir
            // intact.
            runRemoteCommandSyncInternal("mkdir -p " + shQuote(normalized));
        } catch (Exception e) {
            throw new CompletionException(e);
        }
    }

    public void invalidateCacheFor(String path) {
        if (path == null) return;
        String normalized = normalizeDir(path);
        // Removes the path and every cached key that begins with it; for example, "/srv/app" also
        // removes "/srv/app/logs".
        directoryCache.keySet().removeIf(k -> k.startsWith(normalized));
        // The parent listing is dropped too, because it lists this entry; for example,
        // "/srv/app/f.txt" removes "/srv/app", "/f.txt" gives an empty parent that normalizes to
        // "/", and a path with no slash maps to "/".
        String parent = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "/";
        directoryCache.remove(normalizeDir(parent));
    }
}
