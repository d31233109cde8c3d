/*
 * Installs a Node runtime and a set of npm language-server packages under a folder derived from
 * the config directory, and builds launch commands for them per editor language. Every supported
 * language maps to one shared target, whose progress, consent popup and notification live in a
 * concurrent map of per-target state. requestProvisionIfNeeded decides whether to report ready,
 * stay silent, show a consent popup or start an install. The install runs on a background executor
 * and hands its result back through the screen manager's execute, which updates the state and
 * notification and flushes queued ready callbacks. resolveManagedServer returns a command only
 * once all four expected .bin scripts exist.
 */
package beldavex.rebase.ui.screens.editor.lsp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;

import beldavex.rebase.Rebase;
import beldavex.rebase.config.RebaseConfigManager;
import beldavex.rebase.util.Executors;
import beldavex.rebase.util.FileTransferProgress;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.util.HttpUtils;
import beldavex.rescreen.util.Notification;

/**
 * After close() empties the state map, a later request creates a fresh IDLE state through
 * computeIfAbsent, so the provisioner can still be used.
 */
public class LspProvisioner implements AutoCloseable {
    private static final String NODE_TARGET = "node";
    private static final String PRIMARY_LANGUAGE = "typescript";
    private static final String NODE_INDEX_URL = "https://nodejs.org/dist/index.json";
    private static final String NOTIFICATION_TITLE = "LSP Support";
    /**
     * Read once at class load. It picks .exe/.cmd names, the PATHEXT search, the cmd.exe wrapper
     * for npm and the .zip archive format.
     */
    private static final boolean WINDOWS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");

    private final Path baseDir;
    /**
     * Keyed by target, not language. targetForLanguage maps all five languages to "node", so they
     * share one state: declining for JSON also declines for Python.
     */
    private final Map<String, TargetState> targetStates = new ConcurrentHashMap<>();

    /**
     * A null configDir falls back to ".rebase" under the user home. The base is made absolute and
     * normalized because the extraction code compares normalized entry paths against destinations
     * built from it. For example, "cfg/../conf" becomes "<cwd>/conf/editor-lsp".
     */
    public LspProvisioner(Path configDir) {
        Path root = configDir != null ? configDir : Paths.get(System.getProperty("user.home"), ".rebase");
        this.baseDir = root.toAbsolutePath().normalize().resolve("editor-lsp");
    }

    /**
     * Returns null for a blank or unknown language. It also returns null while the managed tools
     * are not fully installed, so a non-null result means a launchable script exists.
     */
    public LspResolvedServer resolveManagedServer(Path workspaceRoot, String language) {
        String target = targetForLanguage(language);
        if (target == null) {
            return null;
        }
        return switch (target) {
            case NODE_TARGET -> resolveManagedNodeServer(workspaceRoot, language);
            default -> null;
        };
    }

    public boolean supportsManagedLanguage(String language) {
        return targetForLanguage(language) != null;
    }

    /**
     * The order of checks matters. The listener is queued first, so it still runs when an install
     * already in progress finishes, or when a later call finds the tools. An existing install wins
     * over a prior decline. forcePrompt skips both the DECLINED guard and the consent popup, so it
     * goes straight to startInstall.
     */
    public void requestProvisionIfNeeded(ReScreen screen, Path workspaceRoot, String language, Runnable onReady, boolean forcePrompt, boolean askBeforeDownload, boolean showSetupPrompts) {
        String target = targetForLanguage(language);
        if (target == null) {
            return;
        }

        // computeIfAbsent on a ConcurrentHashMap creates at most one state per key, even under
        // concurrent first calls.
        TargetState state = targetStates.computeIfAbsent(target, ignored -> new TargetState());
        if (onReady != null) {
            state.readyListeners.add(onReady);
        }

        // Checks the disk on each call. When the tools exist, listeners run synchronously on the
        // caller's thread rather than through the screen manager.
        if (resolveManagedServer(workspaceRoot, language) != null) {
            state.state = ProvisionState.READY;
            state.detail = targetDescription(target) + " ready";
            runReadyListeners(state);
            return;
        }

        // DECLINED persists until a forced request, removeManagedSupport or close resets it.
        // FAILED has no such guard, so a later call retries.
        if (!forcePrompt && state.state == ProvisionState.DECLINED) {
            return;
        }
        // Keeps a second install from starting. The listener queued above runs when the current
        // install completes.
        if (state.state == ProvisionState.INSTALLING) {
            return;
        }

        if (askBeforeDownload && !forcePrompt) {
            // With prompts turned off, the target is marked declined without any UI. Only
            // forcePrompt or a reset reopens it.
            if (!showSetupPrompts) {
                state.state = ProvisionState.DECLINED;
                state.detail = "Setup hidden";
                return;
            }
            // A popup that is still showing is reused rather than stacked.
            if (state.popup != null && state.popup.isVisible()) {
                return;
            }
            state.state = ProvisionState.WAITING_CONSENT;
            state.detail = targetPromptDetail(target);
            // Without a screen, the state still moves to WAITING_CONSENT but no popup exists. A
            // later call with a screen passes the visibility check above and builds one.
            if (screen == null) {
                return;
            }
            PopupWidget popup = buildConsentPopup(target, state);
            state.popup = popup;
            screen.addDrawableChild(popup);
            popup.show();
            return;
        }

        startInstall(target, state);
    }

