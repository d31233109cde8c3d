/*
 * Keeps one current folder under a fixed root and redraws its listing each time navigate, a sort
 * change or a finished file operation calls reload. Provider calls return futures, and their
 * results come back to the UI thread through ScreenManager.execute; a listing that arrives after
 * the user has moved to another folder is dropped. Copy and cut only record the selected paths in
 * the screen's own clipboard, and paste hands them to the provider's copy or move for the current
 * folder. Every create, rename, paste and delete goes through run, which reports the outcome and
 * reloads.
 */
package beldavex.rebase.ui.screens.explorer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import org.lwjgl.glfw.GLFW;

import beldavex.rebase.Rebase;
import beldavex.rebase.api.unified.InstanceApi;
import beldavex.rebase.api.unified.adapter.UnifiedFileSystemProvider;
import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.backend.FileSystemProvider.FileEntry;
import beldavex.rebase.config.RebaseConfigManager;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.ui.screens.editor.FileEditorScreen;
import beldavex.rebase.ui.screens.pixelart.PixelArtEditorScreen;
import beldavex.rebase.ui.widgets.FileEntryWidget;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.BreadcrumbWidget;
import beldavex.rescreen.ui.widgets.ContextMenuWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.util.Notification;

/**
 * Browses an instance's files through its {@link FileSystemProvider}: one folder at a time under the instance root,
 * with a breadcrumb, the sort and double-click settings of the explorer, and create, rename, copy, cut/paste and delete.
 * Text files open in the {@link FileEditorScreen}, images in the {@link PixelArtEditorScreen} (remote ones downloaded
 * to a temporary folder first), anything else with the desktop's program.
 */
public class FileExplorerScreen extends ReScreen {
    /**
     * Sort keys as stored in the config; a leading '-' means descending, and sortLabel turns
     * "-Size" into "Size Desc".
     */
    static final List<String> SORTS = List.of("Name", "Modified", "Size", "-Name", "-Modified", "-Size");
    /**
     * Matched against the lower-cased file name's ending, so "Logo.PNG" also opens as an image.
     */
    private static final List<String> IMAGE_EXTENSIONS = List.of(".png", ".jpg", ".jpeg", ".gif");

    private final Screen parent;
    private final Instance instance;
    private final FileSystemProvider provider;
    private final Path root;
    private Path current;
    private String sort;
    private Container list;
    private BreadcrumbWidget breadcrumb;
    private IconButton sortButton;
    /**
     * Paths recorded by Copy or Cut; clipboardCut tells paste whether to move or copy them.
     */
    private List<Path> clipboard = List.of();
    private boolean clipboardCut;

    public FileExplorerScreen(Screen parent, Instance instance) {
        // Defaults to the instance's unified file API and the instance folder as root.
        this(parent, instance, new UnifiedFileSystemProvider(InstanceApi.of(instance).files()), Path.of(instance.getPath()));
    }

    public FileExplorerScreen(Screen parent, Instance instance, FileSystemProvider provider, Path root) {
        this.parent = parent;
        this.instance = instance;
        this.provider = provider;
        // Only local roots are made absolute and normalized, so Path.startsWith and relativize
        // compare paths of the same form; a remote root is kept as given.
        this.root = isLocal() ? root.toAbsolutePath().normalize() : root;
        this.current = this.root;
    }

    @Override
    public String getDesktopAppIconPath() {
        return "explorer.png";
    }

