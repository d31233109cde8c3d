/*
 * Keeps a row of task buttons in a ReScreen header in step with the windows of the desktop windows
 * overlay, with one button per app key. Windows are grouped by a key taken from the app id, then
 * the screen's desktop app id, then the screen class name. Each refresh removes buttons whose
 * group is gone and updates pinned buttons and per-group buttons. It then reinserts the group
 * buttons into the header's left list as one run at insertIndex, and hides any that would cross
 * the reserved right edge. Overlay window events, pinApp and attach all lead to refresh. Button
 * hover and click open a shared thumbnails popup, or minimize and restore a window.
 */
package beldavex.rescreen.ui.desktop;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.IntSupplier;

import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.screens.DesktopWindowsOverlay;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.ScreenWindowWidget;

/**
 * Convenience helper for adding a simple "task button" row into a ReScreen's header.
 *
 * Features:
 * - Lazily attaches to the overlay (safe to call before the overlay exists)
 * - One button per "app key" (appId / screen id / class name)
 * - Click on a single-window app toggles minimize/restore
 * - Hover shows a thumbnail preview popup near the button
 * - Pinning allows arbitrary shortcuts: key + button + launch action
 */
public class DesktopTaskbarHelper implements DesktopWindowsOverlay.DesktopWindowListener {

    private final ReScreen screen;
    private final ReScreen.HeaderBuilder header;

    // Index where the first task button should be inserted in the left buttons list.
    private final int insertIndex;

    /**
     * Overlay whose listener list holds this helper; null until attach or refresh finds one from
     * ScreenManager.
     */
    private DesktopWindowsOverlay overlay;
    /**
     * App key to button for window groups that are not pinned; iteration order is the order the
     * buttons are inserted into the header.
     */
    private final LinkedHashMap<String, IconButton> taskButtons = new LinkedHashMap<>();

    /**
     * Pinned shortcuts by key; their buttons are never stored in taskButtons, so header sync and
     * width clamping leave them alone.
     */
    private final LinkedHashMap<String, PinnedApp> pinnedApps = new LinkedHashMap<>();
    private final DesktopWindowThumbnailsWidget thumbnailsWidget = new DesktopWindowThumbnailsWidget();
    private Screen desktopUiOverlay;
    /**
     * Key of the group the thumbnails popup was last opened for; a second click on the same key
     * closes it, and refresh hides the popup when this group disappears.
     */
    private String activePreviewKey;
    /**
     * Set once this helper has been added as a listener, so detach removes it only in that case.
     */
    private boolean attached;

    /**
     * Width to keep free at the header's right edge, read again on every refresh; negative values
     * count as zero.
     */
    private final IntSupplier rightReservedWidthSupplier;

    public DesktopTaskbarHelper(ReScreen screen, ReScreen.HeaderBuilder header, int insertIndex) {
        this(screen, header, insertIndex, () -> 0);
    }

    public DesktopTaskbarHelper(ReScreen screen, ReScreen.HeaderBuilder header, int insertIndex, IntSupplier rightReservedWidthSupplier) {
        this.screen = Objects.requireNonNull(screen);
        this.header = Objects.requireNonNull(header);
        // A negative index is treated as 0; an index past the end of the header list is clamped
        // again at each sync.
        this.insertIndex = Math.max(0, insertIndex);
        this.rightReservedWidthSupplier = rightReservedWidthSupplier != null ? rightReservedWidthSupplier : () -> 0;
    }