    /**
     * Same as the five-argument overload below: both pass true for askBeforeDownload and
     * showSetupPrompts.
     */
    public void promptProvision(ReScreen screen, Path workspaceRoot, String language, Runnable onReady, boolean forcePrompt) {
        requestProvisionIfNeeded(screen, workspaceRoot, language, onReady, forcePrompt, true, true);
    }

    public void requestProvisionIfNeeded(ReScreen screen, Path workspaceRoot, String language, Runnable onReady, boolean forcePrompt) {
        requestProvisionIfNeeded(screen, workspaceRoot, language, onReady, forcePrompt, true, true);
    }

    public void installManagedSupport(ReScreen screen, Runnable onReady, boolean forcePrompt, boolean askBeforeDownload, boolean showSetupPrompts) {
        // The user home serves only as a placeholder workspace root. The primary language just
        // selects the node target, whose single npm install covers all five languages.
        Path workspaceRoot = Paths.get(System.getProperty("user.home")).toAbsolutePath().normalize();
        requestProvisionIfNeeded(screen, workspaceRoot, PRIMARY_LANGUAGE, onReady, forcePrompt, askBeforeDownload, showSetupPrompts);
    }

    /**
     * Only the four tool scripts are checked, not the runtime, because tools may have been
     * installed with a node found on PATH.
     */
    public boolean isManagedSupportInstalled() {
        return isValidNodeToolsInstall();
    }

    public boolean isManagedRuntimeInstalled() {
        return resolveManagedNodeRuntime() != null;
    }

    public Path getBaseDir() {
        return baseDir;
    }

    /**
     * Deletes the runtime, tools, downloads and tmp folders together, ignoring failures. It then
     * returns the node state to IDLE with no listeners or notification, so the next request
     * prompts or installs again.
     */
    public void removeManagedSupport() {
        deleteQuietly(baseDir);
        TargetState state = targetStates.get(NODE_TARGET);
        if (state != null) {
            if (state.popup != null) {
                state.popup.hide();
            }
            state.readyListeners.clear();
            state.notification = null;
            state.detail = "Managed support removed";
            state.state = ProvisionState.IDLE;
        }
    }

    public boolean isWaitingForConsent(String language) {
        return getState(language) == ProvisionState.WAITING_CONSENT;
    }

    public boolean isInstalling(String language) {
        return getState(language) == ProvisionState.INSTALLING;
    }

    /**
     * Unknown languages and targets never requested both report IDLE rather than null.
     */
    public ProvisionState getState(String language) {
        String target = targetForLanguage(language);
        if (target == null) {
            return ProvisionState.IDLE;
        }
        TargetState state = targetStates.get(target);
        if (state == null) {
            return ProvisionState.IDLE;
        }
        return state.state;
    }

    public String getDetail(String language) {
        String target = targetForLanguage(language);
        if (target == null) {
            return "";
        }
        TargetState state = targetStates.get(target);
        return state != null ? state.detail : "";
    }

