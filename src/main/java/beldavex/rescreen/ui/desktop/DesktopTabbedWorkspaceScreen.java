/*
 * Base for a tabbed workspace window in which each tab shows one item of type T. Each tab maps to
 * a TabContext holding the item, its main container and a list of switchable views. A newly opened
 * window of this kind merges into an existing one by passing its initial item to that window's
 * addOrSelectItem instead of opening separately. Subclasses supply the initial item, its id and
 * its title.
 */
package beldavex.rescreen.ui.desktop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.TabsManager;
import beldavex.rescreen.ui.widgets.AnimatedWidget;

public abstract class DesktopTabbedWorkspaceScreen<T> extends ReScreen implements DesktopWindowBehaviorProvider {

	protected final Map<TabsManager.Tab, TabContext<T>> tabContexts = new HashMap<>();

	public static class TabContext<T> {
		public final T item;
		public final Object id;
		public Container mainContainer;
		public final List<ViewEntry> views = new ArrayList<>();
		/**
		 * Index into views, starting at 0.
		 */
		public int selectedViewIndex;

		public TabContext(T item, Object id) {
			this.item = item;
			this.id = id;
		}

		public void addView(AnimatedWidget widget, String icon, String hint, List<AnimatedWidget> toolbarWidgets) {
			views.add(new ViewEntry(widget, icon, hint, toolbarWidgets));
		}
	}

	public record ViewEntry(AnimatedWidget widget, String icon, String hint, List<AnimatedWidget> toolbarWidgets) {
	}

	@Override
	public DesktopWindowBehavior getDesktopWindowBehavior() {
		return DesktopWindowBehavior.MERGE_INTO_EXISTING;
	}

	@Override
	public boolean mergeIntoExistingDesktopWindow(Screen existingScreen) {
		if (existingScreen instanceof DesktopTabbedWorkspaceScreen<?> workspace) {
			T item = getInitialItem();
			if (item == null) {
				// With no item to hand over, the merge still reports success and nothing is added.
				return true;
			}
			return workspace.tryAddMergedItem(item);
		}
		return false;
	}

	private boolean tryAddMergedItem(Object item) {
		// The cast is unchecked because erasure hides T, and the item is passed on as given.
		@SuppressWarnings("unchecked")
		T typed = (T) item;
		addOrSelectItem(typed);
		return true;
	}

	protected void registerTab(TabsManager.Tab tab, TabContext<T> context) {
		tabContexts.put(tab, context);
		// The tab shows the context's main container, so mainContainer must be set before the tab
		// is registered.
		tab.setContainer(context.mainContainer);
	}

	protected TabContext<T> getActiveContext() {
		if (tabsManager == null || tabsManager.getActiveTab() == null) {
			return null;
		}
		return tabContexts.get(tabsManager.getActiveTab());
	}

	protected T getActiveItem() {
		TabContext<T> context = getActiveContext();
		return context == null ? null : context.item;
	}

	protected abstract T getInitialItem();

	protected abstract void addOrSelectItem(T item);

	protected abstract Object getItemId(T item);

	protected abstract String getItemTitle(T item);
}
