/*
 * Shows one file's git diff, for a given commit or for the working tree, in a resizable popup that
 * switches between a unified view and a side-by-side view. show() builds three read-only editors
 * and a toolbar, places them in the popup, then requests the diff text from GitApi without
 * blocking. When the text arrives, parseDiff splits it into hunks, both update methods render text
 * plus a line-index-to-type map for DiffPlugin, and they record each hunk's header row. Hunk
 * navigation reads those rows to scroll, and the two side-by-side editors copy each other's wheel
 * scrolling.
 */
package beldavex.rebase.ui.screens.git;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import org.lwjgl.glfw.GLFW;

import beldavex.rebase.api.git.GitApi;
import beldavex.rebase.ui.widgets.editor.CodeEditorWidget;
import beldavex.rebase.ui.widgets.editor.plugins.EditorPlugin;
import beldavex.rebase.ui.widgets.editor.plugins.impl.DiffPlugin;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.MarkdownWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.RowWidget;
import beldavex.rescreen.util.Notification;

/**
 * Git Diff Viewer - Shows differences between versions with diff highlighting
 */
public class GitDiffViewer {
    /**
     * Supplies the diff text: diff(commitHash, file) for a commit, diff(file) for the working
     * tree.
     */
    private final GitApi api;
    private final String file;
    private final String commitHash; // null for working tree changes
    /**
     * Created in show(); switchView and therefore toggleView use it, so they only work after
     * show() has run.
     */
    private PopupWidget popup;

    private CodeEditorWidget unifiedEditor;
    private SyncedCodeEditor leftEditor;
    private SyncedCodeEditor rightEditor;
    private IconButton toggleBtn;
    private IconButton prevHunkBtn;
    private IconButton nextHunkBtn;
    private MarkdownWidget statsWidget;
    private RowWidget toolbar;

    private boolean isSideBySide = false;
    /**
     * Popup height minus 70, set in show() and reused by switchView as the editor row height.
     */
    private int editorHeight;
    /**
     * Filled by parseDiff in the order the hunks appear in the diff text.
     */
    private List<Hunk> hunks = new ArrayList<>();
    /**
     * -1 means no hunk is selected yet, so the first Next goes to hunk 0; shared by both view
     * modes.
     */
    private int currentHunkIndex = -1;
    private int addedCount = 0;
    private int removedCount = 0;

    /**
     * One @@ section of the diff. header holds the file header lines gathered before the first
     * hunk, and every hunk gets that same string; startLine is its index among the split diff
     * lines; counts default to 1 when the header omits them.
     */
    private static class Hunk {
        String header;
        String hunkLine;
        int startLine;
        int unifiedLine; // the hunk header's line in the unified view
        int splitLine;   // the hunk header's line in both side-by-side editors
        int oldStart;
        int oldCount;
        int newStart;
        int newCount;
        List<DiffLine> lines = new ArrayList<>();
    }

    /**
     * One body line of a hunk, with the +/- marker stripped for added and removed lines. parseDiff
     * always passes 0 for both line numbers; the views compute numbers themselves from the hunk
     * starts.
     */
    private static class DiffLine {
        String content;
        Type type;
        int oldLineNumber;
        int newLineNumber;

        enum Type { ADDED, REMOVED, CONTEXT }

        DiffLine(String content, Type type, int oldLineNumber, int newLineNumber) {
            this.content = content;
            this.type = type;
            this.oldLineNumber = oldLineNumber;
            this.newLineNumber = newLineNumber;
        }
    }

    public GitDiffViewer(GitApi api, String file, String commitHash) {
        this.api = api;
        this.file = file;
        this.commitHash = commitHash;
    }

