/*
 * Hands out one shared language-server session per workspace root and language for files on a
 * local file system, and relies on a provisioner to find or install managed servers.
 * acquireSession checks the provider type, configuration switches, language and root in turn,
 * returning null as soon as one fails. When managed support is on but a supported language has no
 * server yet, it starts provisioning and returns null, so the caller asks again later, for example
 * from onProvisionReady. close shuts every cached session and then the provisioner.
 */
package beldavex.rebase.ui.screens.editor.lsp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import beldavex.rebase.Rebase;
import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.config.RebaseConfigManager;
import beldavex.rescreen.ui.rescreen.ReScreen;

public class LspManager implements AutoCloseable {
    private final Path configDir;
    private final LspProvisioner provisioner;
    /**
     * computeIfAbsent on this concurrent map builds at most one session per root and language,
     * even under concurrent calls.
     */
    private final Map<SessionKey, LspSession> sessions = new ConcurrentHashMap<>();

    public LspManager(Path configDir) {
        this.configDir = configDir;
        this.provisioner = new LspProvisioner(configDir);
    }

    public LspSession acquireSession(FileSystemProvider provider, Path workspaceRoot, Path filePath, String language) {
        // Short form with no screen and no ready callback, which never forces the setup prompt.
        return acquireSession(null, provider, workspaceRoot, filePath, language, null, false);
    }

    public LspSession acquireSession(ReScreen screen,
                                     FileSystemProvider provider,
                                     Path workspaceRoot,
                                     Path filePath,
                                     String language,
                                     Runnable onProvisionReady,
                                     boolean forcePrompt) {
        // A null provider counts as local.
        if (!isLocalProvider(provider) || filePath == null) {
            return null;
        }

        RebaseConfigManager configManager = getConfigManager();
        if (configManager != null && !configManager.isLspEnabled()) {
            return null;
        }

        String normalizedLanguage = normalizeLanguage(language);
        if (normalizedLanguage == null) {
            return null;
        }

        Path root = resolveWorkspaceRoot(workspaceRoot, filePath);
        if (root == null) {
            return null;
        }

        // With no configuration available, every switch defaults to enabled.
        boolean managedSupportEnabled = configManager == null || configManager.isLspManagedSupportEnabled();
        boolean askBeforeDownload = configManager == null || configManager.isLspAskBeforeDownload();
        boolean showSetupPrompts = configManager == null || configManager.isLspShowSetupPrompts();

        LspResolvedServer managedServer = managedSupportEnabled
                ? provisioner.resolveManagedServer(root, normalizedLanguage)
                : null;

        // Missing managed server for a language the provisioner can supply: provisioning is
        // requested and no session is created yet, so none is cached without a server.
        if (managedSupportEnabled && managedServer == null && provisioner.supportsManagedLanguage(normalizedLanguage)) {
            provisioner.requestProvisionIfNeeded(screen, root, normalizedLanguage, onProvisionReady, forcePrompt, askBeforeDownload, showSetupPrompts);
            return null;
        }

        SessionKey key = new SessionKey(root, normalizedLanguage);
        return sessions.computeIfAbsent(key, ignored -> new LspSession(
                configDir,
                root,
                normalizedLanguage,
                () -> {
                    RebaseConfigManager liveConfig = getConfigManager();
                    if (liveConfig != null && !liveConfig.isLspManagedSupportEnabled()) {
                        return null;
                    }
                    return provisioner.resolveManagedServer(root, normalizedLanguage);
                }
        ));
    }

    public LspProvisioner.ProvisionState getProvisionState(String language) {
        return provisioner.getState(language);
    }

    public String getProvisionDetail(String language) {
        return provisioner.getDetail(language);
    }

    public boolean supportsProvisioning(String language) {
        return provisioner.supportsManagedLanguage(language);
    }

    public boolean isLspEnabled() {
        RebaseConfigManager configManager = getConfigManager();
        return configManager == null || configManager.isLspEnabled();
    }

    public boolean isManagedSupportEnabled() {
        RebaseConfigManager configManager = getConfigManager();
        return configManager == null || configManager.isLspManagedSupportEnabled();
    }

    public void installManagedSupport(ReScreen screen, Runnable onReady, boolean forcePrompt) {
        RebaseConfigManager configManager = getConfigManager();
        boolean askBeforeDownload = configManager == null || configManager.isLspAskBeforeDownload();
        provisioner.installManagedSupport(screen, onReady, forcePrompt, askBeforeDownload, true);
    }

    public boolean isManagedSupportInstalled() {
        return provisioner.isManagedSupportInstalled();
    }

    public boolean isManagedRuntimeInstalled() {
        return provisioner.isManagedRuntimeInstalled();
    }

    public Path getManagedSupportDir() {
        return provisioner.getBaseDir();
    }

    public void removeManagedSupport() {
        provisioner.removeManagedSupport();
    }

    private Path resolveWorkspaceRoot(Path workspaceRoot, Path filePath) {
        Path base = workspaceRoot;
        if (base == null) {
            // Without a workspace root, the file's own folder is used.
            base = filePath.getParent();
        }
        if (base == null) {
            return null;
        }
        Path normalized = base.toAbsolutePath().normalize();
        // A base that is not a directory, such as a file path, falls back to its parent; e.g.
        // /p/src/A.kt becomes /p/src.
        if (Files.isDirectory(normalized)) {
            return normalized;
        }
        Path parent = normalized.getParent();
        return parent != null ? parent : normalized;
    }

    private boolean isLocalProvider(FileSystemProvider provider) {
        if (provider == null) {
            return true;
        }
        String type = provider.getMetadata("type");
        // Missing type metadata counts as local, and the comparison ignores case.
        return type == null || "LOCAL".equalsIgnoreCase(type);
    }

    private String normalizeLanguage(String language) {
        if (language == null || language.isBlank()) {
            return null;
        }
        return switch (language.toLowerCase()) {
            // Only the listed languages are accepted, returned in lower case; e.g. "Kotlin"
            // becomes "kotlin", and any other name yields null.
            case "kotlin", "javascript", "typescript", "json", "yaml", "toml", "xml", "markdown", "html", "css", "shell", "python" -> language.toLowerCase();
            default -> null;
        };
    }

    private RebaseConfigManager getConfigManager() {
        try {
            return Rebase.get().getConfigManager();
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public void close() {
        for (LspSession session : sessions.values()) {
            session.close();
        }
        // Clearing after closing means a later acquireSession builds fresh sessions instead of
        // returning closed ones.
        sessions.clear();
        provisioner.close();
    }

    private record SessionKey(Path root, String language) {}
}