    /**
     * Can be called again later: it rebinds to the overlays ScreenManager reports now, then
     * refreshes.
     */
    public void attach() {
        DesktopWindowsOverlay nextOverlay = ScreenManager.getInstance().getDesktopWindowsOverlay();
        // When the overlay has changed, the listener is moved from the old overlay to the new one
        // so events keep arriving from one overlay.
        if (overlay != nextOverlay) {
            if (overlay != null) {
                overlay.removeListener(this);
            }
            overlay = nextOverlay;
        }
        if (overlay != null) {
            overlay.addListener(this);
            attached = true;
        }

        Screen nextDesktopUiOverlay = ScreenManager.getInstance().getDesktopUiOverlay();
        // When the desktop UI overlay changes, the popup and task buttons leave the old host; the
        // buttons are re-added to the new host during refresh's header sync.
        if (desktopUiOverlay != nextDesktopUiOverlay) {
            if (desktopUiOverlay != null) {
                desktopUiOverlay.remove(thumbnailsWidget);
                for (IconButton b : taskButtons.values()) {
                    desktopUiOverlay.remove(b);
                }
            }
            desktopUiOverlay = nextDesktopUiOverlay;
        }
        // The contains check keeps the popup from being added to the same host twice across
        // repeated attach calls.
        if (desktopUiOverlay != null && !desktopUiOverlay.widgets.contains(thumbnailsWidget)) {
            desktopUiOverlay.addDrawableChild(thumbnailsWidget);
        }
        refresh();
    }

    /** Register an arbitrary pinned shortcut. */
    public void pinApp(String key, IconButton button, Runnable launchAction, String baseHint) {
        // Blank keys and null buttons are ignored; pinning an existing key replaces its entry.
        if (key == null || key.isBlank() || button == null) return;
        pinnedApps.put(key, new PinnedApp(button, launchAction, baseHint));
        wireTaskButton(button, key, true);
        refresh();
    }

    /**
     * Only the group buttons in taskButtons are taken out of the header and their host; pinned
     * buttons stay where the caller placed them.
     */
    public void detach() {
        if (overlay != null && attached) {
            overlay.removeListener(this);
        }
        overlay = null;
        attached = false;
        if (desktopUiOverlay != null) {
            desktopUiOverlay.remove(thumbnailsWidget);
        }
        thumbnailsWidget.hide();
        for (IconButton b : taskButtons.values()) {
            removeTaskButtonFromHost(b);
            header.leftButtons.removeIf(w -> w == b);
        }
        taskButtons.clear();
        desktopUiOverlay = null;
        header.requestLayoutUpdate();
    }

    /**
     * Buttons go on the desktop UI overlay when one exists, and otherwise on the screen itself.
     */
    private void addTaskButtonToHost(IconButton button) {
        if (button == null) return;
        if (desktopUiOverlay != null) {
            desktopUiOverlay.addDrawableChild(button);
            return;
        }
        screen.addDrawableChild(button);
    }

    /**
     * Checks both hosts, because a button may have been added to the screen before a desktop UI
     * overlay existed.
     */
    private void removeTaskButtonFromHost(IconButton button) {
        if (button == null) return;
        if (desktopUiOverlay != null && desktopUiOverlay.widgets.contains(button)) {
            desktopUiOverlay.remove(button);
        }
        if (screen.widgets.contains(button)) {
            screen.remove(button);
        }
    }

    @Override
    public void windowOpened(ScreenWindowWidget window) {
        // Every overlay event does the same thing: it passes a full refresh to
        // ScreenManager.execute instead of running it here.
        ScreenManager.getInstance().execute(this::refresh);
    }

    @Override
    public void windowClosed(ScreenWindowWidget window) {
        ScreenManager.getInstance().execute(this::refresh);
    }

    @Override
    public void windowActivated(ScreenWindowWidget window) {
        ScreenManager.getInstance().execute(this::refresh);
    }

    @Override
    public void windowMinimized(ScreenWindowWidget window) {
        ScreenManager.getInstance().execute(this::refresh);
    }

    @Override
    public void windowRestored(ScreenWindowWidget window) {
        ScreenManager.getInstance().execute(this::refresh);
    }

