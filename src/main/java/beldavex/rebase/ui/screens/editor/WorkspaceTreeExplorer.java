/*
 * Shows a workspace from a FileSystemProvider as a tree, drawn as a flat list of FileEntryWidgets
 * inside a Container. Nodes are cached in nodeMap by path, and directories load lazily through
 * provider.ls. Each listing is applied on the screen thread through ScreenManager.execute, and
 * refresh then rebuilds every widget from the currently visible nodes. Expanded directories can be
 * restored from a saved path list one path at a time, and changes are reported back through a
 * callback. The default context menu runs copy, cut, paste, rename, delete and create operations
 * asynchronously, then reloads the affected folder.
 */
package beldavex.rebase.ui.screens.editor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.ui.widgets.FileEntryWidget;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.ContextMenuWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.util.Notification;

public class WorkspaceTreeExplorer {
	/**
	 * Stores the copied paths and the provider they came from, so paste can choose between a
	 * direct copy or move and a transfer between machines. The cut flag decides whether the
	 * sources are deleted afterwards.
	 */
	private static class Clipboard {
		List<Path> paths; FileSystemProvider srcProvider; boolean cut;
	}
	/**
	 * A mutable tree node. While a first load is still pending, expanded can be true and loaded
	 * false. size and date are display strings shown as they are.
	 */
	private static class Node {
		Path path; boolean directory; String name; String size; String date;
		Map<String,String> metadata = new HashMap<>();
		boolean expanded; boolean loaded; Node parent;
		final List<Node> children = new ArrayList<>();
	}

	/**
	 * An immutable snapshot handed to callbacks, so callers never hold the live Node. Its expanded
	 * value is the one at the moment toRef was called.
	 */
	public record NodeRef(Path path, boolean directory, String name, String size, String date, boolean expanded) {
	}

	private final Container container; private final ReScreen screen; private final Consumer<Path> onOpenFile;
	private FileSystemProvider provider; private Path rootPath;
	/**
	 * Widgets carry only a FileEntry, so the click and toggle handlers find their node here by
	 * path. The map is cleared whenever the root changes.
	 */
	private final Map<Path,Node> nodeMap = new HashMap<>(); private Node rootNode;
	private ContextMenuWidget menu; private final Clipboard clipboard = new Clipboard(); private final boolean showMeta = false;
	private Consumer<List<Path>> onExpandedStateChanged;
	private Consumer<NodeRef> onNodeActivated;
	private Consumer<NodeRef> onNodeRightClick;
	private Consumer<NodeRef> onNodeOpened;
	/**
	 * When true, one click toggles a directory and sends a file to onOpenFile. When false, both
	 * need a double activation, and files go to onNodeOpened instead.
	 */
	private boolean toggleDirectoriesOnActivation=true;
	/**
	 * Together with lastActivatedTime, this detects a second activation of the same node within
	 * 320 ms.
	 */
	private Node lastActivatedNode;
	private long lastActivatedTime;

	private int entryHeight = 17;
	private String searchQuery = "";

	public WorkspaceTreeExplorer(ReScreen screen, Container container, Consumer<Path> onOpenFile) {
		this(screen, container, onOpenFile, true);
	}

	public WorkspaceTreeExplorer(ReScreen screen, Container container, Consumer<Path> onOpenFile, boolean defaultContextMenu) {
		this.screen = screen; this.container = container; this.onOpenFile = onOpenFile;
		this.container.enableSelecting(true).padding(2);
		if (defaultContextMenu) buildContextMenu();
	}