    /**
     * The one-element array lets all four handlers read one mutable flag. When the flag is true,
     * applyPromptPreference turns setup prompts off in config.
     */
    private PopupWidget buildConsentPopup(String target, TargetState state) {
        boolean[] disablePrompts = new boolean[] { false };
        AnimatedButton install = new AnimatedButton.Builder()
                .label("Install")
                .onClick(() -> {
                    // The popup is hidden before the install starts. startInstall then sets
                    // INSTALLING, overwriting anything a close handler may have written.
                    applyPromptPreference(disablePrompts[0]);
                    if (state.popup != null) {
                        state.popup.hide();
                    }
                    startInstall(target, state);
                })
                .build();
        AnimatedButton later = new AnimatedButton.Builder()
                .label("Later")
                .onClick(() -> {
                    applyPromptPreference(disablePrompts[0]);
                    // The state is set to DECLINED before hiding, so the onClose check below sees
                    // it is no longer WAITING_CONSENT and leaves it alone.
                    state.state = ProvisionState.DECLINED;
                    state.detail = disablePrompts[0] ? "Prompts hidden" : "Install skipped";
                    if (state.popup != null) {
                        state.popup.hide();
                    }
                })
                .build();
        AnimatedButton notAgain = new AnimatedButton.Builder()
                .label("Don't Ask Again")
                .accentType(ThemeManager.getAccent("danger"))
                .onClick(() -> {
                    // Always disables prompts, whatever the flag holds, and marks the target
                    // declined.
                    applyPromptPreference(true);
                    if (state.popup != null) {
                        state.popup.hide();
                    }
                    state.state = ProvisionState.DECLINED;
                    state.detail = "Prompts hidden";
                })
                .build();
        return new PopupWidget.Builder(NOTIFICATION_TITLE)
                .size(360, 166)
                .addMarkdown("", targetPromptMarkdown(target), 48)
                .addRow("", true, 18, install, later, notAgain)
                .onClose(() -> {
                    // Covers dismissal without a button. It acts only while the state is still
                    // WAITING_CONSENT, so a choice already made by a button is not overwritten.
                    if (state.state == ProvisionState.WAITING_CONSENT) {
                        applyPromptPreference(disablePrompts[0]);
                        state.state = ProvisionState.DECLINED;
                        state.detail = disablePrompts[0] ? "Prompts hidden" : "Install skipped";
                    }
                })
                .build();
    }

    private void startInstall(String target, TargetState state) {
        // State and a loading notification are set on the caller's thread before the work is
        // handed off. autoSlideOut false keeps the notification visible until the completion
        // handler updates it.
        state.state = ProvisionState.INSTALLING;
        state.detail = "Preparing " + targetDescription(target);
        state.notification = new Notification.Builder()
                .message(NOTIFICATION_TITLE)
                .description(state.detail)
                .type(Notification.Type.INFO)
                .loading(true)
                .autoSlideOut(false)
                .build();

        CompletableFuture.runAsync(() -> installTarget(target, state), Executors.get())
                .whenComplete((ignored, error) -> ScreenManager.getInstance().execute(() -> {
                    if (error != null) {
                        // runAsync wraps failures, so getCause strips one layer only. For example,
                        // a failed npm exit gives an IOException inside the RuntimeException
                        // "Failed to install node LSP tools" inside a CompletionException, so the
                        // detail reads "Failed to install node LSP tools".
                        Throwable cause = error.getCause() != null ? error.getCause() : error;
                        state.state = ProvisionState.FAILED;
                        state.detail = cause.getMessage() != null && !cause.getMessage().isBlank()
                                ? cause.getMessage()
                                : cause.getClass().getSimpleName();
                        updateNotification(state, NOTIFICATION_TITLE, state.detail, Notification.Type.ERROR, false, true);
                        return;
                    }
                    state.state = ProvisionState.READY;
                    state.detail = targetDescription(target) + " ready";
                    updateNotification(state, NOTIFICATION_TITLE, state.detail, Notification.Type.SUCCESS, false, true);
                    runReadyListeners(state);
                }));
    }

    /**
     * Iterates a snapshot of the copy-on-write list. Each listener's exception is swallowed so the
     * remaining ones still run, and the list is cleared so every listener fires at most once.
     */
    private void runReadyListeners(TargetState state) {
        for (Runnable runnable : state.readyListeners) {
            try {
                runnable.run();
            } catch (Exception ignored) {
            }
        }
        state.readyListeners.clear();
    }