    /**
     * Looks up the overlay lazily, so a helper that was attached before any overlay existed starts
     * tracking as soon as one appears.
     */
    private void refresh() {
        if (overlay == null) {
            overlay = ScreenManager.getInstance().getDesktopWindowsOverlay();
            if (overlay != null) {
                overlay.addListener(this);
                attached = true;
            }
        }
        if (overlay == null) return;

        // LinkedHashMap keeps groups in the overlay's window order, so new buttons appear in the
        // order their first window was listed.
        Map<String, List<ScreenWindowWidget>> grouped = new LinkedHashMap<>();
        for (ScreenWindowWidget window : overlay.getWindows()) {
            String key = getTaskKey(window);
            grouped.computeIfAbsent(key, k -> new ArrayList<>()).add(window);
        }

        // Remove task buttons for keys that no longer exist
        List<String> removedKeys = new ArrayList<>();
        // Keys are collected first and removed afterwards, so taskButtons is not changed while its
        // key set is being iterated.
        for (String key : taskButtons.keySet()) {
            if (!grouped.containsKey(key)) removedKeys.add(key);
        }
        for (String key : removedKeys) {
            IconButton b = taskButtons.remove(key);
            if (b != null) {
                removeTaskButtonFromHost(b);
                header.leftButtons.removeIf(w -> w == b);
            }
        }

        // Update / create buttons
        // 1) pinned shortcuts
        for (Map.Entry<String, PinnedApp> e : pinnedApps.entrySet()) {
            String key = e.getKey();
            PinnedApp pinned = e.getValue();
            // Pinned keys with no open windows get an empty list, so their hint falls back to the
            // base hint and the count label is blank.
            List<ScreenWindowWidget> windows = grouped.getOrDefault(key, List.of());
            updateTaskButton(pinned.button(), key, windows, true);
        }

        // 2) windows grouped by app key
        for (Map.Entry<String, List<ScreenWindowWidget>> e : grouped.entrySet()) {
            String key = e.getKey();
            List<ScreenWindowWidget> windows = e.getValue();
            // A pinned key never also gets a group button, even while its windows are open.
            if (pinnedApps.containsKey(key)) continue;

            IconButton btn = taskButtons.get(key);
            if (btn == null) {
                btn = createTaskButton(key, windows);
                taskButtons.put(key, btn);
            }
            updateTaskButton(btn, key, windows, false);
        }

        // If preview is showing for removed app, hide.
        if (activePreviewKey != null && !grouped.containsKey(activePreviewKey)) {
            activePreviewKey = null;
            thumbnailsWidget.hide();
        }

        // Sync sets every group button visible, so the clamp must run after it to hide the ones
        // that do not fit.
        syncTaskButtonsToHeader();
        clampTaskButtonsToAvailableSpace();

        header.requestLayoutUpdate();
    }

    /**
     * Removes all group buttons by identity and reinserts them one after another, so they stay
     * contiguous and in taskButtons order. Example: with insertIndex 1 and two group buttons A and
     * B, the header becomes [first, A, B, rest...].
     */
    private void syncTaskButtonsToHeader() {
        header.leftButtons.removeIf(w -> w instanceof IconButton btn && taskButtons.containsValue(btn));
        int currentInsert = Math.min(insertIndex, header.leftButtons.size());
        for (IconButton button : taskButtons.values()) {
            button.visible = true;
            header.leftButtons.add(currentInsert++, button);
            addTaskButtonToHost(button);
        }
    }