	public void setOnExpandedStateChanged(Consumer<List<Path>> callback) { this.onExpandedStateChanged = callback; }
	public void setOnNodeActivated(Consumer<NodeRef> callback) { this.onNodeActivated = callback; }
	public void setOnNodeRightClick(Consumer<NodeRef> callback) { this.onNodeRightClick = callback; }
	public void setOnNodeOpened(Consumer<NodeRef> callback) { this.onNodeOpened = callback; }
	public void setToggleDirectoriesOnActivation(boolean enabled) { this.toggleDirectoriesOnActivation = enabled; }
	/**
	 * Heights below 8 are raised to 8, so a value of 5 becomes 8. The widgets are then rebuilt at
	 * the new height.
	 */
	public void setEntryHeight(int entryHeight) { this.entryHeight = Math.max(8, entryHeight); refresh(); }
	/**
	 * The query is trimmed and lower-cased with Locale.ROOT to match the lower-casing in
	 * traverseFiltered. A null query becomes empty, which shows the unfiltered tree.
	 */
	public void setSearchQuery(String query) { this.searchQuery = query == null ? "" : query.trim().toLowerCase(Locale.ROOT); refresh(); }

	public void setWorkspace(Path root, FileSystemProvider provider, boolean expandAll) {
		setWorkspace(root, provider, expandAll, List.of());
	}
	public void setWorkspace(Path root, FileSystemProvider provider, boolean expandAll, Collection<Path> expandedDirectories) {
		// provider and nodeMap are reset before buildNode runs, because buildNode reads provider
		// for the root icon and registers the new node in the map. The root is always expanded.
		this.provider=provider; rootPath=root; nodeMap.clear(); rootNode=buildNode(root,true,null); rootNode.expanded=true;
		// Once the root's children arrive, the code either expands the whole tree or restores the
		// saved directories and then refreshes once.
		loadChildren(rootNode, () -> { if (expandAll) { expandAll(rootNode); refresh(); } else restoreExpandedDirectories(expandedDirectories, this::refresh); });
	}

	private void restoreExpandedDirectories(Collection<Path> paths, Runnable then) {
		if (paths == null || paths.isEmpty()) { then.run(); return; }
		// Paths outside the root are dropped. The rest are sorted by depth, then by text, so /w/a
		// is handled before /w/a/b.
		List<Path> sortedPaths = paths.stream()
				.filter(Objects::nonNull)
				.filter(path -> rootNode != null && path.startsWith(rootNode.path))
				.sorted(Comparator.comparingInt(Path::getNameCount).thenComparing(Path::toString))
				.toList();
		// Expansion starts from the first sorted path, and each later path starts from the
		// continuation of the one before it.
		restoreExpandedDirectory(sortedPaths, 0, then);
	}

	private void restoreExpandedDirectory(List<Path> paths, int index, Runnable then) {
		if (index >= paths.size()) { then.run(); return; }
		// The next path starts only after this expansion, including any loads it needs, has
		// finished. So no two restores load the same directory at once. The then callback runs
		// once, after the last path.
		expandNodePath(rootNode, paths.get(index), () -> restoreExpandedDirectory(paths, index + 1, then));
	}

	/**
	 * Resets the tree like setWorkspace, but keeps the current provider and restores no expansion.
	 * The call is ignored if no provider is set yet.
	 */
	public void openPath(Path path) {
		if (path==null || provider==null) return;
		rootPath=path; nodeMap.clear(); rootNode=buildNode(path,true,null);
		rootNode.expanded=true; loadChildren(rootNode, this::refresh);
	}

	public void expandToPath(Path path) {
		if (rootNode==null || path==null || !path.startsWith(rootNode.path)) return;
		expandNodePath(rootNode,path,this::refresh);
	}

	/**
	 * Walks down from node, marking each directory on the way as expanded and loading its children
	 * when needed. At each level it follows the first child whose path is a prefix of the target.
	 * Path.startsWith compares whole name elements, so /w/ab does not match /w/a. The walk stops
	 * and runs then when it reaches the target, leaves the subtree, hits a file, or finds no
	 * matching child, for example when the path has vanished.
	 */
	private void expandNodePath(Node node,Path path,Runnable then) {
		if (!path.startsWith(node.path)) { then.run(); return; }
		if (!node.directory) { then.run(); return; }
		node.expanded=true;
		Runnable continuation=()->{
			if (node.path.equals(path)) { then.run(); return; }
			Node nextNode=null;
			for (Node child:node.children) { if (path.startsWith(child.path)) { nextNode=child; break; } }
			if (nextNode!=null) expandNodePath(nextNode,path,then); else then.run();
		};
		if (node.loaded) continuation.run(); else loadChildren(node,continuation);
	}

