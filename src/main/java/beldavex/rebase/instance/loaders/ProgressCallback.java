package beldavex.rebase.instance.loaders;

/**
 * During installs this is called from the IO executor's thread, not the caller's.
 */
@FunctionalInterface
public interface ProgressCallback {
    /** {@code percent} is 0-100, or negative when unknown. */
    void onProgress(String status, int percent);
}
