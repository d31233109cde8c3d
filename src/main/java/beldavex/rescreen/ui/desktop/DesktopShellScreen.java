/*
 * Base screen for the desktop shell. It turns the header into a bottom taskbar, attaches a taskbar
 * helper with pinned apps, fits the tab strip into the taskbar-tabs rectangle from DesktopMetrics,
 * and draws a rubber-band selection over a desktop layout. Each render compares Config.desktopMode
 * with the last value seen and notifies subclasses before drawing. The helper is detached before
 * it is reattached and when the screen is removed.
 */
package beldavex.rescreen.ui.desktop;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.TabsManager;
import beldavex.rescreen.ui.rescreen.layout.DesktopLayout;
import beldavex.rescreen.ui.widgets.IconButton;

public abstract class DesktopShellScreen extends ReScreen {

	protected DesktopTaskbarHelper taskbarHelper;
	/**
	 * This is the mode seen at the last init or render, and it is compared every frame to detect a
	 * toggle.
	 */
	private boolean lastDesktopMode = Config.desktopMode;
	/**
	 * These start at 0, so before any selection the box is empty at the origin.
	 */
	private int selectionX1;
	private int selectionY1;
	private int selectionX2;
	private int selectionY2;

	/** A (re)initialised shell is laid out for the current mode, so render reports only later changes. */
	@Override
	public void init() {
		lastDesktopMode = Config.desktopMode;
		super.init();
	}

	protected DesktopBounds desktopBounds() {
		return DesktopMetrics.calculate(this);
	}

	protected void setupDesktopTaskbar(int height) {
		header().position(HeaderBuilder.Position.BOTTOM).size(height);
	}

	protected void attachDesktopTaskbar(int insertIndex) {
		// Detaching first keeps a repeated attach from leaving the previous helper attached.
		detachDesktopTaskbar();
		// The supplier recomputes the bounds on every call instead of capturing a fixed x.
		taskbarHelper = new DesktopTaskbarHelper(this, header(), insertIndex, () -> desktopBounds().taskbarTabs().x());
		// Subclasses pin their apps before the helper is attached.
		createPinnedApps(taskbarHelper);
		taskbarHelper.attach();
	}

	protected void detachDesktopTaskbar() {
		if (taskbarHelper != null) {
			taskbarHelper.detach();
		}
	}

	protected void pinDesktopApp(DesktopTaskbarHelper helper, String key, IconButton button, Runnable launchAction, String hint) {
		helper.pinApp(key, button, launchAction, hint);
	}

	protected void layoutDesktopTabs(TabsManager.Builder builder) {
		DesktopBounds.Bounds bounds = desktopBounds().taskbarTabs();
		// Tabs fill from the right and skip layout animation.
		builder
			.position(bounds.x(), bounds.y())
			.size(bounds.width(), bounds.height())
			.rightToLeft(true)
			.animateTabLayout(false);
	}

	protected void relayoutDesktopTabs() {
		if (tabsManager == null) {
			return;
		}
		DesktopBounds.Bounds bounds = desktopBounds().taskbarTabs();
		tabsManager.setPosition(bounds.x(), bounds.y());
		tabsManager.setSize(bounds.width(), bounds.height());
		tabsManager.updateLayout();
		header().requestLayoutUpdate();
	}

	protected void createPinnedApps(DesktopTaskbarHelper helper) {
	}

	protected void refreshDesktopContent() {
	}

	/**
	 * Render calls this rather than onDesktopModeChanged, so a subclass can override it to add
	 * work around the public callback.
	 */
	protected void onDesktopModeChangedInternal(boolean enabled) {
		onDesktopModeChanged(enabled);
	}

	@Override
	public void onDesktopModeChanged(boolean enabled) {
	}

	@Override
	public void render(IDrawContext context, int mouseX, int mouseY, float delta) {
		if (lastDesktopMode != Config.desktopMode) {
			lastDesktopMode = Config.desktopMode;
			// This is notified before super.render, so the frame being drawn already follows the
			// new mode.
			onDesktopModeChangedInternal(lastDesktopMode);
		}
		super.render(context, mouseX, mouseY, delta);
		// The selection is drawn after the screen so it overlays every widget.
		renderDesktopSelection(context);
	}

	protected void renderDesktopSelection(IDrawContext context) {
		// Only a container whose layout is a DesktopLayout has a selection.
		if (activeContainer == null || !(activeContainer.getLayout() instanceof DesktopLayout layout)) {
			return;
		}

		int accentColor = ThemeManager.getDefaultAccent().getAccentColor();
		// The target is the accent at alpha 0x44 while selecting and fully transparent otherwise;
		// animating toward 0 fades the box out. String hashes serve as animation keys.
		int fill = ThemeManager.getAnimatedColor("selection_fill".hashCode(), layout.isSelecting() ? accentColor & 0x00ffffff | 0x44000000 : 0);
		int border = ThemeManager.getAnimatedColor("selection_border".hashCode(), layout.isSelecting() ? accentColor & 0x00ffffff | 0xaa000000 : 0);

		// The last box is kept so the selection can fade out after it ends
		if (layout.isSelecting()) {
			double[] box = layout.getSelectionBox();
			if (box != null) {
				selectionX1 = (int) box[0];
				selectionY1 = (int) box[1];
				selectionX2 = (int) box[2];
				selectionY2 = (int) box[3];
			}
		}

		// The box is filled and bordered every frame, even when idle, when its colours are
		// transparent.
		context.fill(selectionX1, selectionY1, selectionX2, selectionY2, fill);
		context.fillBorder(selectionX1, selectionY1, selectionX2, selectionY2, 1, border);
	}

	@Override
	public void removed() {
		detachDesktopTaskbar();
		super.removed();
	}
}