    public void show() {
        // A non-null commitHash must have at least seven characters, or substring throws before
        // any widget is built.
        String title = "Diff: " + file + (commitHash != null ? " (" + commitHash.substring(0, 7) + ")" : " (Working Tree)");
        // At most 900x650, and never larger than the screen, so the close pill stays reachable
        int popupWidth = Math.min(900, ScreenManager.currentScreen.width - 20);
        // For example, a 700x500 screen gives a 680x480 popup and a 410-pixel editor height.
        int popupHeight = Math.min(650, ScreenManager.currentScreen.height - 20);
        editorHeight = popupHeight - 70;
        popup = new PopupWidget.Builder(title).size(popupWidth, popupHeight).setResizable(true).build();

        // -- Editors -- (wider than tall, so the popup rows stretch them instead of keeping them icon-sized)
        // Unified View Editor
        unifiedEditor = new CodeEditorWidget(0, 0, popupWidth - 20, editorHeight);
        unifiedEditor.setReadOnly(true);
        unifiedEditor.setMonospace(true);
        unifiedEditor.setWordWrap(false);
        unifiedEditor.setLanguage("plain"); // Will apply DiffPlugin

        // Side-by-Side Editors
        leftEditor = new SyncedCodeEditor(0, 0, popupWidth - 20, editorHeight);
        leftEditor.setReadOnly(true);
        leftEditor.setMonospace(true);
        leftEditor.setWordWrap(false);
        leftEditor.setLanguage("plain");

        rightEditor = new SyncedCodeEditor(0, 0, popupWidth - 20, editorHeight);
        rightEditor.setReadOnly(true);
        rightEditor.setMonospace(true);
        rightEditor.setWordWrap(false);
        rightEditor.setLanguage("plain");

        // Each side-by-side editor points at the other, so a wheel scroll on either one moves
        // both.
        leftEditor.setSyncTarget(rightEditor);
        rightEditor.setSyncTarget(leftEditor);

        // Alt+Up/Down move between hunks while a diff editor has the focus
        EditorPlugin hunkKeys = new EditorPlugin() {
            @Override
            public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
                // A bitmask test, so Alt combined with other modifiers still navigates.
                if ((modifiers & GLFW.GLFW_MOD_ALT) == 0) return false;
                if (keyCode == GLFW.GLFW_KEY_UP) navigateToPrevHunk();
                else if (keyCode == GLFW.GLFW_KEY_DOWN) navigateToNextHunk();
                else return false;
                return true;
            }
        };
        unifiedEditor.registerPlugin(hunkKeys);
        leftEditor.registerPlugin(hunkKeys);
        rightEditor.registerPlugin(hunkKeys);

        // -- Toolbar --
        prevHunkBtn = new IconButton.Builder().imagePath("up.png").label("Prev").size(60, 18)
                .onClick(this::navigateToPrevHunk).hint("Previous Hunk (Alt+Up)").animateElevation(false).build();

        nextHunkBtn = new IconButton.Builder().imagePath("down.png").label("Next").size(60, 18)
                .onClick(this::navigateToNextHunk).hint("Next Hunk (Alt+Down)").animateElevation(false).build();

        toggleBtn = new IconButton.Builder().label("Side-by-Side")
                .onClick(this::toggleView).size(100, 18).hint("Toggle view mode").animateElevation(false).build();

        // Stays at +0 -0 until a non-empty diff is parsed.
        statsWidget = new MarkdownWidget("## +0 -0", 0, 0, 100, 18);

        toolbar = new RowWidget(0, 0, 400, 24);
        toolbar.addWidget(prevHunkBtn);
        toolbar.addWidget(nextHunkBtn);
        toolbar.addWidget(toggleBtn);
        toolbar.addWidget(statsWidget);

        // The toolbar and the rows of the current view mode
        switchView();

        // -- Load Data --
        CompletableFuture<String> diffFuture;
        if (commitHash != null) {
            diffFuture = api.diff(commitHash, file);
        } else {
            diffFuture = api.diff(file);
        }

        // The widget updates are handed to ScreenManager's execute rather than run on whichever
        // thread completes the future.
        diffFuture.thenAccept(diff -> ScreenManager.getInstance().execute(() -> {
            // For an empty or null diff, hunks stays empty and updateStats is skipped, so the
            // counters keep showing +0 -0.
            if (diff == null || diff.isEmpty()) {
                unifiedEditor.setText("No changes or empty diff.");
                leftEditor.setText("No changes or empty diff.");
                rightEditor.setText("No changes or empty diff.");
                return;
            }

            // Order matters: both render steps read the parsed hunks and store each hunk's
            // unifiedLine and splitLine, which scrollToHunk needs.
            parseDiff(diff);
            updateUnifiedView();
            updateSideBySideView();
            updateStats();
        })).exceptionally(e -> {
            ScreenManager.getInstance().execute(() -> new Notification("Diff Error", e.getMessage(), Notification.Type.ERROR));
            return null;
        });