    private void installTarget(String target, TargetState state) {
        try {
            // Checked exceptions are rethrown unchecked because this runs inside a Runnable.
            // startInstall turns them into FAILED.
            Files.createDirectories(baseDir);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (target.equals(NODE_TARGET)) {
            installNodeToolchain(state);
            return;
        }
        throw new IllegalArgumentException("Unsupported target: " + target);
    }

    private void installNodeToolchain(TargetState state) {
        // The runtime is resolved first, which may mean a download. The tools folder is wiped only
        // after that succeeds.
        ToolRuntime runtime = ensureNodeRuntime(state);
        Path toolsDir = nodeToolsDir();
        try {
            // Starting from an empty folder keeps modules from an earlier install from being mixed
            // in. The minimal package.json gives npm a project to install into.
            deleteIfExists(toolsDir);
            Files.createDirectories(toolsDir);
            Files.writeString(toolsDir.resolve("package.json"),
                    """
                            {
                              "name": "rebase-lsp-tools",
                              "private": true,
                              "version": "1.0.0"
                            }
                            """);

            updateInstallDetail(state, "Installing packages");
            List<String> command = new ArrayList<>();
            // A .cmd npm is a batch script, so it is run through cmd.exe /c rather than started
            // directly.
            if (WINDOWS && runtime.npmPath.toString().toLowerCase(Locale.ROOT).endsWith(".cmd")) {
                command.add("cmd.exe");
                command.add("/c");
            }
            command.add(runtime.npmPath.toString());
            command.add("install");
            command.add("--no-fund");
            command.add("--no-audit");
            command.add("--omit=dev");
            command.add("typescript@5"); // typescript-language-server needs lib/tsserver.js, which TypeScript 7 no longer ships
            command.add("typescript-language-server@latest");
            command.add("vscode-langservers-extracted@latest");
            command.add("yaml-language-server@latest");
            command.add("pyright@latest");

            ProcessBuilder builder = new ProcessBuilder(command);
            builder.directory(toolsDir.toFile());
            // Puts the chosen runtime's folder first on PATH, so npm and package install scripts
            // find that node.
            prependPath(builder, runtime.pathPrefix);
            builder.environment().put("npm_config_loglevel", "error");
            builder.environment().put("npm_config_fund", "false");
            builder.environment().put("npm_config_audit", "false");
            builder.environment().put("npm_config_progress", "false");
            // stderr is merged into stdout, so the single reader below collects the whole log for
            // error messages.
            builder.redirectErrorStream(true);

            Process process = builder.start();
            // Output is drained on a separate thread while waiting; otherwise a full pipe could
            // stall npm and end in the timeout.
            CompletableFuture<String> outputFuture = CompletableFuture.supplyAsync(() -> readProcessOutputUnchecked(process), Executors.get());
            if (!process.waitFor(10, TimeUnit.MINUTES)) {
                process.destroyForcibly();
                // After a forced kill, the reader gets five more seconds. If it is not done by
                // then, the message falls back to the bare timeout text.
                String output = outputFuture.completeOnTimeout("", 5, TimeUnit.SECONDS).join();
                throw new IOException(output.isBlank() ? "npm install timed out" : "npm install timed out\n" + output.trim());
            }
            String output = outputFuture.join();
            int exit = process.exitValue();
            if (exit != 0) {
                // A non-zero exit uses npm's own output as the message, or a generic text when the
                // output is empty.
                throw new IOException(output.isBlank() ? "npm install failed" : output.trim());
            }
            // A zero exit is not enough: all four language-server scripts must exist, or the
            // install counts as failed.
            if (!isValidNodeToolsInstall()) {
                throw new IOException("Managed node tools are incomplete");
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to install node LSP tools", e);
        }
    }

    /**
     * Order of preference: node and npm on PATH, then a previously extracted managed runtime, then
     * a fresh download.
     */
    private ToolRuntime ensureNodeRuntime(TargetState state) {
        ToolRuntime local = resolveLocalNodeRuntime();
        if (local != null) {
            updateInstallDetail(state, "Using local Node runtime");
            return local;
        }

        ToolRuntime managed = resolveManagedNodeRuntime();
        if (managed != null) {
            updateInstallDetail(state, "Using managed Node runtime");
            return managed;
        }

        installManagedNodeRuntime(state);
        managed = resolveManagedNodeRuntime();
        if (managed == null) {
            throw new IllegalStateException("Managed Node runtime install failed");
        }
        return managed;
    }

    private ToolRuntime resolveLocalNodeRuntime() {
        // npm is looked up as npm.cmd on Windows. Both node and npm must be found, or the local
        // runtime is ignored.
        String node = resolveExecutable("node");
        String npm = resolveExecutable(WINDOWS ? "npm.cmd" : "npm");
        if (node == null || npm == null) {
            return null;
        }
        Path nodePath = Path.of(node).toAbsolutePath().normalize();
        Path npmPath = Path.of(npm).toAbsolutePath().normalize();
        // Only node's folder is used as the PATH prefix, even if npm was found in a different PATH
        // entry.
        return new ToolRuntime(nodePath, npmPath, nodePath.getParent(), false);
    }

    private ToolRuntime resolveManagedNodeRuntime() {
        Path root = nodeRuntimeDir();
        // Windows zip archives put node.exe at the root, while other archives put it under bin, so
        // the PATH prefix differs the same way.
        Path node = root.resolve(WINDOWS ? "node.exe" : "bin/node");
        Path npm = root.resolve(WINDOWS ? "npm.cmd" : "bin/npm");
        if (!Files.exists(node) || !Files.exists(npm)) {
            return null;
        }
        return new ToolRuntime(node, npm, WINDOWS ? root : root.resolve("bin"), true);
    }

    private void installManagedNodeRuntime(TargetState state) {
        try {
            updateInstallDetail(state, "Fetching Node releases");
            // Blocks this worker until the release index is fetched. An HTTP failure surfaces
            // through join and is wrapped below.
            JsonArray versions = JsonParser.parseString(HttpUtils.get(NODE_INDEX_URL).join()).getAsJsonArray();
            JsonObject selected = null;
            for (JsonElement element : versions) {
                JsonObject object = element.getAsJsonObject();
                JsonElement lts = object.get("lts");
                // Takes the first entry whose "lts" is a non-blank string other than "false", so
                // the result depends on the index's order. A JSON false gives getAsString "false"
                // and is skipped; a codename string is accepted.
                if (lts != null && !lts.isJsonNull() && !lts.getAsString().isBlank() && !"false".equalsIgnoreCase(lts.getAsString())) {
                    selected = object;
                    break;
                }
            }
            if (selected == null) {
                throw new IOException("No Node LTS version found");
            }
            String version = selected.get("version").getAsString();
            String fileName = nodeArchiveFileName(version);
            String url = "https://nodejs.org/dist/" + version + "/" + fileName;
            // The archive goes into downloads/ and is extracted into tmp/node-runtime. The tmp
            // folder is cleared first so stale files cannot be mixed into the new runtime.
            Path archive = downloadsDir().resolve(fileName);
            Path temp = baseDir.resolve("tmp").resolve("node-runtime");
            deleteIfExists(temp);
            Files.createDirectories(temp.getParent());

            downloadWithProgress(url, archive, "Downloading Node runtime", state);
            updateInstallDetail(state, "Extracting Node runtime");
            extractArchive(archive, temp);
            // Release archives that hold a single top folder are stepped into, so the node binary
            // check and the move work on the runtime's real root.
            Path root = normalizeExtractedRoot(temp);
            if (!Files.exists(root.resolve(WINDOWS ? "node.exe" : "bin/node"))) {
                throw new IOException("Invalid Node runtime archive");
            }
            // The runtime is moved into place only after the node binary is confirmed. The temp
            // folder and archive are then removed, ignoring failures.
            replaceDirectory(root, nodeRuntimeDir());
            deleteQuietly(temp);
            deleteQuietly(archive);
        } catch (Exception e) {
            throw new RuntimeException("Failed to install Node runtime", e);
        }
    }

    private LspResolvedServer resolveManagedNodeServer(Path workspaceRoot, String language) {
        // All four scripts are required even when only one language is asked for, matching
        // isManagedSupportInstalled.
        if (!isValidNodeToolsInstall()) {
            return null;
        }
        ToolRuntime runtime = resolveManagedNodeRuntime();
        // A PATH override is supplied only when a managed runtime exists. With a node from PATH,
        // the environment map stays empty.
        Map<String, String> environment = runtime != null ? pathEnvironment(runtime.pathPrefix) : Map.of();

        String executable;
        String displayName;
        List<String> args = List.of("--stdio");
        switch (language.toLowerCase(Locale.ROOT)) {
            case "javascript", "typescript" -> {
                executable = "typescript-language-server";
                displayName = "tsLsp";
            }
            case "json" -> {
                executable = "vscode-json-language-server";
                displayName = "jsonLsp";
            }
            case "yaml" -> {
                executable = "yaml-language-server";
                displayName = "yamlLsp";
            }
            case "python" -> {
                executable = "pyright-langserver";
                displayName = "pyright";
            }
            default -> {
                return null;
            }
        }

        // On Windows npm places .cmd shims in node_modules/.bin, so the command runs the shim;
        // elsewhere it runs the plain script.
        Path script = nodeToolsDir().resolve("node_modules").resolve(".bin")
                .resolve(WINDOWS ? executable + ".cmd" : executable);
        if (!Files.exists(script)) {
            return null;
        }

        List<String> command = new ArrayList<>();
        command.add(script.toString());
        command.addAll(args);
        // The server id is "managed-" plus the executable name, for example
        // "managed-pyright-langserver".
        return new LspResolvedServer(
                "managed-" + executable,
                displayName,
                language,
                command,
                workspaceRoot,
                Map.of(),
                environment);
    }

    /**
     * Prepends the folder to this process's PATH. For example, "/b/node-runtime/current/bin" with
     * PATH "/usr/bin" gives "/b/node-runtime/current/bin:/usr/bin" on Unix.
     */
    private Map<String, String> pathEnvironment(Path extra) {
        if (extra == null) {
            return Map.of();
        }
        String current = System.getenv("PATH");
        String value = extra.toString();
        if (current != null && !current.isBlank()) {
            value = value + File.pathSeparator + current;
        }
        return Map.of("PATH", value);
    }

    private String targetForLanguage(String language) {
        if (language == null || language.isBlank()) {
            return null;
        }
        // Matching ignores case, so "TypeScript" and "typescript" both map to the node target.
        return switch (language.toLowerCase(Locale.ROOT)) {
            case "javascript", "typescript", "json", "yaml", "python" -> NODE_TARGET;
            default -> null;
        };
    }

    private String targetDescription(String target) {
        return switch (target) {
            case NODE_TARGET -> "Shared support";
            default -> "LSP";
        };
    }

    private String targetPromptDetail(String target) {
        return switch (target) {
            case NODE_TARGET -> "Shared support available";
            default -> "Install LSP support";
        };
    }

    private String targetPromptMarkdown(String target) {
        return switch (target) {
            case NODE_TARGET -> "Do you want to install error detection?\n\nIt works for `JSON`, `YAML`, `JavaScript`, `TypeScript`, and `Python`.";
            default -> "Install managed LSP support now?";
        };
    }

    /**
     * For example, version "vX.Y.Z" on 64-bit Linux gives "node-vX.Y.Z-linux-x64.tar.xz". These
     * three suffixes are exactly the ones extractArchive handles.
     */
    private String nodeArchiveFileName(String version) {
        String arch = normalizedArch();
        if (WINDOWS) {
            return "node-" + version + "-win-" + arch + ".zip";
        }
        if (isMac()) {
            return "node-" + version + "-darwin-" + arch + ".tar.gz";
        }
        return "node-" + version + "-linux-" + arch + ".tar.xz";
    }

    private String normalizedArch() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // This test must come first: "aarch64" also contains "64" and would otherwise become x64.
        // amd64 and x86_64 map to x64, and 32-bit values throw, which fails the install.
        if (arch.contains("aarch64") || arch.contains("arm64")) {
            return "arm64";
        }
        if (arch.contains("64")) {
            return "x64";
        }
        throw new IllegalStateException("Unsupported architecture: " + arch);
    }

    private boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    }