    /**
     * Walks the header's left widgets with a 5-pixel gap, starting 5 pixels in. Example: screen
     * width 300 and 40 reserved give a limit of 255, so an 18-wide task button at leftX 240 fits
     * (258 > 255 fails only at leftX 238 or more). Hidden buttons take no space, so a later,
     * narrower button can still fit.
     */
    private void clampTaskButtonsToAvailableSpace() {
        int reservedRight = Math.max(0, rightReservedWidthSupplier.getAsInt());
        int availableRightX = screen.getWidth() - 5 - reservedRight;
        // A limit of zero or less means no usable width, and visibility is left as sync set it.
        if (availableRightX <= 0) return;

        int gap = 5;
        int leftX = 5;
        for (int i = 0; i < header.leftButtons.size(); i++) {
            AnimatedWidget widget = header.leftButtons.get(i);
            if (!widget.visible) continue;
            // Only group buttons can be hidden here; other header widgets always take their width.
            if (widget instanceof IconButton btn && taskButtons.containsValue(btn)) {
                boolean fits = leftX + widget.getWidth() <= availableRightX;
                widget.visible = fits;
                if (fits) leftX += widget.getWidth() + gap;
                continue;
            }
            leftX += widget.getWidth() + gap;
        }
    }

    /**
     * Title and icon come from the group's first window; an image icon is preferred, and the icon
     * path is only looked up when there is no image.
     */
    private IconButton createTaskButton(String key, List<ScreenWindowWidget> windows) {
        String title = getAppTitle(windows);
        BufferedImage icon = getAppIcon(windows);
        String iconPath = (icon == null) ? getAppIconPath(windows) : null;

        IconButton.Builder b = new IconButton.Builder()
                .size(18, 18)
                .iconSize(16)
                .iconPadding(2)
                .autoWidthOnTextChange(true)
                .scissorText(true)
                .hint(title)
                .onClick(() -> onTaskButtonClicked(key, null));

        if (icon != null) {
            b.image(icon);
        } else {
            // getAppIconPath already falls back to change.png, so this fallback applies only when
            // it returns null for an empty group.
            b.imagePath(iconPath != null ? iconPath : "change.png");
        }

        IconButton btn = b.build();

        // If this app has exactly one window, set its taskbar anchor to this button
        // so open animations originate from the taskbar icon.
        if (windows != null && windows.size() == 1) {
            // At creation the button has not been laid out in the header yet, so the anchor uses
            // its built position; updateTaskButton sets the anchor again on each refresh.
            ScreenWindowWidget w = windows.getFirst();
            if (w != null) {
                w.setTaskbarAnchor(btn.getX(), btn.getY(), btn.getWidth(), btn.getHeight());
                // If this window was just added, mark for open animation from taskbar
                w.markOpenAnimationPendingWithAnchor(btn.getX(), btn.getY(), btn.getWidth(), btn.getHeight());
            }
        }
         // Adds hover preview and replaces the builder's click handler with the same unpinned
         // behaviour.
         wireTaskButton(btn, key, false);
         return btn;
     }

     /**
      * Hint precedence is the group's title, then the pinned base hint, then the button's current
      * hint.
      */
     private void updateTaskButton(IconButton btn, String key, List<ScreenWindowWidget> windows, boolean pinned) {
         String title = (windows == null || windows.isEmpty()) ? null : getAppTitle(windows);
         String baseHint = pinned ? pinnedApps.get(key).baseHint() : null;
         btn.setHint(title != null ? title : (baseHint != null ? baseHint : btn.hint));

         String label = "";
         // The label is the window count only for two or more windows; for example, three windows
         // show "3", and one or none show an empty label.
         if (windows != null && windows.size() > 1) label = String.valueOf(windows.size());
         btn.setMessage(label);

         // Toggle style based on active window
         ScreenWindowWidget active = (overlay != null) ? overlay.getActiveWindow() : null;
         // Selected only when the overlay's active window belongs to this group and is both
         // visible and not minimized.
         boolean selected = active != null && windows != null && windows.contains(active) && active.isVisible() && !active.isMinimized();
         btn.setSelected(selected);
         btn.selectable = true;
         btn.setAccent(selected ? ThemeManager.getAccent("nice") : ThemeManager.getDefaultAccent());
         // If this app has exactly one window, ensure its taskbar anchor is current.
         if (windows != null && windows.size() == 1) {
             ScreenWindowWidget w = windows.getFirst();
             if (w != null) {
                 w.setTaskbarAnchor(btn.getX(), btn.getY(), btn.getWidth(), btn.getHeight());
             }
         }
    }