    @Override
    public void init() {
        super.init();
        RebaseConfigManager config = Rebase.get().getConfigManager();
        // The sort is chosen only when none is set yet, so if init runs again the current sort is
        // kept. With remember-sort on, a stored last sort that is still a known key wins over the
        // configured default.
        if (sort == null) {
            String last = config.getExplorerLastSort();
            sort = config.getExplorerRememberSort() && SORTS.contains(last) ? last : config.getExplorerSort();
        }
        // Breadcrumb clicks outside the root are ignored, so browsing stays inside the root
        // folder.
        breadcrumb = new BreadcrumbWidget(null).onNavigate(p -> { if (p.startsWith(root)) navigate(p); });
        // The breadcrumb gets half the screen width, but never less than 120 pixels.
        breadcrumb.setMaxClipWidth(Math.max(120, width / 2));
        sortButton = new IconButton.Builder().label("Sort: " + sortLabel(sort)).size(110, 18)
                .onClick(this::showSortMenu).build();

        header().addLeft("goback.png", this::goUp, "Up");
        header().addLeft(breadcrumb);
        if (!Config.desktopMode) header().addRight("close.png", this::closeScreen, "Close");
        header().addRight("refresh.png", this::reload, "Refresh");
        header().addRight("paste.png", this::paste, "Paste");
        header().addRight("folder.png", () -> promptName("New Folder", "NewFolder", n -> provider.createDirectory(current.resolve(n))), "New Folder");
        header().addRight("newFile.png", () -> promptName("New File", "newfile.txt", n -> provider.createFile(current.resolve(n))), "New File");
        header().addRight(sortButton);
        header().build();

        list = createContainer("files", 5, 36, width - 10, height - 41);
        list.layout(new ManagedLayout()).padding(2).columns(1).scrolling(true);
        list.enableSelecting(true);
        list.enableDoubleClick(config.getExplorerOpenOnDoubleClick());
        setActiveContainer(list);
        navigate(current);
    }

    private boolean isLocal() {
        String type = provider.getMetadata("type");
        // A provider with no "type" metadata counts as local.
        return type == null || "LOCAL".equalsIgnoreCase(type);
    }

    private static String sortLabel(String sort) {
        return sort.startsWith("-") ? sort.substring(1) + " Desc" : sort;
    }

    private void showSortMenu() {
        ContextMenuWidget.Builder menu = new ContextMenuWidget.Builder(this);
        for (String s : SORTS) menu.addItem(sortLabel(s), () -> changeSort(s), s.equals(sort) ? "*" : "");
        showContextMenu(sortButton.getX(), sortButton.getY() + sortButton.getHeight() + 2, menu);
    }

    private void changeSort(String value) {
        sort = value;
        sortButton.setMessage("Sort: " + sortLabel(value));
        RebaseConfigManager config = Rebase.get().getConfigManager();
        // The choice is saved only when remember-sort is on; otherwise it lasts for this screen
        // only.
        if (config.getExplorerRememberSort()) {
            config.setExplorerLastSort(value);
            config.save();
        }
        reload();
    }

    private void navigate(Path dir) {
        current = dir;
        // The breadcrumb's root is labelled with the instance name, or with the root folder's name
        // when there is no instance; the rest is the path relative to root, so the root itself
        // gives an empty path.
        breadcrumb.setRootLabel(instance != null ? instance.getName() : String.valueOf(root.getFileName()), root);
        breadcrumb.setPath(root.relativize(dir));
        reload();
    }

    private void goUp() {
        // Stops at the root, so Up and Backspace never leave the instance folder.
        if (!current.equals(root) && current.getParent() != null) navigate(current.getParent());
    }

    private void reload() {
        // The folder is captured now, because the listing comes back later and current may have
        // changed by then.
        Path dir = current;
        // Dropping the provider's cache for this folder makes Refresh, and the reload after each
        // operation, show fresh contents.
        provider.invalidateCache(dir);
        provider.ls(dir).whenComplete((entries, error) -> ScreenManager.getInstance().execute(() -> {
            // A reply for a folder the user has left is discarded, so a slow listing cannot
            // overwrite a newer one.
            if (!dir.equals(current)) return;
            if (error != null) {
                new Notification("Explorer Error", rootMessage(error), Notification.Type.ERROR);
                return;
            }
            show(entries);
        }));
    }

    private void show(List<FileEntry> entries) {
        // Rebuilding every row would reset the scroll, so the old offset is put back after the new
        // rows are added.
        float offset = list.getScrollOffset();
        list.clearWidgets();
        for (FileEntry entry : sorted(entries, sort)) {
            list.addWidget(new FileEntryWidget.Builder(entry, provider, List.of(), null)
                    .size(list.getEffectiveWidth() - 8, 17)
                    .setSelectable(true)
                    .onClick(w -> open(w.getFileEntry()))
                    .onRightClick(this::showMenu)
                    .entranceAnimation(false)
                    .animateElevation(false)
                    .build());
        }
        list.setScrollOffset(offset);
        list.updateWidgetPositions();
    }

