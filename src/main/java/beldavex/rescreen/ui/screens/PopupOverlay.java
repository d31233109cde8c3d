/*
 * Keeps the shown popups and any other overlay widgets in the one inherited widget list, whose
 * order is the stacking order: the last visible popup in the list is the front one. showPopup
 * attaches a popup at its owner's origin and moves it to the end of the list, and hidePopup
 * detaches it and removes it again. Each input event goes first to the non-popup widgets, newest
 * first, and then to the popups, front first. A popup that takes a click becomes the captured
 * popup, and later drag, release and move events go to it wherever the pointer is. Before a popup
 * is drawn or handed input, its origin is refreshed so that it follows its owner's desktop window.
 */
package beldavex.rescreen.ui.screens;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.ScreenWindowWidget;

public class PopupOverlay extends Screen {
    /**
     * Layer given to the front popup; each popup behind it gets one less, via updatePopupLayers.
     */
    private static final int POPUP_BASE_LAYER = 800;
    /**
     * Cached popup for keyboard and focus handling; getActivePopup checks it again before each
     * use.
     */
    private PopupWidget activePopup;
    /**
     * Popup that took the last mouse press and gets drag, release and move events until release;
     * null when no press is held.
     */
    private PopupWidget capturedPopup;

    @Override
    public void init() {
    }

    @Override
    public void renderBackground(IDrawContext context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void renderHandler(IDrawContext context, int mouseX, int mouseY, float delta) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;

        // Layers are reassigned every frame, so the depth always follows the current list order.
        updatePopupLayers();

        for (Widget widget : widgets) {
            if (widget instanceof PopupWidget popup && popup.isVisible()) {
                updatePopupOrigin(popup);
                popup.renderManaged(context, mouseX, mouseY, delta);
            }
        }

        // Non-popup widgets are drawn after the popup bodies, and each popup's hint overlay after
        // both, so hints end up above everything in the overlay.
        for (Widget widget : widgets) {
            if (!(widget instanceof PopupWidget) && widget.isVisible()) {
                widget.render(context, mouseX, mouseY, delta);
            }
        }

        for (Widget widget : widgets) {
            if (widget instanceof PopupWidget popup && popup.isVisible()) {
                popup.renderManagedHintOverlay(context);
            }
        }
    }

    @Override
    public void removed() {
        clearAllPopups();
    }

    public boolean hasOpenPopups() {
        return !widgets.isEmpty();
    }

    /**
     * True while a popup holds the pointer from a press, or when a visible popup lies under the
     * given point.
     */
    public boolean isCapturingPointer(double mouseX, double mouseY) {
        return capturedPopup != null || findTopMostPopupAt(mouseX, mouseY) != null;
    }

    public PopupWidget getActivePopup() {
        // The cached popup is reused only while the overlay still manages it; otherwise the front
        // visible popup, or null, takes its place.
        if (activePopup != null && activePopup.isManagedByOverlay()) {
            return activePopup;
        }
        activePopup = findTopMostPopup();
        return activePopup;
    }

    public void showPopup(PopupWidget popup) {
        if (popup == null) return;
        // The origin is worked out before attaching, so the popup opens at its owner window's
        // content corner, or at (0, 0) when there is no owner or window.
        Screen owner = popup.resolveOwnerScreenForShow();
        OwnerOrigin origin = resolveOwnerOrigin(owner);
        popup.setVisible(true);
        popup.setActive(true);
        // The shared static list gets each popup at most once, even when an open popup is shown
        // again.
        if (!PopupWidget.activePopups.contains(popup)) {
            PopupWidget.activePopups.add(popup);
        }
        popup.attachToOverlay(owner, origin.x(), origin.y());
        // Removing before adding moves a popup that is already open to the end of the list, which
        // makes it the front one.
        widgets.remove(popup);
        widgets.add(popup);
        activePopup = popup;
        // If attaching left the popup unmanaged, it no longer holds the pointer capture.
        if (capturedPopup == popup && !popup.isManagedByOverlay()) capturedPopup = null;
        updatePopupLayers();
    }

    public void hidePopup(PopupWidget popup) {
        if (popup == null) return;
        widgets.remove(popup);
        popup.detachFromOverlay();
        popup.setVisible(false);
        popup.setActive(false);
        PopupWidget.activePopups.remove(popup);
        if (capturedPopup == popup) {
            capturedPopup = null;
        }
        if (activePopup == popup) {
            // When the active popup closes, focus falls to the next visible popup in front, or to
            // null.
            activePopup = findTopMostPopup();
        }
        updatePopupLayers();
    }