	private Node buildNode(Path p,boolean isDir,Node parent) { return buildNode(p, isDir, parent, null); }
	private Node buildNode(Path p,boolean isDir,Node parent,String displayName) {
		Node n=new Node(); n.path=p; n.directory=isDir;
		// Uses the provider's display name if it is non-blank, otherwise the last path element. A
		// path with no file name, such as a filesystem root, uses its whole text.
		n.name=(displayName!=null && !displayName.isBlank()) ? displayName : (p.getFileName()!=null?p.getFileName().toString():p.toString());
		n.size="-";
		n.date="";
		n.parent=parent;
		// Only a parentless node, the root, takes the provider's rootIcon metadata, stored under
		// the key "icon".
		if (parent == null && provider != null) {
			String rootIcon = provider.getMetadata("rootIcon");
			if (rootIcon != null && !rootIcon.isBlank()) n.metadata.put("icon", rootIcon);
		}
		// This replaces any earlier node for the same path, so after a reload the path points to
		// the new node.
		nodeMap.put(p,n); return n;
	}

	/**
	 * Listings arrive asynchronously and are applied on the screen thread. Children are rebuilt as
	 * new nodes. When an entry was a directory before and still is, the new node copies the old
	 * one's expanded and loaded flags and adopts its grandchildren, so a reload keeps open
	 * subtrees. Entries missing from the new listing are forgotten.
	 */
	private void loadChildren(Node n, Runnable then) {
		if (!n.directory) { then.run(); return; }
		provider.ls(n.path).thenAccept(entries -> ScreenManager.getInstance().execute(() -> {
			Map<Path,Node> previous = new HashMap<>();
			for (Node oc : n.children) previous.put(oc.path, oc);
			n.children.clear();
			for (FileSystemProvider.FileEntry fe : entries) {
				// Removing the matched entry here means only paths absent from the new listing are
				// left in previous for forgetNode.
				Node prev = previous.remove(fe.path);
				Node c = buildNode(fe.path, fe.isDirectory, n, fe.displayName);
				c.size = fe.size;
				c.date = fe.created;
				c.metadata.putAll(fe.metadata);
				if (prev != null && prev.directory && c.directory) {
					c.expanded = prev.expanded; c.loaded = prev.loaded;
					for (Node gc : prev.children) { gc.parent = c; c.children.add(gc); }
				}
				n.children.add(c);
			}
			for (Node stale : previous.values()) forgetNode(stale);
			// Sorting on !directory puts directories first, because false sorts before true. Names
			// are then compared case-insensitively, so "b" comes before "C".
			n.children.sort(Comparator.comparing((Node x)->!x.directory).thenComparing(x->x.name.toLowerCase(Locale.ROOT)));
			n.loaded = true;
			then.run();
		})).exceptionally(e -> {
			ScreenManager.getInstance().execute(() -> {
				String msg = e.getMessage();
				if (msg != null && (msg.contains("No such file") || msg.contains("does not exist"))) {
					then.run();
					return; // silently ignore vanished paths
				}
				new Notification("Explorer Error", msg, Notification.Type.ERROR);
				then.run();
			});
			return null;
		});
	}

	/**
	 * Two providers count as the same machine if they are the same instance, or if they report
	 * equal type, host, port and serverId metadata. Two nulls count as equal.
	 */
	static boolean sameMachine(FileSystemProvider a, FileSystemProvider b) {
		if (a == b) return true;
		if (a == null || b == null) return false;
		for (String key : List.of("type", "host", "port", "serverId"))
			if (!Objects.equals(a.getMetadata(key), b.getMetadata(key))) return false;
		return true;
	}

