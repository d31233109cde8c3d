/*
 * A line-numbered code editor built on the text area. It adds hover popups for LSP-style
 * diagnostics, an optional completion bridge, and an Alt+Space completion trigger. Mouse moves,
 * draws and clicks each first ask the diagnostics plugin which diagnostic lies under the pointer.
 * A change of target restarts a hover timer, and once the delay has passed a tooltip box is drawn
 * after the base content. A left click on a hovered diagnostic goes to the click handler if one is
 * set, and the LSP session is only stored and exposed here.
 */
package beldavex.rebase.ui.widgets.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.Setter;
import beldavex.rebase.ui.screens.editor.completion.CodeCompletionController;
import beldavex.rebase.ui.screens.editor.lsp.LspDiagnosticEntry;
import beldavex.rebase.ui.screens.editor.lsp.LspDiagnosticsPlugin;
import beldavex.rebase.ui.screens.editor.lsp.LspSession;
import beldavex.rebase.ui.widgets.editor.plugins.impl.CompletionBridgePlugin;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;

public class CodeEditorWidget extends TextAreaWidget {
    /**
     * The pointer must rest on the same diagnostic for this long before the tooltip appears.
     */
    private static final long DIAGNOSTIC_OVERLAY_DELAY_MS = 120L;
    /**
     * This is the upper bound on tooltip width; message wrapping uses this width minus the padding
     * so that wrapped lines fit inside it.
     */
    private static final int DIAGNOSTIC_OVERLAY_MAX_WIDTH = 360;
    private static final int DIAGNOSTIC_OVERLAY_PADDING = 8;
    /**
     * The gap kept between the tooltip and the editor's edges when the tooltip is placed.
     */
    private static final int DIAGNOSTIC_OVERLAY_MARGIN = 10;

    private CodeCompletionController completionController;
    private CompletionBridgePlugin completionBridgePlugin;
    private final LspDiagnosticsPlugin diagnosticsPlugin;

    @Getter
    private LspSession lspSession;

    @Getter
    private LspDiagnosticEntry hoveredDiagnostic;

    @Setter
    private Consumer<LspDiagnosticEntry> diagnosticClickHandler;

    /**
     * Zero means no hover is pending, and this suppresses the tooltip.
     */
    private long hoveredDiagnosticSinceMs;
    /**
     * The last rounded pointer position over the hovered diagnostic, used to anchor the tooltip.
     */
    private int hoveredDiagnosticMouseX;
    private int hoveredDiagnosticMouseY;

    public CodeEditorWidget(int x, int y, int width, int height) {
        super(x, y, width, height);
        this.entranceAnimationEnabled = false;
        this.animateElevation = false;
        this.enableHoverColors = false;
        this.setShowLineNumbers(true);
        this.setDimNonMatchingLines(true);
        this.setShowSearchNavigation(true);
        this.setShowCursorLineHighlight(true);
        this.setShowSearchMatchHighlight(true);
        this.diagnosticsPlugin = new LspDiagnosticsPlugin(this);
        registerPlugin(diagnosticsPlugin);
    }

    public void setCompletionController(CodeCompletionController controller) {
        this.completionController = controller;
        // The old bridge is unregistered first, so switching controllers never leaves two bridges
        // registered; passing null only removes the old one.
        if (completionBridgePlugin != null) {
            unregisterPlugin(completionBridgePlugin);
            completionBridgePlugin = null;
        }
        if (controller != null) {
            completionBridgePlugin = new CompletionBridgePlugin(controller);
            registerPlugin(completionBridgePlugin);
        }
    }

    public LspDiagnosticsPlugin getDiagnosticsPlugin() {
        return diagnosticsPlugin;
    }

    public void setLspSession(LspSession lspSession) {
        this.lspSession = lspSession;
    }

    @Override
    public String getWordBeforeCursor() {
        return super.getWordBeforeCursor();
    }

    @Override
    public String getCurrentLineText() {
        return super.getCurrentLineText();
    }

    @Override
    public int getCursorLine() {
        return super.getCursorLine();
    }

    @Override
    public int getCursorCol() {
        return super.getCursorCol();
    }

    @Override
    public int getCursorScreenX() {
        return super.getCursorScreenX();
    }

    @Override
    public int getCursorScreenY() {
        return super.getCursorScreenY();
    }

