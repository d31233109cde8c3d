/*
 * Draws and handles one file-tree row, configured through its Builder, which creates a 200x17
 * widget and sets indent, toggle state, layout mode and callbacks. Clicks are split by button and
 * by whether x falls inside the toggle's box, which uses the same offset drawContent draws at.
 * tick briefly combines the widget's own selected flag with membership in a shared selection list,
 * matched by path, so the superclass animation sees either kind of selection while the stored flag
 * keeps its value. drawContent lays the row out from the left, and the size and date on the right
 * reduce the width left for the name.
 */
package beldavex.rebase.ui.widgets;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.util.Identifier;

/**
 * One row of a file tree or list: indent, an expand toggle for directories, an icon and the name, and (unless minimal)
 * the size and date. A click on the toggle runs onToggle, elsewhere onClick; a right click runs onRightClick. The row
 * also shows as selected while its path is in the shared selection list, which is read under its lock.
 */
public class FileEntryWidget extends AnimatedWidget {
    private static final int INDENT_WIDTH = 10;
    private static final int TOGGLE_WIDTH = 10;
    private static final int ICON_SIZE = 12;

    private final FileSystemProvider.FileEntry fileEntry;
    /**
     * Entries are matched by equal path, not by identity; a null list becomes an empty one.
     */
    private final List<FileSystemProvider.FileEntry> sharedSelection;
    private final Object selectionLock;
    private boolean minimal;
    private boolean toggleVisible;
    private boolean toggleExpanded;
    private int indent;
    private Consumer<FileEntryWidget> onToggle;
    private Consumer<FileEntryWidget> onClick;
    private Consumer<FileEntryWidget> onRightClick;

    public FileEntryWidget(int x, int y, int width, int height, FileSystemProvider.FileEntry fileEntry, FileSystemProvider provider,
                           List<FileSystemProvider.FileEntry> sharedSelection, Object selectionLock) {
        super(x, y, width, height, fileEntry.displayName);
        this.fileEntry = fileEntry;
        this.sharedSelection = sharedSelection == null ? List.of() : sharedSelection;
        // Code that changes the shared list must hold this same lock; without a given lock, a
        // private one is used.
        this.selectionLock = selectionLock == null ? new Object() : selectionLock;
        setCursorHoverReactive(true);
        String host = provider == null ? null : provider.getMetadata("host");
        // A host prefix shows where the path lives: host "srv" and path "/a/b" give the hint
        // "srv:/a/b".
        setHint((host == null || host.isBlank() ? "" : host + ":") + fileEntry.path);
    }

    public FileSystemProvider.FileEntry getFileEntry() {
        return fileEntry;
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        // Button 1 goes only to onRightClick; buttons other than 0 and 1 are ignored.
        if (button == 1) {
            if (onRightClick != null) onRightClick.accept(this);
            return;
        }
        if (button != 0) return;
        // Must match the x in drawContent: at indent 2 the toggle box spans getX()+22 to
        // getX()+32.
        int toggleX = getX() + 2 + indent * INDENT_WIDTH;
        if (toggleVisible && mouseX >= toggleX && mouseX < toggleX + TOGGLE_WIDTH) {
            if (onToggle != null) onToggle.accept(this);
        } else if (onClick != null) {
            onClick.accept(this);
        }
    }

    @Override
    public void tick() {
        boolean shared;
        synchronized (selectionLock) {
            // The list is scanned on every tick, so its cost grows with the selection size.
            shared = sharedSelection.stream().anyMatch(e -> e != null && Objects.equals(e.path, fileEntry.path));
        }
        boolean wasSelected = selected;
        // Lets super.tick react to either selection; the own flag is put back right after, so
        // shared membership never sticks.
        selected = wasSelected || shared;
        super.tick();
        selected = wasSelected;
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        int x = getX() + 2 + indent * INDENT_WIDTH;
        int midY = getY() + getHeight() / 2;
        int dark = ThemeManager.getColor(ThemeColor.textDark);
        // The triangle sits 3 px into the 10 px toggle slot.
        if (toggleVisible) drawToggle(ctx, x + 3, midY, toggleExpanded, textColor);
        // The slot is kept even without a toggle, so icons and names line up across rows.
        x += TOGGLE_WIDTH;
        // A directory without a toggle gets the empty-folder icon.
        String icon = !fileEntry.isDirectory ? "file.png" : (toggleVisible ? "folder.png" : "emptyFolder.png");
        ctx.drawPixelArt(Identifier.icon(icon), x, midY - ICON_SIZE / 2f, ICON_SIZE, ICON_SIZE);
        x += ICON_SIZE + 4;

        int right = getX() + getWidth() - 4;
        int textY = midY - 4;
        if (!minimal) {
            // Directories show only their date; files show the size and the date.
            String info = join(fileEntry.isDirectory ? null : fileEntry.size, fileEntry.created);
            if (!info.isEmpty()) {
                int w = TextRenderer.getTr().getWidth(info);
                ctx.drawText(info, right - w, textY, dark, Config.shadow);
                // The info text takes width from the name plus an 8 px gap.
                right -= w + 8;
            }
        }
        String name = fileEntry.displayName != null ? fileEntry.displayName : String.valueOf(fileEntry.path.getFileName());
        // The width is kept at 0 or more when the info text fills the row.
        ctx.drawText(TextRenderer.getTr().trimToWidth(name, Math.max(0, right - x)), x, textY, textColor, Config.shadow);
    }

    /** A small triangle: pointing right when collapsed, down when expanded. */
    private static void drawToggle(IDrawContext ctx, int x, int midY, boolean expanded, int color) {
        // Expanded draws rows 7, 5, 3 and 1 px wide moving down, a triangle pointing down;
        // collapsed draws columns 7, 5, 3 and 1 px tall moving right, a triangle pointing right.
        for (int i = 0; i < 4; i++) {
            if (expanded) ctx.fill(x - 2 + i, midY - 2 + i, x + 5 - i, midY - 1 + i, color);
            else ctx.fill(x + i, midY - 3 + i, x + i + 1, midY + 4 - i, color);
        }
    }

    private static String join(String a, String b) {
        boolean hasA = a != null && !a.isBlank(), hasB = b != null && !b.isBlank();
        // Blank parts are dropped; two parts are joined with two spaces.
        return hasA && hasB ? a + "  " + b : hasA ? a : hasB ? b : "";
    }

    public static class Builder extends AnimatedWidget.Builder<FileEntryWidget, Builder> {
        public Builder(FileSystemProvider.FileEntry entry, FileSystemProvider provider, List<FileSystemProvider.FileEntry> sharedSelection, Object selectionLock) {
            // The row starts at 0,0 with a width of 200 and a height of 17.
            super(new FileEntryWidget(0, 0, 200, 17, entry, provider, sharedSelection, selectionLock));
        }

        public Builder minimal(boolean minimal) {
            widget.minimal = minimal;
            return this;
        }

        public Builder indent(int depth) {
            // A negative depth is treated as 0.
            widget.indent = Math.max(0, depth);
            return this;
        }

        public Builder toggleVisible(boolean visible) {
            widget.toggleVisible = visible;
            return this;
        }

        public Builder toggleExpanded(boolean expanded) {
            widget.toggleExpanded = expanded;
            return this;
        }

        public Builder onToggle(Consumer<FileEntryWidget> action) {
            widget.onToggle = action;
            return this;
        }

        public Builder onClick(Consumer<FileEntryWidget> action) {
            widget.onClick = action;
            return this;
        }

        public Builder onRightClick(Consumer<FileEntryWidget> action) {
            widget.onRightClick = action;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