	private void forgetNode(Node n) {
		// remove(path, n) deletes the entry only if it still points at this stale node, leaving
		// any newer node for the path untouched.
		nodeMap.remove(n.path, n);
		for (Node c : n.children) forgetNode(c);
	}

	/**
	 * Subtrees that are already loaded expand right away. Unloaded ones load first, then recurse
	 * and call refresh, so refresh can run once for each directory as its load completes.
	 */
	private void expandAll(Node n) {
		if (!n.directory) return; n.expanded = true;
		if (!n.loaded) loadChildren(n, () -> { for (Node c : n.children) expandAll(c); refresh(); });
		else for (Node c : n.children) expandAll(c);
	}

	private List<Node> visibleNodes() {
		List<Node> out = new ArrayList<>();
		if (searchQuery.isBlank()) traverse(rootNode, out); else traverseFiltered(rootNode, out);
		return out;
	}
	/**
	 * Lists nodes in preorder, root included. The children of a collapsed directory are skipped.
	 */
	private void traverse(Node n, List<Node> out) {
		if (n == null) return; out.add(n);
		if (n.directory && n.expanded) for (Node c : n.children) traverse(c, out);
	}
	/**
	 * Looks only at loaded children and ignores expanded. A node is included when its name or full
	 * path contains the query, or when any descendant is included, and ancestors come before their
	 * descendants. With the query "util", /w/src/util/A.java matches through its path, and /w and
	 * /w/src appear above it.
	 */
	private boolean traverseFiltered(Node n, List<Node> out) {
		if (n == null) return false;
		List<Node> descendants = new ArrayList<>();
		for (Node c : n.children) traverseFiltered(c, descendants);
		boolean matches = n.name.toLowerCase(Locale.ROOT).contains(searchQuery) || n.path.toString().toLowerCase(Locale.ROOT).contains(searchQuery);
		if (!matches && descendants.isEmpty()) return false;
		out.add(n); out.addAll(descendants); return true;
	}

	/**
	 * Counts ancestors, so the root has depth 0 and its children have depth 1.
	 */
	private int depthOf(Node n) { int d = 0; Node p = n.parent; while (p != null) { d++; p = p.parent; } return d; }

	private void refresh() {
		// The scroll offset is saved before the widgets are cleared and restored after positions
		// are computed, so a rebuild does not jump back to the top.
		float prevOffset = this.container.getScrollOffset();
		this.container.clearWidgets();
		List<Node> flat = visibleNodes();
		for (Node n : flat) {
			boolean isRoot = n == rootNode;
			int depth = Math.max(0, depthOf(n) - (isRoot ? 1 : 0));
			FileSystemProvider.FileEntry fe = new FileSystemProvider.FileEntry(n.path, n.directory, n.size, n.date, n.name);
			fe.metadata.putAll(n.metadata);

			FileEntryWidget w = new FileEntryWidget.Builder(fe, provider, Collections.emptyList(), new Object())
					.size(this.container.getEffectiveWidth() - 4, entryHeight)
					.minimal(true)
					.indent(depth)
					.toggleVisible(n.directory && (!n.loaded || !n.children.isEmpty()))
					.toggleExpanded(n.expanded)
					.onToggle(fw -> {
						// The node is looked up by path at click time, because a reload may have
						// replaced it. A path that has since been forgotten does nothing.
						Node target = nodeMap.get(fw.getFileEntry().path);
						if (target != null) toggleExpand(target);
					})
					.onClick(fw -> {
						Node target = nodeMap.get(fw.getFileEntry().path);
						if (target != null) openNode(target);
					})
					.onRightClick(fw -> {
						// Right-clicking an unselected row makes it the only selection, so the
						// menu acts on that row. Right-clicking inside an existing selection keeps
						// the selection.
						if (!this.container.getSelectedWidgets().contains(fw)) {
							this.container.clearSelection();
							this.container.addSelectedWidget(fw);
						}
						Node target = nodeMap.get(fw.getFileEntry().path);
						// The callback takes the place of the default menu. The menu shows only
						// when there is no callback or no node is found.
						if (target != null && onNodeRightClick != null) {
							onNodeRightClick.accept(toRef(target));
						} else if (menu != null)
							menu.show(screen.getMouseX(), screen.getMouseY());
					})
					.entranceAnimation(false)
					.animateElevation(false)
					.build();
			this.container.addWidget(w);
		}
		this.container.updateWidgetPositions();
		this.container.setScrollOffset(prevOffset);
		// Positions are updated a second time so they reflect the restored offset.
		this.container.updateWidgetPositions();
	}