    public void clearOwnedPopups(Screen owner) {
        if (owner == null) return;
        // The loop runs backwards because hidePopup removes entries from this list; a forward
        // index would skip the entry after each removal.
        for (int i = widgets.size() - 1; i >= 0; i--) {
            if (widgets.get(i) instanceof PopupWidget popup && popup.getOwnerScreen() == owner) {
                hidePopup(popup);
            }
        }
    }

    public void clearAllPopups() {
        for (int i = widgets.size() - 1; i >= 0; i--) {
            if (widgets.get(i) instanceof PopupWidget popup) {
                hidePopup(popup);
            }
        }
        // After every popup is hidden, the clear also drops the non-popup widgets, and both
        // references are reset.
        widgets.clear();
        activePopup = null;
        capturedPopup = null;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!hasOpenPopups()) return false;
        for (int i = widgets.size() - 1; i >= 0; i--) {
            if (widgets.get(i) instanceof PopupWidget) continue;
            if (widgets.get(i).mouseClicked(mouseX, mouseY, button)) return true;
        }
        for (int i = widgets.size() - 1; i >= 0; i--) {
            if (widgets.get(i) instanceof PopupWidget popup && popup.isVisible()) {
                updatePopupOrigin(popup);
                // The front popup is noted before the click so that a popup opened by this click
                // can be detected.
                PopupWidget front = findTopMostPopup();
                if (popup.mouseClickedManaged(mouseX, mouseY, button)) {
                    if (popup.isManagedByOverlay()) {
                        // A popup shown by this click stays in front of the one clicked
                        if (findTopMostPopup() == front) bringToFront(popup);
                        activePopup = findTopMostPopup();
                        capturedPopup = popup;
                    } else {
                        activePopup = findTopMostPopup();
                        capturedPopup = null;
                    }
                    return true;
                }
            }
        }
        // No popup took the click, so the active popup's focus is cleared and any capture ends.
        PopupWidget popup = getActivePopup();
        if (popup != null) popup.clearFocus();
        capturedPopup = null;
        // Outside desktop mode, clicks that miss every popup are still swallowed
        return !Config.desktopMode;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (!hasOpenPopups()) return false;
        for (int i = widgets.size() - 1; i >= 0; i--) {
            if (widgets.get(i) instanceof PopupWidget) continue;
            // Every non-popup widget gets onRelease, even those that do not take the release.
            widgets.get(i).onRelease(mouseX, mouseY);
            if (widgets.get(i).mouseReleased(mouseX, mouseY, button)) {
                return true;
            }
        }
        // Only the captured popup gets the release, even when the pointer has left it; the event
        // is consumed and the capture ends.
        if (capturedPopup != null) {
            PopupWidget popup = capturedPopup;
            updatePopupOrigin(popup);
            popup.onReleaseManaged(mouseX, mouseY);
            popup.mouseReleasedManaged(mouseX, mouseY, button);
            capturedPopup = null;
            activePopup = findTopMostPopup();
            return true;
        }
        return !Config.desktopMode;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (!hasOpenPopups()) return false;
        for (int i = widgets.size() - 1; i >= 0; i--) {
            if (widgets.get(i) instanceof PopupWidget) continue;
            if (widgets.get(i).mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) return true;
        }
        if (capturedPopup != null) {
            updatePopupOrigin(capturedPopup);
            // Only a popup holding a press gets drag events, and its own answer is returned, so an
            // unhandled drag on it is not swallowed.
            return capturedPopup.mouseDraggedManaged(mouseX, mouseY, button, deltaX, deltaY);
        }
        return !Config.desktopMode;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (!hasOpenPopups()) return false;
        for (int i = widgets.size() - 1; i >= 0; i--) {
            if (widgets.get(i) instanceof PopupWidget) continue;
            // Coordinates are cut to int, and only the vertical scroll amount is passed on.
            if (widgets.get(i).mouseScrolled((int) mouseX, (int) mouseY, verticalAmount)) return true;
        }
        for (int i = widgets.size() - 1; i >= 0; i--) {
            if (widgets.get(i) instanceof PopupWidget popup && popup.isVisible()) {
                updatePopupOrigin(popup);
                if (popup.mouseScrolledManaged((int) mouseX, (int) mouseY, verticalAmount)) return true;
            }
        }
        return !Config.desktopMode;
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        if (!hasOpenPopups()) return;
        // A held capture takes the move; otherwise it goes to the front popup under the cursor, if
        // any.
        PopupWidget popup = capturedPopup != null ? capturedPopup : findTopMostPopupAt(mouseX, mouseY);
        if (popup != null) {
            updatePopupOrigin(popup);
            popup.mouseMovedManaged(mouseX, mouseY);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        for (int i = widgets.size() - 1; i >= 0; i--) {
            if (widgets.get(i) instanceof PopupWidget) continue;
            if (widgets.get(i).keyPressed(keyCode, scanCode, modifiers)) return true;
        }
        PopupWidget popup = getActivePopup();
        if (popup == null) return false;
        updatePopupOrigin(popup);
        // With no focused widget in the active popup, the key is still consumed so that it does
        // not reach the screens beneath.
        if (popup.hasFocusedWidget()) {
            return popup.keyPressedManaged(keyCode, scanCode, modifiers);
        }
        return true;
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        for (int i = widgets.size() - 1; i >= 0; i--) {
            if (widgets.get(i) instanceof PopupWidget) continue;
            if (widgets.get(i).keyReleased(keyCode, scanCode, modifiers)) return true;
        }
        PopupWidget popup = getActivePopup();
        if (popup == null) return false;
        updatePopupOrigin(popup);
        if (popup.hasFocusedWidget()) {
            return popup.keyReleasedManaged(keyCode, scanCode, modifiers);
        }
        return true;
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        for (int i = widgets.size() - 1; i >= 0; i--) {
            if (widgets.get(i) instanceof PopupWidget) continue;
            if (widgets.get(i).charTyped(chr, modifiers)) return true;
        }
        PopupWidget popup = getActivePopup();
        if (popup == null) return false;
        updatePopupOrigin(popup);
        if (popup.hasFocusedWidget()) {
            return popup.charTypedManaged(chr, modifiers);
        }
        return true;
    }

