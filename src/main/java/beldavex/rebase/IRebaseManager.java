package beldavex.rebase;

import java.nio.file.Path;

import beldavex.rebase.config.RebaseConfigManager;
import beldavex.rebase.resource.provider.IResourceProvider;

/** What the self-updater and the resource code need from the running product. */
public interface IRebaseManager {
    /** The product name: "Relaunched" or "Remotely". */
    String getName();

    /**
     * One line for the product's log; Rebase hands it to RebaseLogger.
     */
    void log(String message);

    /** The running jar, or the classes folder when not run from a jar. */
    Path getLauncherJarPath();

    RebaseConfigManager getConfigManager();

    /** The provider whose {@code getName()} equals {@code name} (case-insensitive), or null. */
    IResourceProvider getResourceProvider(String name);
}