	/**
	 * Built from every node in nodeMap, so expanded directories below unloaded paths are not lost.
	 * The root is left out because it is always expanded. Sorting by text gives stable output.
	 */
	public List<Path> getExpandedDirectories() {
		List<Path> out = new ArrayList<>();
		for (Node n : nodeMap.values()) {
			if (n.directory && n.expanded && n.path != null && !Objects.equals(n.path, rootPath)) out.add(n.path);
		}
		out.sort(Comparator.comparing(Path::toString));
		return out;
	}

	private void notifyExpandedStateChanged() { if (onExpandedStateChanged != null) onExpandedStateChanged.accept(getExpandedDirectories()); }

	/**
	 * onNodeActivated fires on every click, before any toggling. For example, clicks on the same
	 * node at 1000 ms and 1250 ms are 250 ms apart, which is within 320, so they count as a double
	 * activation.
	 */
	private void openNode(Node n) {
		if (onNodeActivated != null) onNodeActivated.accept(toRef(n));
		long now = System.currentTimeMillis();
		boolean doubleActivation = n == lastActivatedNode && (now - lastActivatedTime) <= 320L;
		lastActivatedNode = n;
		lastActivatedTime = now;

		if (n.directory && toggleDirectoriesOnActivation) {
			toggleExpand(n);
			return;
		}
		if (!n.directory) {
			if (toggleDirectoriesOnActivation) {
				if (onOpenFile != null) onOpenFile.accept(n.path);
			} else if (doubleActivation && onNodeOpened != null) {
				onNodeOpened.accept(toRef(n));
			}
			return;
		}
		// Only directories reach this point while toggleDirectoriesOnActivation is false, and only
		// a double activation toggles them.
		if (doubleActivation) toggleExpand(n);
	}

	private NodeRef toRef(Node node) {
		return new NodeRef(node.path, node.directory, node.name, node.size, node.date, node.expanded);
	}

	/**
	 * An unloaded directory always expands and starts loading, never collapses. A loaded directory
	 * flips its state. Collapsing first closes every descendant directory, so expanding again
	 * shows one level.
	 */
	private void toggleExpand(Node n) {
		if (!n.directory) return;
		if (!n.loaded) {
			n.expanded = true;
			loadChildren(n, () -> {
				refresh();
				notifyExpandedStateChanged();
			});
			return;
		}

		if (n.expanded) collapseDescendants(n);
		n.expanded = !n.expanded;
		refresh();
		notifyExpandedStateChanged();
	}

	private void collapseDescendants(Node n) {
		for (Node child : n.children) {
			if (child.directory) {
				child.expanded = false;
				collapseDescendants(child);
			}
		}
	}

	private void buildContextMenu() {
		// The menu is built once and added to the screen, and the right-click handler shows it.
		menu = new ContextMenuWidget.Builder(screen)
				.addHeaderButton("copy.png", this::copy, "Copy")
				.addHeaderButton("cut.png", this::cut, "Cut")
				.addHeaderButton("paste.png", this::paste, "Paste")
				.addHeaderButton("edit.png", this::rename, "Rename")
				.addHeaderButton("delete.png", this::deleteSel, "Delete")
				.addIconItem("New File", "newFile.png", this::newFile, "")
				.addIconItem("New Folder", "folder.png", this::newFolder, "")
				.build();
		screen.addDrawableChild(menu);
	}

