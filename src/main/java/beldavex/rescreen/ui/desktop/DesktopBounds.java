/*
 * Integer x, y, width and height rectangles for the named regions of a desktop layout, held
 * together as one value.
 */
package beldavex.rescreen.ui.desktop;

public record DesktopBounds(Bounds screen, Bounds content, Bounds taskbar, Bounds taskbarTabs, Bounds header,
                            Bounds statusBar, Bounds popupSafeArea, Bounds windowSafeBounds) {

    public record Bounds(int x, int y, int width, int height) {
    }
}