    /**
     * Refresh taskbar anchor for the given window (if any).
     */
    public void updateAnchorForWindow(ScreenWindowWidget window) {
        // Pinned buttons are checked before group buttons, the same order used when a click picks
        // an anchor.
        if (overlay == null || window == null) return;
        String key = getTaskKey(window);
        IconButton btn = pinnedApps.containsKey(key) ? pinnedApps.get(key).button() : taskButtons.get(key);
        if (btn == null) return;
        window.setTaskbarAnchor(btn.getX(), btn.getY(), btn.getWidth(), btn.getHeight());
    }

    /**
     * Hover only opens the popup; the popup's own tick closes it once the mouse leaves both the
     * popup and this button.
     */
    private void wireTaskButton(IconButton button, String key, boolean pinned) {
         // Hover preview
         button.addOnHoveredChanged((w, hovered) -> {
             if (!hovered) return;
             if (overlay == null) return;
             // Windows are read again from the overlay at hover time instead of using the group
             // list from the last refresh.
             List<ScreenWindowWidget> windows = getWindowsForKey(key);
             if (windows.isEmpty()) return;
             activePreviewKey = key;
             thumbnailsWidget.showFor(button.getX(), button.getY(), button.getWidth(), button.getHeight(), windows, overlay);
         });

         // Click behavior
         if (pinned) {
             // The pinned entry is read here, so pinApp must put it in pinnedApps before wiring
             // the button.
             PinnedApp p = pinnedApps.get(key);
             button.setOnClick(() -> onTaskButtonClicked(key, p.launchAction()));
         } else {
             button.setOnClick(() -> onTaskButtonClicked(key, null));
         }
     }

    /**
     * Matches windows by the same key function used for grouping, keeping the overlay's order.
     */
    private List<ScreenWindowWidget> getWindowsForKey(String key) {
        if (overlay == null) return List.of();
        List<ScreenWindowWidget> windows = new ArrayList<>();
        for (ScreenWindowWidget w : overlay.getWindows()) {
            if (key.equals(getTaskKey(w))) windows.add(w);
        }
        return windows;
    }

    /**
     * Reacts according to the live window count: no windows runs the launch action (pinned buttons
     * only), one window toggles it, and more than one toggles the thumbnails popup.
     */
    private void onTaskButtonClicked(String key, Runnable pinnedLaunchAction) {
        if (overlay == null) return;

        List<ScreenWindowWidget> windows = getWindowsForKey(key);

         if (windows.isEmpty()) {
             if (pinnedLaunchAction != null) {
                 pinnedLaunchAction.run();
             }
             return;
         }

         // Anchor for animations and for placing the popup; a key with neither a pinned nor a
         // group button does nothing.
         IconButton anchor = pinnedApps.containsKey(key) ? pinnedApps.get(key).button() : taskButtons.get(key);
         if (anchor == null) return;

         // Single window: toggle minimize/restore based on the active window
         if (windows.size() == 1) {
             ScreenWindowWidget w = windows.getFirst();

             ScreenWindowWidget active = overlay.getActiveWindow();

             // Minimized restores, the active window minimizes, and a visible but inactive window
             // is passed to restoreWindow; each case first points the window's taskbar anchor at
             // the button.
             if (w.isMinimized()) {
                 // Animate from this taskbar button.
                 w.setTaskbarAnchor(anchor.getX(), anchor.getY(), anchor.getWidth(), anchor.getHeight());
                 overlay.restoreWindow(w);
             } else if (active == w) {
                 // Animate minimize toward this taskbar button.
                 w.setTaskbarAnchor(anchor.getX(), anchor.getY(), anchor.getWidth(), anchor.getHeight());
                 overlay.minimizeWindow(w);
             } else {
                 // Animate restore from this taskbar button.
                 w.setTaskbarAnchor(anchor.getX(), anchor.getY(), anchor.getWidth(), anchor.getHeight());
                 overlay.restoreWindow(w);
             }
             thumbnailsWidget.hide();
             activePreviewKey = null;
             return;
         }

        // Multiple windows: show/toggle preview popup.
        if (thumbnailsWidget.isShowing() && Objects.equals(activePreviewKey, key)) {
            // A second click on the same multi-window group closes the popup it opened.
            thumbnailsWidget.hide();
            activePreviewKey = null;
            return;
        }
        activePreviewKey = key;
        thumbnailsWidget.showFor(anchor.getX(), anchor.getY(), anchor.getWidth(), anchor.getHeight(), windows, overlay);
    }

