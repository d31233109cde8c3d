/*
 * Computes the desktop shell's rectangles from a screen's size and its reserved edge margins, and
 * returns them together as one DesktopBounds. Sizes are clamped to at least 1 and margins to at
 * least 0, so a zero-size screen or negative margins still yield usable rectangles. Areas that are
 * absent become zero-height strips at the bottom edge or empty boxes at the origin.
 */
package beldavex.rescreen.ui.desktop;

import beldavex.rescreen.ui.rescreen.ReScreen;

public final class DesktopMetrics {
	public static final int DEFAULT_TASKBAR_HEIGHT = 28;
	public static final int DEFAULT_TAB_HEIGHT = 18;
	public static final int DEFAULT_GAP = 5;

	private DesktopMetrics() {
	}

	public static DesktopBounds calculate(ReScreen screen) {
		int width = Math.max(1, screen.getWidth());
		int height = Math.max(1, screen.getHeight());

		int left = Math.max(0, screen.getDesktopReservedLeft());
		int top = Math.max(0, screen.getDesktopReservedTop());
		int right = Math.max(0, screen.getDesktopReservedRight());
		int bottom = Math.max(0, screen.getDesktopReservedBottom());

		DesktopBounds.Bounds screenBounds = new DesktopBounds.Bounds(0, 0, width, height);
		// Content is the screen minus the margins; a 400x300 screen with left 10 and bottom 28
		// gives (10, 0, 390, 272).
		DesktopBounds.Bounds content = new DesktopBounds.Bounds(left, top, Math.max(1, width - left - right),
				Math.max(1, height - top - bottom));

		// With no bottom reservation, the taskbar becomes a zero-height strip just below the
		// screen.
		DesktopBounds.Bounds taskbar = bottom > 0
				? new DesktopBounds.Bounds(left, height - bottom, Math.max(1, width - left - right), bottom)
				: new DesktopBounds.Bounds(0, height, width, 0);

		// Tabs take the right half and are placed from the fixed defaults, not from the real
		// reservation; on 400x300 they sit at (200, 277) with size 195x18.
		DesktopBounds.Bounds taskbarTabs = new DesktopBounds.Bounds(width / 2, Math.max(0, height - DEFAULT_TASKBAR_HEIGHT + DEFAULT_GAP),
				Math.max(1, (width / 2) - DEFAULT_GAP), DEFAULT_TAB_HEIGHT);

		DesktopBounds.Bounds header = resolveHeader(screen, width, height);
		DesktopBounds.Bounds statusBar = resolveStatusBar(screen, width, height, bottom);
		// The popup area is the content inset by the 5-pixel gap on every side.
		DesktopBounds.Bounds popupSafeArea = new DesktopBounds.Bounds(left + DEFAULT_GAP, top + DEFAULT_GAP,
				Math.max(1, width - left - right - (DEFAULT_GAP * 2)),
				Math.max(1, height - top - bottom - (DEFAULT_GAP * 2)));

		// Content is passed twice, so two slots of DesktopBounds hold the same rectangle.
		return new DesktopBounds(screenBounds, content, taskbar, taskbarTabs, header, statusBar,
				popupSafeArea, content);
	}

	private static DesktopBounds.Bounds resolveHeader(ReScreen screen, int width, int height) {
		ReScreen.HeaderBuilder header = screen.header();
		// A missing or hidden header yields an empty rectangle at the origin.
		if (header == null || !header.isVisible()) {
			return new DesktopBounds.Bounds(0, 0, 0, 0);
		}
		int size = Math.max(0, header.getHeaderSize());
		return switch (header.getPosition()) {
			case TOP -> new DesktopBounds.Bounds(0, 0, width, size);
			case BOTTOM -> new DesktopBounds.Bounds(0, Math.max(0, height - size), width, size);
			case LEFT -> new DesktopBounds.Bounds(0, 0, size, height);
			case RIGHT -> new DesktopBounds.Bounds(Math.max(0, width - size), 0, size, height);
		};
	}

	private static DesktopBounds.Bounds resolveStatusBar(ReScreen screen, int width, int height, int bottomReserved) {
		int statusHeight = Math.max(0, screen.getDesktopStatusBarReservedBottom());
		if (statusHeight <= 0) {
			return new DesktopBounds.Bounds(0, height, width, 0);
		}
		// The status bar sits just above whatever part of the bottom reservation exceeds its own
		// height; height 300, bottom 40 and status 12 give headerBottom 28 and y 260.
		int headerBottom = Math.max(0, bottomReserved - statusHeight);
		return new DesktopBounds.Bounds(0, Math.max(0, height - headerBottom - statusHeight), width, statusHeight);
	}
}