	/**
	 * Maps selected widgets back to nodes. Widgets that are not file entries, and paths missing
	 * from nodeMap, are skipped.
	 */
	private List<Node> selectedNodes() {
		List<Node> list = new ArrayList<>();
		for (AnimatedWidget w : container.getSelectedWidgets())
			if (w instanceof FileEntryWidget few) {
				Node n = nodeMap.get(few.getFileEntry().path);
				if (n != null) list.add(n);
			}
		return list;
	}

	private void copy() {
		// Only the paths and the provider are recorded; nothing is copied until paste.
		List<Node> sel = selectedNodes();
		if (sel.isEmpty()) return;
		clipboard.paths = sel.stream().map(s -> s.path).toList();
		clipboard.srcProvider = provider;
		clipboard.cut = false;
		new Notification("Files Copied!", sel.size() + " items", Notification.Type.SUCCESS);
	}

	private void cut() {
		List<Node> sel = selectedNodes();
		if (sel.isEmpty()) return;
		clipboard.paths = sel.stream().map(s -> s.path).toList();
		clipboard.srcProvider = provider; clipboard.cut = true;
		new Notification("Files Cut!", sel.size() + " items", Notification.Type.SUCCESS);
	}

	private void paste() {
		if (clipboard.paths == null || clipboard.paths.isEmpty()) {
			new Notification("Clipboard empty", Notification.Type.WARN);
			return;
		}
		List<Node> sel = selectedNodes();
		// Pastes into the first selected node if it is a directory, otherwise into its parent, or
		// into the root when nothing is selected.
		Node target = sel.stream().findFirst().orElse(rootNode);
		Path dest = target.directory ? target.path : (target.parent != null ? target.parent.path : rootNode.path);
		FileSystemProvider dst = provider;
		// Paths, source and cut flag are copied into locals before the clipboard is cleared below,
		// because the async stages read them later.
		List<Path> srcPaths = new ArrayList<>(clipboard.paths);
		FileSystemProvider src = clipboard.srcProvider;
		boolean isCut = clipboard.cut;

		CompletableFuture<Void> op;
		// The same machine uses the provider's own copy or move. SSH to LOCAL downloads through
		// the source, and LOCAL to SSH uploads through the destination. A cut then deletes the
		// sources once the transfer succeeds. Any other pair fails and is reported as "Paste
		// failed".
		if (sameMachine(src, dst)) {
			op = isCut ? src.move(srcPaths, dest) : src.copy(srcPaths, dest);
		} else if ("SSH".equalsIgnoreCase(src.getMetadata("type")) && "LOCAL".equalsIgnoreCase(dst.getMetadata("type"))) {
			op = src.download(srcPaths, dest);
			if (isCut) op = op.thenCompose(v -> src.delete(srcPaths));
		} else if ("LOCAL".equalsIgnoreCase(src.getMetadata("type")) && "SSH".equalsIgnoreCase(dst.getMetadata("type"))) {
			op = dst.upload(srcPaths, dest);
			if (isCut) op = op.thenCompose(v -> src.delete(srcPaths));
		} else {
			op = CompletableFuture.failedFuture(new IllegalStateException("Unsupported paste"));
		}

		// Clears the clipboard right after the operation starts, whatever its outcome, so each
		// copy or cut pastes once.
		clipboard.paths = null; clipboard.srcProvider = null;
		op.thenRun(() -> ScreenManager.getInstance().execute(() -> {
			// If target is a file with no parent, reloadNode gets null and only refreshes.
			reloadNode(target.directory ? target : target.parent);
			new Notification("Pasted", "Done", Notification.Type.SUCCESS);
		})).exceptionally(e -> {
			ScreenManager.getInstance().execute(() -> new Notification("Paste failed", e.getMessage(), Notification.Type.ERROR));
			return null;
		});
	}