    // --- Title/icon helpers ---

    private String getTaskKey(ScreenWindowWidget window) {
        // Key order is the window's app id, then the screen's desktop app id, then the screen
        // class name. Only a window with no screen gets the constant "window", and a null window
        // gets "null".
        if (window == null) return "null";
        String id = window.getAppId();
        if (id != null && !id.isBlank()) return id;
        if (window.getScreen() != null) {
            String aid = window.getScreen().getDesktopAppId();
            if (aid != null && !aid.isBlank()) return aid;
            return window.getScreen().getClass().getName();
        }
        return "window";
    }

    /**
     * Uses the first window only. It tries DesktopAppScreen, then a public getDesktopAppTitle
     * found by reflection, then the window title, and finally "App".
     */
    private String getAppTitle(List<ScreenWindowWidget> windows) {
        if (windows == null || windows.isEmpty()) return "App";
        ScreenWindowWidget w = windows.getFirst();
        if (w.getScreen() instanceof DesktopAppScreen app) {
            String t = app.getDesktopAppTitle();
            if (t != null && !t.isBlank()) return t;
        }
        try {
            // Any failure, including a missing method or a null screen, is caught and falls
            // through to the window title.
            Object result = w.getScreen().getClass().getMethod("getDesktopAppTitle").invoke(w.getScreen());
            if (result instanceof String t && !t.isBlank()) return t;
        } catch (Exception ignored) {
            // no method / scoping restrictions
        }
        String fallback = w.getTitle();
        return (fallback != null && !fallback.isBlank()) ? fallback : "App";
    }

    /**
     * Same lookup order as the title, ending in null so the caller can switch to an icon path.
     */
    private BufferedImage getAppIcon(List<ScreenWindowWidget> windows) {
        if (windows == null || windows.isEmpty()) return null;
        ScreenWindowWidget w = windows.getFirst();
        if (w.getScreen() instanceof DesktopAppScreen app) {
            try {
                BufferedImage img = app.getDesktopAppIcon();
                if (img != null) return img;
            } catch (Exception ignored) {}
        }
        try {
            Object result = w.getScreen().getClass().getMethod("getDesktopAppIcon").invoke(w.getScreen());
            return (result instanceof BufferedImage img) ? img : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns null only for an empty group; a missing, failing or blank reflective result gives
     * change.png.
     */
    private String getAppIconPath(List<ScreenWindowWidget> windows) {
        if (windows == null || windows.isEmpty()) return null;
        ScreenWindowWidget w = windows.getFirst();
        if (w.getScreen() instanceof DesktopAppScreen app) {
            String path = app.getDesktopAppIconPath();
            if (path != null && !path.isBlank()) return path;
        }
        try {
            Object result = w.getScreen().getClass().getMethod("getDesktopAppIconPath").invoke(w.getScreen());
            return (result instanceof String path && !path.isBlank()) ? path : "change.png";
        } catch (Exception ignored) {
            return "change.png";
        }
    }

    /**
     * A pinned shortcut's button, the action run when its key has no open windows, and the hint
     * shown in that case.
     */
    private record PinnedApp(IconButton button, Runnable launchAction, String baseHint) {}
}
