/*
 * Marks a screen as a desktop app: it must supply an id, while title, icon path and icon default
 * to null.
 */
package beldavex.rescreen.ui.desktop;

import java.awt.image.BufferedImage;

public interface DesktopAppScreen {
	String getDesktopAppId();

	default String getDesktopAppTitle() {
		return null;
	}

	default String getDesktopAppIconPath() {
		return null;
	}

	default BufferedImage getDesktopAppIcon() {
		return null;
	}
}