	private void rename() {
		List<Node> sel = selectedNodes();
		// Runs only when exactly one node is selected. The one-element array lets the text field
		// callback update the name the Save action reads.
		if (sel.size() != 1) return;
		Node n = sel.getFirst();
		String base = n.path.getFileName() != null ? n.path.getFileName().toString() : n.path.toString();
		String[] newName = {base};
		PopupWidget popup = new PopupWidget.Builder("Rename").size(320, 110)
				.addTextField("New name", base, v -> newName[0] = v)
				.addIconButton("Save", "save.png", () -> {
					// A node with no parent path cannot be renamed, so Save does nothing for it.
					Path parent = n.path.getParent(); if (parent == null) return;
					Path dest = parent.resolve(newName[0]);
					provider.rename(n.path, dest).thenRun(() -> ScreenManager.getInstance().execute(() -> reloadNode(n.parent)))
							.exceptionally(e -> { ScreenManager.getInstance().execute(() -> new Notification("Rename failed", e.getMessage(), Notification.Type.ERROR)); return null; });
				}).build();
		popup.show();
	}

	private void deleteSel() {
		List<Node> sel = selectedNodes();
		if (sel.isEmpty()) return;
		List<Path> paths = sel.stream().map(s -> s.path).toList();
		// After deletion, only the parent of the first selected node is reloaded.
		Node parent = sel.getFirst().parent;
		provider.delete(paths).thenRun(() -> ScreenManager.getInstance().execute(() -> { reloadNode(parent); new Notification("Deleted", "Items removed", Notification.Type.SUCCESS); }))
				.exceptionally(e -> { ScreenManager.getInstance().execute(() -> new Notification("Delete failed", e.getMessage(), Notification.Type.ERROR)); return null; });
	}

	private void newFile() {
		List<Node> sel = selectedNodes();
		Node where = sel.stream().findFirst().orElse(rootNode);
		// Creates in the selected directory, in the parent of a selected file, or in the root.
		Node folderCandidate = where.directory ? where : where.parent;
		Node folder = folderCandidate != null ? folderCandidate : rootNode;
		String[] name = {"newfile.txt"};
		PopupWidget popup = new PopupWidget.Builder("New File").size(320, 110)
				.addTextField("Name", name[0], v -> name[0] = v)
				.addIconButton("Create", "newFile.png", () -> provider.createFile(folder.path.resolve(name[0]))
						.thenRun(() -> ScreenManager.getInstance().execute(() -> { reloadNode(folder); new Notification("Created", name[0], Notification.Type.SUCCESS); }))
						.exceptionally(e -> { ScreenManager.getInstance().execute(() -> new Notification("Create failed", e.getMessage(), Notification.Type.ERROR)); return null; }))
				.build();
		popup.show();
	}

	private void newFolder() {
		List<Node> sel = selectedNodes();
		Node where = sel.stream().findFirst().orElse(rootNode);
		// The folder is chosen the same way as in newFile, and the directory is created through
		// createDirectory.
		Node folderCandidate = where.directory ? where : where.parent;
		Node folder = folderCandidate != null ? folderCandidate : rootNode;
		String[] name = {"NewFolder"};
		PopupWidget popup = new PopupWidget.Builder("New Folder").size(320, 110)
				.addTextField("Name", name[0], v -> name[0] = v)
				.addIconButton("Create", "folder.png", () -> provider.createDirectory(folder.path.resolve(name[0]))
						.thenRun(() -> ScreenManager.getInstance().execute(() -> { reloadNode(folder); new Notification("Created", name[0], Notification.Type.SUCCESS); }))
						.exceptionally(e -> { ScreenManager.getInstance().execute(() -> new Notification("Create failed", e.getMessage(), Notification.Type.ERROR)); return null; }))
				.build();
		popup.show();
	}

	private void reloadNode(Node n) {
		// A null node, such as a missing parent, only re-renders the tree without a new listing.
		if (n == null) { refresh(); return; }
		loadChildren(n, this::refresh);
	}
}
