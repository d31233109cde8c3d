package beldavex.rebase.ui.widgets;

import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.TtyConnector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.lwjgl.glfw.GLFW;

import beldavex.rebase.api.unified.InstanceApi;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.util.Executors;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.ClipboardHandler;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.widgets.AnimatedWidget;

/**
 * The console of one server instance: reads its {@link TtyConnector} on a daemon thread into a scrollback buffer
 * (ANSI colours kept, cursor-control sequences applied to the current line or skipped), shows it with wrapped lines,
 * and sends an input line (Enter appends {@code \r}, as a terminal's Enter does on a PTY). The widget of an instance
 * is cached by instance id, so services can send commands through {@link #getCached(String)}.
 */
public class TerminalWidget extends AnimatedWidget {

    @FunctionalInterface
    public interface OutputListener {
        /** One finished output line, without escape sequences. Called on the reader thread. */
        void onOutput(String line);
    }

    private static final Map<String, TerminalWidget> CACHE = new ConcurrentHashMap<>();
    private static final int PADDING = 4;
    private static final int LINE_HEIGHT = 10;
    private static final int INPUT_HEIGHT = 14;
    private static final int CHAR_WIDTH = 6;
    private static final String PROMPT = "> ";

    private final String instanceId;
    private final Buffer buffer = new Buffer();
    private final List<OutputListener> listeners = new CopyOnWriteArrayList<>();
    private final List<String> history = new ArrayList<>();
    private final StringBuilder input = new StringBuilder();
    private volatile TtyConnector connector;
    private volatile boolean ready;
    private int inputCursor;
    private int historyIndex;
    private int scrollLines;
    private int lastColumns;
    private int lastRows;
    private long blinkStart = System.currentTimeMillis();

    public TerminalWidget(int x, int y, int width, int height, Instance instance) {
        super(x, y, width, height, "");
        this.instanceId = instance.getInstanceId();
        this.entranceAnimationEnabled = false;
        this.animateElevation = false;
        this.enableHoverColors = false;
        setCursorHoverReactive(true);
        TerminalWidget previous = CACHE.put(instanceId, this);
        if (previous != null && previous != this) previous.disconnect();
        instance.attachTerminalListener(this);
        Executors.IO.execute(() -> connect(instance));
    }

    /** The terminal last created for the instance, or null. */
    public static TerminalWidget getCached(String instanceId) {
        return instanceId == null ? null : CACHE.get(instanceId);
    }

    public boolean isTerminalReady() {
        TtyConnector tty = connector;
        return ready && tty != null && tty.isConnected();
    }

    /** Sends one command line to the process, as if typed and confirmed with Enter. */
    public void executeCommand(String command) {
        send((command == null ? "" : command) + "\r");
    }

    public void addOutputListener(OutputListener listener) {
        if (listener != null) listeners.add(listener);
    }

    public void removeOutputListener(OutputListener listener) {
        listeners.remove(listener);
    }

    // --- Connection ---

    private void connect(Instance instance) {
        try {
            Object attached = InstanceApi.of(instance).console().attach(columns(), rows(), null, null);
            if (!(attached instanceof TtyConnector tty)) {
                buffer.appendSystemLine("No terminal available for " + instance.getInstanceId());
                return;
            }
            if (CACHE.get(instanceId) != this) {
                tty.close();
                return;
            }
            connector = tty;
            ready = true;
            Thread reader = new Thread(() -> readLoop(tty), "Terminal-" + instanceId);
            reader.setDaemon(true);
            reader.start();
        } catch (Exception e) {
            buffer.appendSystemLine("Terminal error: " + e.getMessage());
        }
    }

    private void readLoop(TtyConnector tty) {
        char[] chunk = new char[8192];
        try {
            while (connector == tty) {
                int n = tty.read(chunk, 0, chunk.length);
                if (n < 0) break;
                if (n == 0) {
                    Thread.sleep(10L);
                    continue;
                }
                buffer.feed(new String(chunk, 0, n)).forEach(this::emit);
            }
        } catch (IOException e) {
            if (connector == tty) buffer.appendSystemLine("Terminal read failed: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (connector == tty) {
                ready = false;
                buffer.appendSystemLine("[Disconnected]");
            }
        }
    }