    /** Folders first, then by the sort key ("Name", "Modified" or "Size"; a leading '-' reverses it). */
    static List<FileEntry> sorted(List<FileEntry> entries, String sort) {
        String key = sort == null ? "Name" : sort;
        boolean descending = key.startsWith("-");
        Comparator<FileEntry> order = switch (descending ? key.substring(1) : key) {
            // Entries without any time information get 0, so they come first in ascending order.
            case "Modified" -> Comparator.comparingLong(FileExplorerScreen::modified);
            case "Size" -> Comparator.comparingLong(FileExplorerScreen::sizeBytes);
            default -> Comparator.comparing(e -> e.displayName.toLowerCase(Locale.ROOT));
        };
        // Only the key order is reversed: folders stay first in descending sorts too.
        if (descending) order = order.reversed();
        List<FileEntry> out = new ArrayList<>(entries);
        // comparing(!isDirectory) puts folders first because false orders before true; a folder
        // "b" with files "A.txt" and "c.txt", sorted by Name, gives b, A.txt, c.txt.
        out.sort(Comparator.<FileEntry, Boolean>comparing(e -> !e.isDirectory).thenComparing(order));
        return out;
    }

    private static long modified(FileEntry e) {
        // modifiedEpoch metadata, when a provider sets it, is used as it is; otherwise the created
        // text is reduced to its digits.
        String epoch = e.metadata.get("modifiedEpoch");
        if (epoch != null) return Long.parseLong(epoch);
        // The digits of "yy/MM/dd HH:mm", as both providers format it, order like the time they stand for
        String digits = e.created == null ? "" : e.created.replaceAll("\\D", "");
        // A missing created text, or one without digits, gives 0.
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /** Bytes from metadata, else from the providers' "12 B" / "1.5 KB" size text. */
    static long sizeBytes(FileEntry e) {
        String bytes = e.metadata.get("sizeBytes");
        if (bytes != null) return Long.parseLong(bytes);
        // A size text with no space, or no size text at all, counts as 0 bytes.
        if (e.size == null || !e.size.contains(" ")) return 0;
        String[] parts = e.size.trim().split(" ");
        // The unit's first letter is looked up in "BKMGTPE" as a power of 1024: "1.5 KB" gives
        // index 1, so 1.5 × 1024 = 1536, and "12 B" gives index 0, so 12. An unknown letter gives
        // -1, which is clamped to 0, so the number is read as bytes.
        int exp = "BKMGTPE".indexOf(Character.toUpperCase(parts[1].charAt(0)));
        return (long) (Double.parseDouble(parts[0]) * Math.pow(1024, Math.max(0, exp)));
    }

    private List<Path> selection() {
        List<Path> out = new ArrayList<>();
        for (AnimatedWidget w : list.getSelectedWidgets()) {
            if (w instanceof FileEntryWidget f) out.add(f.getFileEntry().path);
        }
        return out;
    }

    private void showMenu(FileEntryWidget row) {
        // Right-clicking a row outside the selection makes it the only selected row, so Copy, Cut
        // and Delete act on what was clicked; on a row that is already selected, the whole
        // selection is kept.
        if (!list.getSelectedWidgets().contains(row)) {
            list.clearSelection();
            list.addSelectedWidget(row);
        }
        FileEntry entry = row.getFileEntry();
        ContextMenuWidget.Builder menu = new ContextMenuWidget.Builder(this)
                .addIconItem("Open", "edit.png", () -> open(entry), "Enter");
        if (!entry.isDirectory) menu.addIconItem("Open Externally", "explorer.png", () -> openExternally(entry.path), "");
        // Rename resolves the new name as a sibling, so the entry keeps its folder.
        menu.addSeparator()
                .addIconItem("Rename", "edit.png", () -> promptName("Rename", entry.displayName, n -> provider.rename(entry.path, entry.path.resolveSibling(n))), "F2")
                .addIconItem("Copy", "copy.png", () -> toClipboard(false), "Ctrl+C")
                .addIconItem("Cut", "cut.png", () -> toClipboard(true), "Ctrl+X")
                .addIconItem("Paste", "paste.png", this::paste, "Ctrl+V")
                .addIconItem("Delete", "delete.png", this::confirmDelete, "Del");
        showContextMenu(getMouseX(), getMouseY(), menu);
    }

    private void open(FileEntry entry) {
        // Folders are entered and image names go to the pixel-art editor; anything else is first
        // checked by the text editor's canOpen, whose answer comes back asynchronously.
        if (entry.isDirectory) {
            navigate(entry.path);
            return;
        }
        String name = entry.path.getFileName().toString();
        if (IMAGE_EXTENSIONS.stream().anyMatch(name.toLowerCase(Locale.ROOT)::endsWith)) {
            openImage(entry.path);
            return;
        }
        FileEditorScreen.canOpen(provider, entry.path).thenAccept(text -> ScreenManager.getInstance().execute(() -> {
            // Files that are not text are not opened, and the warning points to Open Externally
            // instead.
            if (!text) {
                new Notification("Not A Text File", name + "\nUse Open Externally", Notification.Type.WARN);
                return;
            }
            Path configDir = Rebase.get().getConfigManager().getApplicationDir();
            client.setScreen(new FileEditorScreen(this, instance, provider, root, entry.path, configDir));
        }));
    }

    private void openImage(Path path) {
        // A local image is edited in place; a remote one is downloaded into a new temporary
        // folder, and the copy there is opened.
        if (isLocal()) {
            client.setScreen(new PixelArtEditorScreen(this, path));
            return;
        }
        try {
            Path temp = Files.createTempDirectory("remotely-image-");
            provider.download(List.of(path), temp).whenComplete((ignored, error) -> ScreenManager.getInstance().execute(() -> {
                if (error != null) {
                    new Notification("Cannot Open Image", rootMessage(error), Notification.Type.ERROR);
                } else {
                    // The downloaded copy is found by the remote file's name inside the temporary
                    // folder.
                    client.setScreen(new PixelArtEditorScreen(this, temp.resolve(path.getFileName().toString())));
                }
            }));
        } catch (IOException e) {
            new Notification("Cannot Open Image", e.getMessage(), Notification.Type.ERROR);
        }
    }

    private void openExternally(Path path) {
        if (!isLocal()) {
            // Remote files are handed to RemoteExternalOpenManager; local ones go to the operating
            // system's file association.
            RemoteExternalOpenManager.openRemoteFile(provider, path);
            return;
        }
        try {
            LocalAssociatedFileOpener.open(path);
        } catch (IOException e) {
            new Notification("Open Failed", e.getMessage(), Notification.Type.ERROR);
        }
    }

    private void toClipboard(boolean cut) {
        List<Path> paths = selection();
        // An empty selection leaves the previous clipboard as it was.
        if (paths.isEmpty()) return;
        clipboard = paths;
        clipboardCut = cut;
        new Notification(cut ? "Cut" : "Copied", paths.size() + " item(s)", Notification.Type.SUCCESS);
    }

    private void paste() {
        if (clipboard.isEmpty()) {
            new Notification("Clipboard Empty", Notification.Type.WARN);
            return;
        }
        Path target = current;
        // Refuses to paste into the folder an item already sits in, or to paste a folder into
        // itself or one of its subfolders: with "a/b" on the clipboard, both "a" and "a/b/c" are
        // rejected.
        if (clipboard.stream().anyMatch(p -> target.equals(p.getParent()) || target.startsWith(p))) {
            new Notification("Paste", "Pick another folder", Notification.Type.WARN);
            return;
        }
        List<Path> sources = clipboard;
        boolean cut = clipboardCut;
        // A cut clipboard is emptied before the move starts, so the same paths are not moved
        // twice; a copy clipboard stays for further pastes.
        if (cut) clipboard = List.of();
        run(cut ? "Moved" : "Copied", cut ? provider.move(sources, target) : provider.copy(sources, target));
    }

    private void confirmDelete() {
        List<Path> paths = selection();
        if (paths.isEmpty()) return;
        // A one-element array lets the button lambdas reach the popup, which is built after them.
        PopupWidget[] popup = new PopupWidget[1];
        AnimatedButton delete = new AnimatedButton.Builder().label("Delete")
                .accentType(ThemeManager.getAccent("danger"))
                .onClick(() -> {
                    popup[0].hide();
                    run("Deleted", provider.delete(paths));
                }).build();
        AnimatedButton cancel = new AnimatedButton.Builder().label("Cancel").onClick(() -> popup[0].hide()).build();
        String what = paths.size() == 1 ? paths.getFirst().getFileName().toString() : paths.size() + " items";
        popup[0] = new PopupWidget.Builder("Delete " + what + "?").size(300, 70)
                .addRow("", true, 18, delete, cancel)
                .build();
        popup[0].show();
    }

    /** Asks for a name and runs the action on it, then reloads. */
    private void promptName(String title, String initial, java.util.function.Function<String, CompletableFuture<Void>> action) {
        // The text field writes into this holder, and OK reads its last value.
        String[] name = {initial};
        PopupWidget[] popup = new PopupWidget[1];
        popup[0] = new PopupWidget.Builder(title).size(320, 90)
                .addTextField("Name", initial, v -> name[0] = v)
                .addIconButton("OK", "checkmark.png", () -> {
                    String n = name[0] == null ? "" : name[0].trim();
                    // Empty names and names containing '/' or '\' are rejected, and the popup
                    // stays open for another try.
                    if (n.isEmpty() || n.contains("/") || n.contains("\\")) {
                        new Notification(title, "Invalid name", Notification.Type.WARN);
                        return;
                    }
                    popup[0].hide();
                    // The title is also the notification text, for example "New Folder" or "New
                    // Folder Failed".
                    run(title, action.apply(n));
                })
                .build();
        popup[0].show();
    }

    private void run(String done, CompletableFuture<Void> operation) {
        // Success or failure is reported on the UI thread, and the folder is reloaded in both
        // cases.
        operation.whenComplete((ignored, error) -> ScreenManager.getInstance().execute(() -> {
            if (error != null) {
                new Notification(done + " Failed", rootMessage(error), Notification.Type.ERROR);
            } else {
                // The success message names the folder being shown when the operation finishes.
                new Notification(done, String.valueOf(current.getFileName()), Notification.Type.SUCCESS);
            }
            reload();
        }));
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The base screen handles the key first; the shortcuts apply only when it did not.
        if (super.keyPressed(keyCode, scanCode, modifiers)) return true;
        List<Path> selected = selection();
        if (hasControlDown()) {
            switch (keyCode) {
                case GLFW.GLFW_KEY_C -> toClipboard(false);
                case GLFW.GLFW_KEY_X -> toClipboard(true);
                case GLFW.GLFW_KEY_V -> paste();
                default -> { return false; }
            }
            return true;
        }
        switch (keyCode) {
            case GLFW.GLFW_KEY_DELETE -> confirmDelete();
            case GLFW.GLFW_KEY_BACKSPACE -> goUp();
            case GLFW.GLFW_KEY_F2 -> {
                // Renaming with F2 needs exactly one selected item.
                if (selected.size() != 1) return false;
                Path p = selected.getFirst();
                promptName("Rename", p.getFileName().toString(), n -> provider.rename(p, p.resolveSibling(n)));
            }
            case GLFW.GLFW_KEY_ENTER -> {
                // Enter opens something only when a single file row is selected.
                if (list.getSelectedWidgets().size() != 1 || !(list.getSelectedWidgets().getFirst() instanceof FileEntryWidget f)) return false;
                open(f.getFileEntry());
            }
            case GLFW.GLFW_KEY_ESCAPE -> closeScreen();
            default -> { return false; }
        }
        return true;
    }

    private void closeScreen() {
        // As a desktop window the screen closes itself; otherwise control returns to the screen
        // that opened it.
        if (isDesktopWindow()) {
            close();
            return;
        }
        client.setScreen(parent);
    }

    private static String rootMessage(Throwable error) {
        Throwable cause = error;
        while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
        // When the exception has no message, its class name is shown instead.
        return cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
    }
}