    @Override
    public void replaceRange(int startLine, int startCol, int endLine, int endCol, String newText) {
        super.replaceRange(startLine, startCol, endLine, endCol, newText);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        super.mouseMoved(mouseX, mouseY);
        updateHoveredDiagnostic(mouseX, mouseY);
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        // Hover is refreshed before the base draw and the tooltip is drawn after it, so the
        // tooltip paints over the text.
        updateHoveredDiagnostic(mouseX, mouseY);
        super.drawContent(ctx, mouseX, mouseY);
        drawDiagnosticOverlay(ctx);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        updateHoveredDiagnostic(mouseX, mouseY);
        // The base handler always runs first. A left click on a hovered diagnostic with a handler
        // set then reports the click as handled, even if the base handler did not.
        boolean handled = super.mouseClicked(mouseX, mouseY, button);
        if (button == 0 && hoveredDiagnostic != null && diagnosticClickHandler != null) {
            diagnosticClickHandler.accept(hoveredDiagnostic);
            return true;
        }
        return handled;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (super.keyPressed(keyCode, scanCode, modifiers)) return true;
        // Alt (modifier bit 4) + Space (key code 32) triggers completion manually
        if (completionController != null && (modifiers & 4) != 0 && keyCode == 32) {
            completionController.manualTrigger();
            return true;
        }
        return false;
    }

    // ── Hover diagnostic ──────────────────────────────────────────────────────

    private void updateHoveredDiagnostic(double mouseX, double mouseY) {
        LspDiagnosticEntry diagnostic = isMouseOver(mouseX, mouseY)
                ? diagnosticsPlugin.getDiagnosticAt((int) Math.round(mouseX), (int) Math.round(mouseY))
                : null;

        // Staying on the same diagnostic only moves the anchor, so the tooltip follows the pointer
        // without restarting the delay timer.
        if (Objects.equals(hoveredDiagnostic, diagnostic)) {
            if (diagnostic != null) {
                hoveredDiagnosticMouseX = (int) Math.round(mouseX);
                hoveredDiagnosticMouseY = (int) Math.round(mouseY);
            }
            return;
        }

        hoveredDiagnostic = diagnostic;
        // Any change of hovered diagnostic clears the hint text.
        this.setHint("");
        if (diagnostic != null) {
            hoveredDiagnosticSinceMs = System.currentTimeMillis();
            hoveredDiagnosticMouseX = (int) Math.round(mouseX);
            hoveredDiagnosticMouseY = (int) Math.round(mouseY);
        } else {
            hoveredDiagnosticSinceMs = 0L;
        }
    }

    private void drawDiagnosticOverlay(IDrawContext ctx) {
        if (hoveredDiagnostic == null || hoveredDiagnosticSinceMs == 0L) return;
        if (System.currentTimeMillis() - hoveredDiagnosticSinceMs < DIAGNOSTIC_OVERLAY_DELAY_MS) return;

        List<String> lines = buildOverlayLines(hoveredDiagnostic);
        if (lines.isEmpty()) return;

        int maxTextWidth = 0;
        for (String line : lines) {
            maxTextWidth = Math.max(maxTextWidth, TextRenderer.tr.getWidth(line));
        }

        // Width is the widest line plus padding and the accent strip, kept between 180 and 360: a
        // 100-pixel line gives 180, and a 400-pixel line gives 360.
        int overlayWidth = Math.min(DIAGNOSTIC_OVERLAY_MAX_WIDTH, Math.max(180, maxTextWidth + DIAGNOSTIC_OVERLAY_PADDING * 2 + 6));
        // font height plus line spacing
        int lineHeight = 9 + 2;
        // Three lines give a height of 3 * 11 + 16 = 49 pixels.
        int overlayHeight = lines.size() * lineHeight + DIAGNOSTIC_OVERLAY_PADDING * 2;

        int minX = getX() + DIAGNOSTIC_OVERLAY_MARGIN;
        int minY = getY() + DIAGNOSTIC_OVERLAY_MARGIN;
        int maxX = getX() + getWidth() - overlayWidth - DIAGNOSTIC_OVERLAY_MARGIN;
        int maxY = getY() + getHeight() - overlayHeight - DIAGNOSTIC_OVERLAY_MARGIN;

        int overlayX = hoveredDiagnosticMouseX + 14;
        int overlayY = hoveredDiagnosticMouseY + 14;
        // The tooltip sits 14 pixels below and right of the pointer, and flips to the other side
        // when it would cross the far margin. For example, in a 400-wide editor at x 0, a 180-wide
        // box has maxX 210, so a pointer at 250 moves the box to 250 - 180 - 14 = 56.
        if (overlayX > maxX) overlayX = hoveredDiagnosticMouseX - overlayWidth - 14;
        if (overlayY > maxY) overlayY = hoveredDiagnosticMouseY - overlayHeight - 14;
        // Using max(min, max) as the upper bound pins the box to the near margin when the editor
        // is too small to fit it.
        overlayX = clamp(overlayX, minX, Math.max(minX, maxX));
        overlayY = clamp(overlayY, minY, Math.max(minY, maxY));

        int backgroundColor = ThemeManager.getColor(ThemeColor.innerBackground);
        int borderColor = ThemeManager.getColor(ThemeColor.innerBorder);
        int outerBorderColor = ThemeManager.getColor(ThemeColor.globalOuterBorder);
        int textColor = ThemeManager.getColor(ThemeColor.text);
        int secondaryTextColor = ThemeManager.getColor(ThemeColor.textDark);
        int accentColor = colorForSeverity(hoveredDiagnostic.severity());

        ctx.fill(overlayX, overlayY, overlayX + overlayWidth, overlayY + overlayHeight, backgroundColor);
        ctx.fillBorder(overlayX, overlayY, overlayX + overlayWidth, overlayY + overlayHeight, 1, borderColor);
        ctx.fillBorder(overlayX, overlayY, overlayX + overlayWidth, overlayY + overlayHeight, 1, outerBorderColor, -1);
        // A 3-pixel strip in the severity colour runs down the left edge, and the text starts 2
        // pixels further in than the padding.
        ctx.fill(overlayX, overlayY, overlayX + 3, overlayY + overlayHeight, accentColor);

        int textX = overlayX + DIAGNOSTIC_OVERLAY_PADDING + 2;
        int textY = overlayY + DIAGNOSTIC_OVERLAY_PADDING;
        for (int i = 0; i < lines.size(); i++) {
            // The header line takes the accent colour and the closing usage line takes the
            // secondary colour; lines in between use the normal text colour.
            int color = i == lines.size() - 1 ? secondaryTextColor : textColor;
            if (i == 0) color = accentColor;
            ctx.drawText(lines.get(i), textX, textY, color, false);
            textY += lineHeight;
        }
    }