        // The popup appears immediately with empty editors and fills in once the diff arrives.
        ScreenManager.currentScreen.addDrawableChild(popup);
        popup.show();
    }

    /**
     * Rebuilds hunks and both counters from scratch, so a repeated call does not accumulate.
     */
    private void parseDiff(String diff) {
        hunks.clear();
        addedCount = 0;
        removedCount = 0;

        // String.split drops trailing empty strings, and any "\r" from CRLF text stays at the end
        // of each line.
        String[] lines = diff.split("\n");
        String currentHeader = "";

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];

            // File header lines are only recognised before the first hunk. Inside a hunk, a
            // removed line starting with "-- " counts as a removal. Other lines before the first
            // @@, such as mode lines, match no later branch and are dropped.
            if (hunks.isEmpty() && (line.startsWith("diff --git") || line.startsWith("index ") || line.startsWith("--- ") || line.startsWith("+++ "))) {
                currentHeader += line + "\n";
                continue;
            }

            if (line.startsWith("@@")) {
                Hunk hunk = new Hunk();
                hunk.header = currentHeader;
                hunk.hunkLine = line;
                hunk.startLine = i;

                // Parse hunk header
                int rangeEnd = line.indexOf(" @@", 2);
                String[] parts = (rangeEnd > 0 ? line.substring(0, rangeEnd) : line).split(" ");
                for (String part : parts) {
                    if (part.startsWith("-")) {
                        String[] nums = part.substring(1).split(",");
                        hunk.oldStart = Integer.parseInt(nums[0]);
                        hunk.oldCount = nums.length > 1 ? Integer.parseInt(nums[1]) : 1;
                    } else if (part.startsWith("+")) {
                        String[] nums = part.substring(1).split(",");
                        hunk.newStart = Integer.parseInt(nums[0]);
                        hunk.newCount = nums.length > 1 ? Integer.parseInt(nums[1]) : 1;
                    }
                }

                hunks.add(hunk);
                continue;
            }

            // Lines before the first hunk fall through every branch here, so they never reach the
            // counters.
            if (line.startsWith("+") && !hunks.isEmpty()) {
                addedCount++;
                if (!hunks.isEmpty()) {
                    hunks.get(hunks.size() - 1).lines.add(new DiffLine(line.substring(1), DiffLine.Type.ADDED, 0, 0));
                }
            } else if (line.startsWith("-") && !hunks.isEmpty()) {
                removedCount++;
                if (!hunks.isEmpty()) {
                    hunks.get(hunks.size() - 1).lines.add(new DiffLine(line.substring(1), DiffLine.Type.REMOVED, 0, 0));
                }
            } else if (!hunks.isEmpty()) {
                // Any other line inside a hunk is kept unchanged as context.
                hunks.get(hunks.size() - 1).lines.add(new DiffLine(line, DiffLine.Type.CONTEXT, 0, 0));
            }
        }
    }

    private void updateUnifiedView() {
        List<String> unifiedLines = new ArrayList<>();
        Map<Integer, DiffPlugin.LineType> lineTypes = new TreeMap<>();

        // Unified diff format: combine hunk headers with line changes; the file header is one line per entry
        int lineIndex = 0;
        // The shared file header is taken from the first hunk. With no hunks, "".split yields one
        // empty string, so the view starts with a single blank header line.
        for (String headerLine : (hunks.isEmpty() ? "" : hunks.get(0).header).split("\n")) {
            unifiedLines.add(headerLine);
            lineTypes.put(lineIndex++, DiffPlugin.LineType.HEADER);
        }
        for (Hunk hunk : hunks) {
            // Add hunk header
            hunk.unifiedLine = lineIndex;
            unifiedLines.add(hunk.hunkLine);
            lineTypes.put(lineIndex++, DiffPlugin.LineType.HEADER);

            // Track actual old/new line numbers as we process
            int oldLine = hunk.oldStart;
            int newLine = hunk.newStart;

            // Add changed/context lines
            for (DiffLine diffLine : hunk.lines) {
                String prefix = "";
                switch (diffLine.type) {
                    case ADDED:
                        prefix = "+";
                        newLine++;
                        break;
                    case REMOVED:
                        prefix = "-";
                        oldLine++;
                        break;
                    case CONTEXT:
                        prefix = " ";
                        oldLine++;
                        newLine++;
                        break;
                }

                // Counters were already advanced past this line, so show the previous value
                String lineWithNum = String.format("%5s %s", diffLine.type == DiffLine.Type.REMOVED ? oldLine - 1 : newLine - 1, prefix + diffLine.content);
                unifiedLines.add(lineWithNum);

                if (diffLine.type == DiffLine.Type.ADDED) {
                    lineTypes.put(lineIndex++, DiffPlugin.LineType.ADD);
                } else if (diffLine.type == DiffLine.Type.REMOVED) {
                    lineTypes.put(lineIndex++, DiffPlugin.LineType.REMOVE);
                } else {
                    lineTypes.put(lineIndex++, DiffPlugin.LineType.CONTEXT);
                }
            }
        }

        unifiedEditor.setText(String.join("\n", unifiedLines));
        // Keys in lineTypes are row indexes of the joined text, so the highlighting matches the
        // rows exactly.
        unifiedEditor.registerPlugin(new DiffPlugin(lineTypes));
    }

    /**
     * Left and right lists always grow together, one row each per step, so row i on both sides
     * describes the same position. This keeps leftIndex equal to rightIndex and lets one header
     * row serve both editors.
     */
    private void updateSideBySideView() {
        List<String> leftLines = new ArrayList<>();
        List<String> rightLines = new ArrayList<>();
        Map<Integer, DiffPlugin.LineType> leftLineTypes = new TreeMap<>();
        Map<Integer, DiffPlugin.LineType> rightLineTypes = new TreeMap<>();

        int leftIndex = 0;
        int rightIndex = 0;

        for (Hunk hunk : hunks) {
            // Add hunk header to both
            hunk.splitLine = leftIndex;
            leftLines.add(hunk.hunkLine);
            leftLineTypes.put(leftIndex++, DiffPlugin.LineType.HEADER);
            rightLines.add(hunk.hunkLine);
            rightLineTypes.put(rightIndex++, DiffPlugin.LineType.HEADER);

            // Track actual line numbers as we process
            int oldLine = hunk.oldStart;
            int newLine = hunk.newStart;

            // Process lines in order, pairing removals with additions
            int i = 0;
            while (i < hunk.lines.size()) {
                DiffLine current = hunk.lines.get(i);

                if (current.type == DiffLine.Type.CONTEXT) {
                    leftLines.add(String.format("%5d  %s", oldLine++, current.content));
                    leftLineTypes.put(leftIndex++, DiffPlugin.LineType.CONTEXT);
                    rightLines.add(String.format("%5d  %s", newLine++, current.content));
                    rightLineTypes.put(rightIndex++, DiffPlugin.LineType.CONTEXT);
                    i++;
                } else if (current.type == DiffLine.Type.REMOVED) {
                    // Check if the next line is an ADDED line - if so, pair them for side-by-side
                    if (i + 1 < hunk.lines.size() && hunk.lines.get(i + 1).type == DiffLine.Type.ADDED) {
                        DiffLine next = hunk.lines.get(i + 1);
                        leftLines.add(String.format("%5d  %s", oldLine++, current.content));
                        leftLineTypes.put(leftIndex++, DiffPlugin.LineType.REMOVE);
                        rightLines.add(String.format("%5d  %s", newLine++, next.content));
                        rightLineTypes.put(rightIndex++, DiffPlugin.LineType.ADD);
                        i += 2;
                    } else {
                        // Standalone removed line - put on left only
                        leftLines.add(String.format("%5d  %s", oldLine++, current.content));
                        leftLineTypes.put(leftIndex++, DiffPlugin.LineType.REMOVE);
                        // Seven spaces, the same width as the "%5d  " number prefix.
                        rightLines.add("       "); // Empty placeholder
                        rightLineTypes.put(rightIndex++, DiffPlugin.LineType.EMPTY);
                        i++;
                    }
                } else if (current.type == DiffLine.Type.ADDED) {
                    // Standalone added line (not paired with a removal) - put on right only
                    leftLines.add("       "); // Empty placeholder
                    leftLineTypes.put(leftIndex++, DiffPlugin.LineType.EMPTY);
                    rightLines.add(String.format("%5d  %s", newLine++, current.content));
                    rightLineTypes.put(rightIndex++, DiffPlugin.LineType.ADD);
                    i++;
                }
                // Note: paired ADDED lines are already processed above, skip them
            }
        }

        leftEditor.setText(String.join("\n", leftLines));
        leftEditor.registerPlugin(new DiffPlugin(leftLineTypes));

        rightEditor.setText(String.join("\n", rightLines));
        rightEditor.registerPlugin(new DiffPlugin(rightLineTypes));
    }

    private void switchView() {
        // Clear current content and rebuild rows for the current mode
        popup.clearRows();

        // Re-add toolbar
        popup.addRow("Toolbar", List.of(toolbar), 24, true);

        // Update button label and show only the current mode's editors
        toggleBtn.setMessage(isSideBySide ? "Unified" : "Side-by-Side");
        // Visibility is set as well as rows, so a hidden editor is not drawn even if it is still
        // referenced.
        unifiedEditor.visible = !isSideBySide;
        leftEditor.visible = isSideBySide;
        rightEditor.visible = isSideBySide;

        // Add appropriate rows based on mode
        if (isSideBySide) {
            // Side-by-side mode: old on the left, new on the right, in one row
            popup.addRow("Split", Arrays.asList(leftEditor, rightEditor), editorHeight, true);
        } else {
            // Unified mode
            popup.addRow("Diff", Arrays.asList(unifiedEditor), editorHeight, true);
        }

    }

    private void toggleView() {
        isSideBySide = !isSideBySide;
        switchView();
    }

    /**
     * With no hunks, both navigation buttons are disabled.
     */
    private void updateStats() {
        statsWidget.setText(String.format("## +%d -%d", addedCount, removedCount));
        prevHunkBtn.active = !hunks.isEmpty();
        nextHunkBtn.active = !hunks.isEmpty();
    }

    private void navigateToPrevHunk() {
        if (hunks.isEmpty()) return;
        // Stepping back from hunk 0 sets the index to -1, which scrollToHunk ignores, so the view
        // stays put and the next Next returns to hunk 0.
        currentHunkIndex = Math.max(-1, currentHunkIndex - 1);
        scrollToHunk(currentHunkIndex);
    }

    private void navigateToNextHunk() {
        if (hunks.isEmpty()) return;
        // Clamps at the last hunk, so repeated Next keeps re-scrolling to it.
        currentHunkIndex = Math.min(hunks.size() - 1, currentHunkIndex + 1);
        scrollToHunk(currentHunkIndex);
    }

    /**
     * Scrolls the editors of the current view mode to show the specified hunk.
     * @param index The index of the hunk to scroll to (0-based; out-of-range indexes are ignored)
     */
    private void scrollToHunk(int index) {
        if (index < 0 || index >= hunks.size()) {
            return;
        }

        Hunk hunk = hunks.get(index);
        // Put the hunk's header line at the top of the view, from the editor's own line geometry
        CodeEditorWidget editor = isSideBySide ? leftEditor : unifiedEditor;
        int line = isSideBySide ? hunk.splitLine : hunk.unifiedLine;
        // The current offset plus the line's screen position minus the top of the content area
        // gives the offset that puts that line at the top. For example, offset 100, line at y 340
        // and content top 40 give 400.
        float targetScrollY = editor.getScrollOffsetY() + editor.getLineScreenY(line) - editor.getVisibleContentTop();

        // Scroll both side-by-side editors in side-by-side mode, otherwise the unified editor
        if (isSideBySide) {
            // Both editors are set directly because the sync in SyncedCodeEditor only runs for
            // wheel events.
            leftEditor.setScrollOffsetY(targetScrollY);
            rightEditor.setScrollOffsetY(targetScrollY);
        } else {
            unifiedEditor.setScrollOffsetY(targetScrollY);
        }
    }

    /**
     * A code editor that, after handling a wheel scroll, copies its vertical offset to a partner
     * editor; scroll changes made outside mouseScrolled are not forwarded.
     */
    private static class SyncedCodeEditor extends CodeEditorWidget {
        private CodeEditorWidget syncTarget;

        public SyncedCodeEditor(int x, int y, int width, int height) {
            super(x, y, width, height);
        }

        public void setSyncTarget(CodeEditorWidget target) {
            this.syncTarget = target;
        }

        @Override
        public boolean mouseScrolled(int mouseX, int mouseY, double verticalAmount) {
            // The parent scrolls first, so the offset copied is the updated one; nothing is copied
            // when the parent does not handle the event.
            boolean result = super.mouseScrolled(mouseX, mouseY, verticalAmount);
            if (result && syncTarget != null) {
                syncTarget.setScrollOffsetY(this.getScrollOffsetY());
            }
            return result;
        }
    }
}
