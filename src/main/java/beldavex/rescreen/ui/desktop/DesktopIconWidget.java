/*
 * Draws a clickable desktop icon that carries an arbitrary item: a pixel-art image centred at the
 * top with a trimmed, centred label below it. A Builder writes label and accent suppliers and the
 * callbacks straight into the widget it wraps, and the suppliers are re-read on every draw. On
 * mouse release a click handler, if one is set, takes every button. Otherwise a right click runs
 * the context menu, and two left releases within the double-click window run the open action.
 */
package beldavex.rescreen.ui.desktop;

import java.awt.image.BufferedImage;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.Accent;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.widgets.AnimatedWidget;

public class DesktopIconWidget<T> extends AnimatedWidget {
	public static final int DEFAULT_WIDTH = 34;
	public static final int DEFAULT_HEIGHT = 34;
	public static final int DEFAULT_ICON_SIZE = 32;

	/**
	 * Largest gap between two left releases that still counts as a double click; releases at 1000
	 * and 1300 ms open the item, but 1000 and 1400 ms do not.
	 */
	private static final long DOUBLE_CLICK_MS = 320;

	private T item;
	private BufferedImage icon;
	private Supplier<String> labelSupplier;
	private Supplier<Accent> accentSupplier;
	private Runnable openAction;
	private BiConsumer<DesktopIconWidget<T>, Integer> clickAction;
	private Consumer<DesktopIconWidget<T>> contextMenuAction;
	/**
	 * Starts at 0, so the first release is always far outside the window and can never count as a
	 * double click.
	 */
	private long lastClickTime;

	public static class Builder<T> extends AnimatedWidget.Builder<DesktopIconWidget<T>, DesktopIconWidget.Builder<T>> {
		public Builder(T item, BufferedImage icon, String label) {
			// The builder starts from a widget at the origin with the default 34x34 size.
			super(new DesktopIconWidget<>(0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT, item, icon, label));
		}

		public Builder<T> label(Supplier<String> supplier) {
			widget.labelSupplier = supplier;
			return self();
		}

		public Builder<T> accent(Supplier<Accent> supplier) {
			widget.accentSupplier = supplier;
			return self();
		}

		public Builder<T> open(Runnable action) {
			widget.openAction = action;
			return self();
		}

		public Builder<T> onClick(BiConsumer<DesktopIconWidget<T>, Integer> action) {
			widget.clickAction = action;
			return self();
		}

		public Builder<T> contextMenu(Consumer<DesktopIconWidget<T>> action) {
			widget.contextMenuAction = action;
			return self();
		}

		@Override
		protected Builder<T> self() {
			return this;
		}
	}

	public DesktopIconWidget(int x, int y, int width, int height, T item, BufferedImage icon, String label) {
		super(x, y, width, height, label);
		this.item = item;
		this.icon = icon;
		setCursorHoverReactive(true);
		animateLayout = true;
		selectable = true;
	}

	public T getItem() {
		return item;
	}

	public void setItem(T item) {
		this.item = item;
		// Message and hint are refreshed through getLabel, so a label supplier, when set,
		// overrides the stored message.
		setMessage(getLabel());
		setHint(getLabel());
	}

	public BufferedImage getIcon() {
		return icon;
	}

	public void setIcon(BufferedImage icon) {
		this.icon = icon;
	}

	public String getLabel() {
		// The supplier wins over the stored message, and a null result becomes an empty string, so
		// drawing and hints never see null.
		String label = labelSupplier != null ? labelSupplier.get() : getMessage();
		return label == null ? "" : label;
	}

	@Override
	protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
		if (accentSupplier != null) {
			// The accent is re-read every frame, so a supplier can change it while the icon is on
			// screen.
			accentType = accentSupplier.get();
		}
		Accent niceAccent = ThemeManager.getAccent("nice");
		if (accentType == niceAccent) {
			ctx.drawAnimatedCornerGradient(x, y, width, height, niceAccent.getAccentColor());
		}

		// The icon side is the smaller widget dimension minus 2, clamped to 1..32; a 34x34 widget
		// gives 32, and a 20x40 widget gives 18.
		int iconSize = Math.min(DEFAULT_ICON_SIZE, Math.max(1, Math.min(getWidth(), getHeight()) - 2));
		int iconX = getX() + (getWidth() - iconSize) / 2;
		int iconY = getY() + 1;
		if (icon != null) {
			ctx.drawPixelArt(icon, iconX, iconY, iconSize, iconSize);
		}

		String label = getLabel();
		// The label may spread 2 pixels past each side; when it is cut, ".." is appended after the
		// trimmed text.
		String trimmed = TextRenderer.tr.trimToWidth(label, getWidth() + 4);
		if (!label.equals(trimmed))
			trimmed = trimmed + "..";
		int textWidth = TextRenderer.tr.getWidth(trimmed);
		int textX = getX() + (getWidth() - textWidth) / 2;
		int textY = iconY + iconSize + 4;
		ctx.drawText(trimmed, textX, textY, ThemeManager.getColor(ThemeColor.text), Config.shadow);
		// The hint falls back to the label only when no hint was set.
		if (hint == null || hint.isEmpty()) {
			setHint(label);
		}
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		if (!isMouseOver(mouseX, mouseY)) {
			return false;
		}
		// A click handler replaces all built-in handling, for any button.
		if (clickAction != null) {
			clickAction.accept(this, button);
			return true;
		}
		// Button 1 is the right button; its release is consumed even when no context menu is set.
		if (button == 1) {
			if (contextMenuAction != null) {
				contextMenuAction.accept(this);
			}
			return true;
		}
		if (button == 0) {
			long now = System.currentTimeMillis();
			// lastClickTime is updated after every left release, so clicks at 0, 200 and 400 ms
			// run the open action twice.
			if (now - lastClickTime <= DOUBLE_CLICK_MS && openAction != null) {
				openAction.run();
			}
			lastClickTime = now;
			return true;
		}
		// Other buttons are not consumed.
		return false;
	}
}