    private boolean isValidNodeToolsInstall() {
        Path bin = nodeToolsDir().resolve("node_modules").resolve(".bin");
        return Files.exists(bin.resolve(WINDOWS ? "typescript-language-server.cmd" : "typescript-language-server"))
                && Files.exists(bin.resolve(WINDOWS ? "vscode-json-language-server.cmd" : "vscode-json-language-server"))
                && Files.exists(bin.resolve(WINDOWS ? "yaml-language-server.cmd" : "yaml-language-server"))
                && Files.exists(bin.resolve(WINDOWS ? "pyright-langserver.cmd" : "pyright-langserver"));
    }

    private void prependPath(ProcessBuilder builder, Path extraDir) {
        if (extraDir == null) {
            return;
        }
        // Uses the builder's PATH when it has one, otherwise the process PATH. The extra folder is
        // placed first so it wins lookups.
        String current = builder.environment().getOrDefault("PATH", System.getenv("PATH"));
        String value = extraDir.toString();
        if (current != null && !current.isBlank()) {
            value = value + File.pathSeparator + current;
        }
        builder.environment().put("PATH", value);
    }

    /**
     * Walks PATH entries in order and returns the first existing match as an absolute, normalized
     * path, or null when PATH is unset or blank.
     */
    private String resolveExecutable(String executable) {
        String pathValue = System.getenv("PATH");
        if (pathValue == null || pathValue.isBlank()) {
            return null;
        }
        // PATHEXT falls back to a fixed list when unset. Outside Windows a single empty extension
        // means only the bare name is tried.
        String[] extensions = WINDOWS
                ? Objects.toString(System.getenv("PATHEXT"), ".EXE;.CMD;.BAT;.COM").split(";")
                : new String[] { "" };
        boolean hasExtension = executable.contains(".");
        for (String segment : pathValue.split(File.pathSeparator)) {
            if (segment == null || segment.isBlank()) {
                continue;
            }
            Path folder = Path.of(segment);
            if (!Files.isDirectory(folder)) {
                continue;
            }
            // On Windows a name with no dot tries each extension in lower case, then upper case,
            // before the bare name. "npm.cmd" already has a dot, so only that exact name is tried.
            if (WINDOWS && !hasExtension) {
                for (String extension : extensions) {
                    Path candidate = folder.resolve(executable + extension.toLowerCase(Locale.ROOT));
                    if (Files.exists(candidate)) {
                        return candidate.toAbsolutePath().normalize().toString();
                    }
                    candidate = folder.resolve(executable + extension.toUpperCase(Locale.ROOT));
                    if (Files.exists(candidate)) {
                        return candidate.toAbsolutePath().normalize().toString();
                    }
                }
            }
            Path candidate = folder.resolve(executable);
            if (Files.exists(candidate)) {
                return candidate.toAbsolutePath().normalize().toString();
            }
        }
        return null;
    }