    private List<String> buildOverlayLines(LspDiagnosticEntry diagnostic) {
        List<String> lines = new ArrayList<>();
        // Severities 1 to 3 map to Error, Warning and Info; any other value, including 0, is shown
        // as Hint.
        String severity = switch (diagnostic.severity()) {
            case 1 -> "Error";
            case 2 -> "Warning";
            case 3 -> "Info";
            default -> "Hint";
        };
        String header = severity;
        if (diagnostic.source() != null && !diagnostic.source().isBlank()) {
            header += " • " + diagnostic.source().trim();
        }
        lines.add(header);

        // Carriage returns become spaces, so only newline characters split the message into
        // paragraphs.
        String message = diagnostic.message() == null ? "" : diagnostic.message().replace('\r', ' ').trim();
        if (!message.isBlank()) {
            // The wrap width is 360 - 16 - 6 = 338, which matches the text area inside a box of
            // maximum width.
            lines.addAll(wrapOverlayText(message, DIAGNOSTIC_OVERLAY_MAX_WIDTH - DIAGNOSTIC_OVERLAY_PADDING * 2 - 6));
        }
        // The usage line is always added, so the list holds at least the header and this line.
        lines.add("Click Quick Fixes • Shift+Click Details");
        return lines;
    }

    /**
     * Greedy word wrap: each non-blank paragraph between newlines is split on whitespace, and
     * words are appended while the line measures within maxWidth. A single word wider than
     * maxWidth is kept whole on its own line.
     */
    private List<String> wrapOverlayText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String rawLine : text.split("\\n")) {
            String line = rawLine.trim();
            if (line.isEmpty()) continue;
            StringBuilder current = new StringBuilder();
            for (String word : line.split("\\s+")) {
                if (current.isEmpty()) {
                    current.append(word);
                    continue;
                }
                String candidate = current + " " + word;
                if (TextRenderer.tr.getWidth(candidate) <= maxWidth) {
                    current.setLength(0);
                    current.append(candidate);
                } else {
                    lines.add(current.toString());
                    current.setLength(0);
                    current.append(word);
                }
            }
            if (!current.isEmpty()) lines.add(current.toString());
        }
        return lines;
    }

    private int colorForSeverity(int severity) {
        return switch (severity) {
            // Fixed ARGB colours cover severities 1 to 3; any other severity uses the theme's dark
            // text colour.
            case 1 -> 0xFFE05D5D;
            case 2 -> 0xFFE0B45D;
            case 3 -> 0xFF5DB8E0;
            default -> ThemeManager.getColor(ThemeColor.textDark);
        };
    }

    /**
     * Returns min when the value is below it, and otherwise caps the value at max; callers keep
     * max at or above min.
     */
    private int clamp(int value, int min, int max) {
        if (value < min) return min;
        return Math.min(value, max);
    }
}