    private void disconnect() {
        TtyConnector tty = connector;
        connector = null;
        ready = false;
        if (tty != null) Executors.IO.execute(tty::close);
    }

    private void send(String text) {
        TtyConnector tty = connector;
        if (tty == null || !tty.isConnected()) {
            buffer.appendSystemLine("Terminal not connected");
            return;
        }
        Executors.IO.execute(() -> {
            try {
                tty.write(text);
            } catch (IOException e) {
                RebaseLogger.log("Terminal write failed for " + instanceId + ": " + e.getMessage());
            }
        });
    }

    private void emit(String line) {
        for (OutputListener listener : listeners) {
            try {
                listener.onOutput(line);
            } catch (RuntimeException e) {
                RebaseLogger.log("Terminal output listener failed: " + e.getMessage());
            }
        }
    }

    private int columns() {
        return Math.max(20, (getWidth() - PADDING * 2) / CHAR_WIDTH);
    }

    private int rows() {
        return Math.max(1, (getHeight() - PADDING * 2 - INPUT_HEIGHT) / LINE_HEIGHT);
    }

    // --- Input ---

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isMouseOver(mouseX, mouseY)) {
            if (focused) setFocused(false);
            return false;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        if (!focused) setFocused(true);
        blinkStart = System.currentTimeMillis();
    }

    @Override
    public boolean mouseScrolled(int mouseX, int mouseY, double amount) {
        if (!visible || !isMouseOver(mouseX, mouseY)) return false;
        int before = scrollLines;
        scrollLines = clampScroll(scrollLines + (int) Math.round(amount * 3));
        return before != scrollLines;
    }

    @Override
    public boolean charTyped(char c, int mods) {
        if (!focused || !active || !visible || Character.isISOControl(c)) return false;
        input.insert(inputCursor++, c);
        blinkStart = System.currentTimeMillis();
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scancode, int mods) {
        if (!focused || !active || !visible) return false;
        boolean ctrl = (mods & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_SUPER)) != 0;
        blinkStart = System.currentTimeMillis();
        switch (key) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                String line = input.toString();
                if (!line.isBlank() && (history.isEmpty() || !history.getLast().equals(line))) history.add(line);
                historyIndex = history.size();
                input.setLength(0);
                inputCursor = 0;
                scrollLines = 0;
                executeCommand(line);
            }
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (inputCursor > 0) input.deleteCharAt(--inputCursor);
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (inputCursor < input.length()) input.deleteCharAt(inputCursor);
            }
            case GLFW.GLFW_KEY_LEFT -> inputCursor = Math.max(0, inputCursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> inputCursor = Math.min(input.length(), inputCursor + 1);
            case GLFW.GLFW_KEY_HOME -> inputCursor = 0;
            case GLFW.GLFW_KEY_END -> inputCursor = input.length();
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN -> recallHistory(key == GLFW.GLFW_KEY_UP ? -1 : 1);
            case GLFW.GLFW_KEY_PAGE_UP -> scrollLines = clampScroll(scrollLines + rows() - 1);
            case GLFW.GLFW_KEY_PAGE_DOWN -> scrollLines = clampScroll(scrollLines - rows() + 1);
            case GLFW.GLFW_KEY_C -> {
                if (!ctrl) return true;
                send("\u0003");
            }
            case GLFW.GLFW_KEY_L -> {
                if (!ctrl) return true;
                buffer.clear();
                scrollLines = 0;
            }
            case GLFW.GLFW_KEY_V -> {
                if (!ctrl) return true;
                ClipboardHandler clipboard = ScreenManager.getInstance().getClipboardHandler();
                String text = clipboard != null ? clipboard.getClipboard() : null;
                if (text != null) {
                    String clean = text.replaceAll("[\\r\\n\\t]+", " ").replaceAll("\\p{Cntrl}", "");
                    input.insert(inputCursor, clean);
                    inputCursor += clean.length();
                }
            }
            case GLFW.GLFW_KEY_ESCAPE -> {
                return super.keyPressed(key, scancode, mods);
            }
            default -> {
                boolean alt = (mods & GLFW.GLFW_MOD_ALT) != 0;
                return !ctrl && !alt && key >= GLFW.GLFW_KEY_SPACE && key <= GLFW.GLFW_KEY_WORLD_2;
            }
        }
        return true;
    }

    private void recallHistory(int step) {
        if (history.isEmpty()) return;
        historyIndex = Math.max(0, Math.min(history.size(), historyIndex + step));
        input.setLength(0);
        if (historyIndex < history.size()) input.append(history.get(historyIndex));
        inputCursor = input.length();
    }

    private int clampScroll(int lines) {
        return Math.max(0, Math.min(lines, buffer.size() - 1));
    }

    // --- Rendering ---

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        resizeIfNeeded();
        int left = getX() + PADDING;
        int right = getX() + getWidth() - PADDING;
        int top = getY() + PADDING;
        int inputTop = getY() + getHeight() - PADDING - INPUT_HEIGHT;
        ctx.pushScissorState();
        ctx.enableScissor(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY() + getHeight() - 1);
        try {
            drawOutput(ctx, left, right, top, inputTop - 2);
            ctx.fill(left, inputTop, right, inputTop + 1, ThemeManager.getColor(ThemeColor.terminalStatusBar));
            drawInput(ctx, left, inputTop + 3);
        } finally {
            ctx.popScissorState();
        }
    }

    private void drawOutput(IDrawContext ctx, int left, int right, int top, int bottom) {
        scrollLines = clampScroll(scrollLines);
        List<Buffer.Line> lines = buffer.tail(scrollLines, rows() + 1);
        int y = bottom;
        int width = Math.max(CHAR_WIDTH, right - left);
        for (int i = lines.size() - 1; i >= 0 && y > top; i--) {
            Buffer.Line line = lines.get(i);
            List<int[]> rows = wrap(line.text, width);
            for (int r = rows.size() - 1; r >= 0 && y > top; r--) {
                y -= LINE_HEIGHT;
                drawSegments(ctx, line, rows.get(r)[0], rows.get(r)[1], left, y);
            }
        }
        if (scrollLines > 0) {
            String marker = "[" + scrollLines + " More Below]";
            int w = TextRenderer.getTr().getWidth(marker);
            ctx.drawText(marker, right - w, bottom - LINE_HEIGHT, ThemeManager.getColor(ThemeColor.textDark), Config.shadow);
        }
    }

    private void drawSegments(IDrawContext ctx, Buffer.Line line, int start, int end, int x, int y) {
        int i = start;
        while (i < end) {
            int code = line.colors[i];
            int j = i + 1;
            while (j < end && line.colors[j] == code) j++;
            String segment = line.text.substring(i, j);
            ctx.drawText(segment, x, y, resolveColor(code), Config.shadow);
            x += TextRenderer.getTr().getWidth(segment);
            i = j;
        }
    }

    private void drawInput(IDrawContext ctx, int left, int y) {
        int inputColor = ThemeManager.getColor(ThemeColor.terminalTextInput);
        if (input.isEmpty() && !isTerminalReady()) {
            ctx.drawText(connector == null ? "Connecting..." : "Disconnected", left, y, ThemeManager.getColor(ThemeColor.textDark), Config.shadow);
            return;
        }
        ctx.drawText(PROMPT + input, left, y, inputColor, Config.shadow);
        if (focused && (System.currentTimeMillis() - blinkStart) % 1000 < 500) {
            int cx = left + TextRenderer.getTr().getWidth(PROMPT + input.substring(0, inputCursor));
            ctx.fill(cx, y - 1, cx + 1, y + 9, ThemeManager.getColor(ThemeColor.cursor));
        }
    }

    private void resizeIfNeeded() {
        TtyConnector tty = connector;
        int columns = columns(), rows = rows();
        if (tty == null || (columns == lastColumns && rows == lastRows)) return;
        lastColumns = columns;
        lastRows = rows;
        Executors.IO.execute(() -> tty.resize(new TermSize(columns, rows)));
    }

    /** Row ranges {start, end} of a line wrapped to the pixel width; an empty line is one empty row. */
    private static List<int[]> wrap(CharSequence text, int width) {
        List<int[]> rows = new ArrayList<>();
        int start = 0, used = 0;
        for (int i = 0; i < text.length(); i++) {
            int w = TextRenderer.getTr().getWidth(String.valueOf(text.charAt(i)));
            if (used + w > width && i > start) {
                rows.add(new int[]{start, i});
                start = i;
                used = 0;
            }
            used += w;
        }
        rows.add(new int[]{start, text.length()});
        return rows;
    }

    private static final int[] ANSI_COLORS = {
            0xFF1E1E1E, 0xFFCD3131, 0xFF0DBC79, 0xFFE5E510, 0xFF2472C8, 0xFFBC3FBC, 0xFF11A8CD, 0xFFE5E5E5,
            0xFF666666, 0xFFF14C4C, 0xFF23D18B, 0xFFF5F543, 0xFF3B8EEA, 0xFFD670D6, 0xFF29B8DB, 0xFFFFFFFF
    };

    /** Theme colours for the default, red, yellow and green; a fixed palette for the other ANSI colours. */
    private static int resolveColor(int code) {
        if (code == Buffer.DEFAULT_COLOR) return ThemeManager.getColor(ThemeColor.terminalText);
        if (code >= 0 && code < 16) {
            return switch (code % 8) {
                case 1 -> ThemeManager.getColor(ThemeColor.terminalError);
                case 2 -> ThemeManager.getColor(ThemeColor.terminalInfo);
                case 3 -> ThemeManager.getColor(ThemeColor.terminalWarn);
                default -> ANSI_COLORS[code];
            };
        }
        return code;
    }

    /**
     * The scrollback: lines of characters with a colour code each ({@link #DEFAULT_COLOR}, an ANSI index 0-15, or an
     * opaque ARGB value). {@link #feed} interprets text from the process, escape sequences included, across chunk borders.
     */
    static final class Buffer {
        static final int DEFAULT_COLOR = Integer.MIN_VALUE;
        static final int MAX_LINES = 5000;
        private static final int SYSTEM_COLOR = 11;

        static final class Line {
            final StringBuilder text = new StringBuilder();
            int[] colors = new int[32];

            void put(int col, char c, int color) {
                while (text.length() < col) put(text.length(), ' ', DEFAULT_COLOR);
                if (col == text.length()) text.append(c);
                else text.setCharAt(col, c);
                if (colors.length <= col) colors = java.util.Arrays.copyOf(colors, Math.max(col + 1, colors.length * 2));
                colors[col] = color;
            }
        }

        private enum State { TEXT, ESCAPE, ESCAPE_ARG, CSI, OSC, OSC_ESCAPE }

        private final List<Line> lines = new ArrayList<>(List.of(new Line()));
        private final StringBuilder params = new StringBuilder();
        private State state = State.TEXT;
        private int col;
        private int color = DEFAULT_COLOR;

        /** Interprets a chunk of process output; returns the lines it finished, as plain text. */
        synchronized List<String> feed(String chunk) {
            List<String> finished = new ArrayList<>();
            for (int i = 0; i < chunk.length(); i++) {
                char c = chunk.charAt(i);
                switch (state) {
                    case TEXT -> text(c, finished);
                    case ESCAPE -> {
                        if (c == '[') {
                            params.setLength(0);
                            state = State.CSI;
                        } else if (c == ']') {
                            state = State.OSC;
                        } else {
                            state = "()*+#%".indexOf(c) >= 0 ? State.ESCAPE_ARG : State.TEXT;
                        }
                    }
                    case ESCAPE_ARG -> state = State.TEXT;
                    case CSI -> {
                        if (c >= 0x40 && c <= 0x7E) {
                            csi(c, params.toString());
                            state = State.TEXT;
                        } else if (c >= 0x30 && c <= 0x3F) {
                            params.append(c);
                        } else if (c < 0x20 || c > 0x2F) {
                            state = State.TEXT;
                        }
                    }
                    case OSC -> {
                        if (c == 0x07) state = State.TEXT;
                        else if (c == 0x1B) state = State.OSC_ESCAPE;
                    }
                    case OSC_ESCAPE -> state = State.TEXT;
                }
            }
            return finished;
        }

        /** Adds a line of the widget's own (not the process's), in the warning colour; listeners do not see it. */
        synchronized void appendSystemLine(String message) {
            if (col > 0 || !current().text.isEmpty()) newLine(null);
            int saved = color;
            color = SYSTEM_COLOR;
            for (int i = 0; i < message.length(); i++) current().put(col++, message.charAt(i), color);
            color = saved;
            newLine(null);
        }

        synchronized void clear() {
            lines.clear();
            lines.add(new Line());
            col = 0;
        }

        synchronized int size() {
            return lines.size();
        }

        /** Copies of up to {@code count} lines ending {@code skip} lines before the last, safe to read while output arrives. */
        synchronized List<Line> tail(int skip, int count) {
            int end = Math.max(0, lines.size() - skip);
            List<Line> copy = new ArrayList<>(count);
            for (Line line : lines.subList(Math.max(0, end - count), end)) {
                Line c = new Line();
                c.text.append(line.text);
                c.colors = java.util.Arrays.copyOf(line.colors, Math.max(1, line.text.length()));
                copy.add(c);
            }
            return copy;
        }

        private Line current() {
            return lines.getLast();
        }

        private void text(char c, List<String> finished) {
            switch (c) {
                case 0x1B -> state = State.ESCAPE;
                case '\n' -> newLine(finished);
                case '\r' -> col = 0;
                case '\b' -> col = Math.max(0, col - 1);
                case '\t' -> {
                    do current().put(col++, ' ', color); while (col % 8 != 0);
                }
                default -> {
                    if (c >= 0x20 && c != 0x7F) current().put(col++, c, color);
                }
            }
        }

        private void newLine(List<String> finished) {
            String done = current().text.toString();
            lines.add(new Line());
            col = 0;
            if (lines.size() > MAX_LINES + 500) lines.subList(0, lines.size() - MAX_LINES).clear();
            if (finished != null) finished.add(done);
        }

        private void csi(char command, String rawParams) {
            String[] parts = rawParams.startsWith("?") ? new String[0] : rawParams.split(";", -1);
            int first = parts.length > 0 && !parts[0].isEmpty() ? parseInt(parts[0], 0) : 0;
            Line line = current();
            switch (command) {
                case 'm' -> sgr(parts);
                case 'K' -> {
                    if (first == 0 && col < line.text.length()) line.text.setLength(col);
                    else if (first == 1) for (int i = 0; i < Math.min(col + 1, line.text.length()); i++) line.put(i, ' ', DEFAULT_COLOR);
                    else if (first == 2) line.text.setLength(0);
                }
                case 'J' -> {
                    if (first == 2 || first == 3) clear();
                }
                case 'G' -> col = Math.max(0, first - 1);
                case 'C' -> col += Math.max(1, first);
                case 'D' -> col = Math.max(0, col - Math.max(1, first));
                default -> {
                    // cursor addressing, modes and scroll regions have no meaning in a scrollback view
                }
            }
        }

        private void sgr(String[] parts) {
            if (parts.length == 0) {
                color = DEFAULT_COLOR;
                return;
            }
            for (int i = 0; i < parts.length; i++) {
                int n = parts[i].isEmpty() ? 0 : parseInt(parts[i], -1);
                if (n == 0 || n == 39) {
                    color = DEFAULT_COLOR;
                } else if (n >= 30 && n <= 37) {
                    color = n - 30;
                } else if (n >= 90 && n <= 97) {
                    color = 8 + n - 90;
                } else if ((n == 38 || n == 48) && i + 1 < parts.length) {
                    int mode = parseInt(parts[i + 1], -1);
                    int value = DEFAULT_COLOR;
                    if (mode == 5 && i + 2 < parts.length) {
                        value = xterm256(parseInt(parts[i + 2], 7));
                        i += 2;
                    } else if (mode == 2 && i + 4 < parts.length) {
                        value = 0xFF000000 | (parseInt(parts[i + 2], 0) & 0xFF) << 16 | (parseInt(parts[i + 3], 0) & 0xFF) << 8 | (parseInt(parts[i + 4], 0) & 0xFF);
                        i += 4;
                    } else {
                        i += 1;
                    }
                    if (n == 38) color = value;
                }
            }
        }

        private static int xterm256(int index) {
            if (index < 16) return Math.max(0, index);
            if (index >= 232) {
                int level = 8 + (Math.min(index, 255) - 232) * 10;
                return 0xFF000000 | level << 16 | level << 8 | level;
            }
            int i = index - 16;
            int[] steps = {0, 95, 135, 175, 215, 255};
            return 0xFF000000 | steps[i / 36] << 16 | steps[i / 6 % 6] << 8 | steps[i % 6];
        }

        private static int parseInt(String s, int fallback) {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }
}