    private void bringToFront(PopupWidget popup) {
        // A popup that is not in the list is left alone and the layers are not touched.
        if (!widgets.remove(popup)) return;
        widgets.add(popup);
        updatePopupLayers();
    }

    private PopupWidget findTopMostPopup() {
        for (int i = widgets.size() - 1; i >= 0; i--) {
            if (widgets.get(i) instanceof PopupWidget popup && popup.isVisible()) {
                return popup;
            }
        }
        return null;
    }

    /**
     * Each visible popup's origin is refreshed before the hit test, so the test uses the position
     * of its owner window in the current frame.
     */
    private PopupWidget findTopMostPopupAt(double mouseX, double mouseY) {
        for (int i = widgets.size() - 1; i >= 0; i--) {
            if (widgets.get(i) instanceof PopupWidget popup && popup.isVisible()) {
                updatePopupOrigin(popup);
                if (popup.isMouseOver(mouseX, mouseY)) {
                    return popup;
                }
            }
        }
        return null;
    }

    // The last popup in the list gets the base layer; earlier ones sit one layer lower each
    private void updatePopupLayers() {
        int popupCount = 0;
        for (Widget widget : widgets) {
            if (widget instanceof PopupWidget) popupCount++;
        }
        int popupIndex = 0;
        for (Widget widget : widgets) {
            if (widget instanceof PopupWidget popup) {
                int offset = popupCount - 1 - popupIndex;
                popup.setLayer(POPUP_BASE_LAYER - offset);
                popupIndex++;
            }
        }
    }

    private void updatePopupOrigin(PopupWidget popup) {
        if (popup == null || !popup.isManagedByOverlay()) return;
        OwnerOrigin origin = resolveOwnerOrigin(popup.getOwnerScreen());
        popup.updateManagedOrigin(origin.x(), origin.y());
    }

    private OwnerOrigin resolveOwnerOrigin(Screen owner) {
        // Popups without an owner, or whose owner has no desktop window, use the screen origin (0,
        // 0).
        if (owner == null) return new OwnerOrigin(0, 0);
        DesktopWindowsOverlay windowsOverlay = ScreenManager.getInstance().getDesktopWindowsOverlay();
        if (windowsOverlay != null) {
            ScreenWindowWidget window = windowsOverlay.getWindowForScreen(owner);
            if (window != null) {
                return new OwnerOrigin(window.getContentX(), window.getContentY());
            }
        }
        return new OwnerOrigin(0, 0);
    }

    private record OwnerOrigin(int x, int y) {
    }
}
