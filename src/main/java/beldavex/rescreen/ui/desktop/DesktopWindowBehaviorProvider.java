package beldavex.rescreen.ui.desktop;

import beldavex.rescreen.ui.core.Screen;

/**
 * Optional per-screen behavior for desktop window mode.
 *
 * Implement this on a {@link beldavex.rescreen.ui.core.Screen} to control whether it can be opened as a desktop window,
 * and whether multiple instances should merge into one window.
 */
public interface DesktopWindowBehaviorProvider {

    /**
     * The interface enforces none of these constants; it only reports the choice through
     * getDesktopWindowBehavior.
     */
    enum DesktopWindowBehavior {
        /** Default behavior: new screen becomes the active desktop window. */
        DEFAULT_REPLACE,
        /** At most one instance of this screen may be managed by desktop windows at a time. */
        SINGLETON,
        /** If an instance already exists in desktop windows, it will be reused instead of opened again. */
        MERGE_INTO_EXISTING
    }

    /**
     * Whether this screen is allowed to be used in desktop window mode.
     * Default: true.
     */
    default boolean allowDesktopWindow() {
        // Every method has a default, so a screen can implement this interface and override only
        // what it needs.
        return true;
    }

    /**
     * Desired behavior when opening in desktop window mode.
     * Default: DEFAULT_REPLACE.
     */
    default DesktopWindowBehavior getDesktopWindowBehavior() {
        return DesktopWindowBehavior.DEFAULT_REPLACE;
    }

    /**
     * Called when merge behavior is enabled and an existing window is found.
     * Override if you want to reuse existing state (e.g., selected tab).
     */
    default boolean mergeIntoExistingDesktopWindow(Screen existingScreen) {
        // The default returns false without touching existingScreen; only an override can carry
        // state across.
        return false;
    }

    /**
     * Called when this screen switches into or out of desktop window mode.
     */
    default void onDesktopModeChanged(boolean enabled) {
        // no-op
    }

    /**
     * Called when the desktop window of this screen is activated.
     */
    default void onDesktopWindowActivated() {};

    /**
     * Called right before a desktop-window managed screen is closed.
     */
    default void onDesktopWindowClosing() {};

    /**
     * If true, closing this screen should be routed through the desktop windows overlay.
     * Default: true.
     */
    default boolean closeThroughDesktopOverlay() {
        return true;
    }
}