    private String readProcessOutput(InputStream stream) throws IOException {
        // Decodes with the platform default charset. readAllBytes returns only after the process
        // closes its output.
        return new String(stream.readAllBytes());
    }

    private String readProcessOutputUnchecked(Process process) {
        try {
            return readProcessOutput(process.getInputStream());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void extractArchive(Path archive, Path destination) throws IOException {
        Files.createDirectories(destination);
        // The format is chosen from the lower-cased file name suffix. Any other suffix raises an
        // IOException.
        String name = archive.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".zip")) {
            unzip(archive, destination);
            return;
        }
        if (name.endsWith(".tar.gz")) {
            untarGz(archive, destination);
            return;
        }
        if (name.endsWith(".tar.xz")) {
            untarXz(archive, destination);
            return;
        }
        throw new IOException("Unsupported archive: " + archive.getFileName());
    }

    private void unzip(Path archive, Path destination) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                // Each entry is normalized and must stay under the destination. For example,
                // "../x" resolves outside it and aborts the whole extraction.
                Path target = destination.resolve(entry.getName()).normalize();
                if (!target.startsWith(destination)) {
                    throw new IOException("Unsafe zip entry: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    // Copying from the zip stream reads only the current entry's bytes.
                    // REPLACE_EXISTING lets a re-extraction overwrite files.
                    Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
                }
                zin.closeEntry();
            }
        }
    }

    private void untarGz(Path archive, Path destination) throws IOException {
        try (
                InputStream in = Files.newInputStream(archive);
                GzipCompressorInputStream gzip = new GzipCompressorInputStream(in);
                TarArchiveInputStream tar = new TarArchiveInputStream(gzip)
        ) {
            untar(tar, destination);
        }
    }

    private void untarXz(Path archive, Path destination) throws IOException {
        try (
                InputStream in = Files.newInputStream(archive);
                XZCompressorInputStream xz = new XZCompressorInputStream(in);
                TarArchiveInputStream tar = new TarArchiveInputStream(xz)
        ) {
            untar(tar, destination);
        }
    }

    private void untar(TarArchiveInputStream tar, Path destination) throws IOException {
        TarArchiveEntry entry;
        while ((entry = tar.getNextEntry()) != null) {
            // The same containment rule as unzip applies to tar entries.
            Path target = destination.resolve(entry.getName()).normalize();
            if (!target.startsWith(destination)) {
                throw new IOException("Unsafe tar entry: " + entry.getName());
            }
            if (entry.isDirectory()) {
                Files.createDirectories(target);
                continue;
            }
            Files.createDirectories(target.getParent());
            // Symbolic links are recreated with their link name as stored, so relative links
            // resolve against the link's own folder. Any existing file at that path is removed
            // first.
            if (entry.isSymbolicLink()) {
                Files.deleteIfExists(target);
                Files.createSymbolicLink(target, Paths.get(entry.getLinkName()));
                continue;
            }
            Files.copy(tar, target, StandardCopyOption.REPLACE_EXISTING);
            // Files.copy does not carry tar modes over, so without this bin/node would not run.
            // Any execute bit counts: 0755 & 0111 = 0111, which is non-zero.
            if ((entry.getMode() & 0111) != 0) {
                target.toFile().setExecutable(true);
            }
        }
    }

    private Path normalizeExtractedRoot(Path extractionDir) throws IOException {
        // A single directory child, such as the archive's top folder, becomes the root. Otherwise
        // the extraction folder itself is the root.
        try (Stream<Path> stream = Files.list(extractionDir)) {
            List<Path> children = stream.toList();
            if (children.size() == 1 && Files.isDirectory(children.getFirst())) {
                return children.getFirst();
            }
            return extractionDir;
        }
    }

    private void replaceDirectory(Path source, Path target) throws IOException {
        // The old folder is deleted first because Files.move cannot replace a non-empty directory.
        // Source and target both lie under baseDir.
        deleteIfExists(target);
        Files.createDirectories(target.getParent());
        Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
    }

    private void deleteIfExists(Path path) throws IOException {
        if (path == null || !Files.exists(path)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse order lists deeper paths before their parents, so each folder is empty by
            // the time it is deleted.
            walk.sorted(Comparator.reverseOrder()).forEach(current -> {
                try {
                    Files.deleteIfExists(current);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (RuntimeException e) {
            // The lambda cannot throw a checked exception, so the IOException is unwrapped here to
            // keep the method's declared contract.
            if (e.getCause() instanceof IOException io) {
                throw io;
            }
            throw e;
        }
    }

    private void deleteQuietly(Path path) {
        try {
            deleteIfExists(path);
        } catch (Exception ignored) {
        }
    }

    /**
     * Each managed folder has a "current" subfolder that replaceDirectory and the tools install
     * replace as a whole.
     */
    private Path downloadsDir() {
        return baseDir.resolve("downloads");
    }

    private Path nodeRuntimeDir() {
        return baseDir.resolve("node-runtime").resolve("current");
    }

    private Path nodeToolsDir() {
        return baseDir.resolve("node-tools").resolve("current");
    }

    private void downloadWithProgress(String url, Path target, String message, TargetState state) {
        // The callback may run off the screen thread. detail is written directly, while the
        // notification update is queued through the screen manager.
        FileTransferProgress progress = new FileTransferProgress(0);
        HttpUtils.downloadFile(url, target, (transferred, total) -> {
            progress.update(transferred, total);
            state.detail = message + " • " + progress.formatProgress();
            ScreenManager.getInstance().execute(() -> updateNotification(
                    state, NOTIFICATION_TITLE, state.detail, Notification.Type.INFO, true, false,
                    progress.getPercentage(), 100));
        }).join();
    }

    private void updateInstallDetail(TargetState state, String detail) {
        // detail is visible at once to getDetail on any thread. The notification catches up when
        // the queued task runs.
        state.detail = detail;
        ScreenManager.getInstance().execute(() -> updateNotification(state, NOTIFICATION_TITLE, detail, Notification.Type.INFO, true, false));
    }

    private void applyPromptPreference(boolean disablePrompts) {
        // Does nothing unless prompts are to be disabled. Otherwise it writes the setting, saves
        // it and applies it.
        if (!disablePrompts) {
            return;
        }
        RebaseConfigManager configManager = getConfigManager();
        if (configManager == null) {
            return;
        }
        configManager.setLspShowSetupPrompts(false);
        configManager.save();
        configManager.apply();
    }

    private RebaseConfigManager getConfigManager() {
        try {
            // Any failure to reach the config manager gives null, which skips saving the
            // preference.
            return Rebase.get().getConfigManager();
        } catch (Exception ignored) {
            return null;
        }
    }

    private void updateNotification(TargetState state, String message, String description, Notification.Type type, boolean loading, boolean autoSlideOut) {
        // -1 for both values means no progress bar, because only a positive total adds one.
        updateNotification(state, message, description, type, loading, autoSlideOut, -1, -1);
    }

    private void updateNotification(TargetState state, String message, String description, Notification.Type type, boolean loading, boolean autoSlideOut, int progressCurrent, int progressTotal) {
        // A new notification is built when none exists, for example after removeManagedSupport
        // cleared it during an install. Otherwise the existing one is updated in place and
        // committed.
        if (state.notification == null) {
            Notification.Builder builder = new Notification.Builder()
                    .message(message)
                    .description(description)
                    .type(type)
                    .loading(loading)
                    .autoSlideOut(autoSlideOut);
            if (progressTotal > 0) {
                builder.progress(progressCurrent, progressTotal);
            }
            state.notification = builder.build();
            return;
        }
        Notification.Updater updater = state.notification.update()
                .message(message)
                .description(description)
                .type(type)
                .loading(loading)
                .autoSlideOut(autoSlideOut);
        if (progressTotal > 0) {
            updater.progress(progressCurrent, progressTotal);
        }
        updater.commit();
    }

    @Override
    public void close() {
        // Hides open popups and drops listeners and notification references before the map is
        // emptied.
        for (TargetState state : targetStates.values()) {
            if (state.popup != null) {
                state.popup.hide();
            }
            state.readyListeners.clear();
            state.notification = null;
        }
        targetStates.clear();
    }

    /**
     * A target moves from IDLE to WAITING_CONSENT, then to INSTALLING or DECLINED, and from
     * INSTALLING to READY or FAILED. READY can also be set straight from IDLE when the tools are
     * found on disk.
     */
    public enum ProvisionState {
        IDLE,
        WAITING_CONSENT,
        INSTALLING,
        READY,
        FAILED,
        DECLINED
    }

    /**
     * Fields are volatile because background code writes them, such as detail during downloads and
     * npm steps, while the screen thread reads them. The copy-on-write list tolerates listeners
     * added while it is being iterated.
     */
    private static final class TargetState {
        private final CopyOnWriteArrayList<Runnable> readyListeners = new CopyOnWriteArrayList<>();
        private volatile ProvisionState state = ProvisionState.IDLE;
        private volatile String detail = "";
        private volatile PopupWidget popup;
        private volatile Notification notification;
    }

    /**
     * npmPath drives the install command, and pathPrefix is the folder prepended to PATH for npm
     * and the language servers.
     */
    private record ToolRuntime(Path nodePath, Path npmPath, Path pathPrefix, boolean managed) {
    }
}
