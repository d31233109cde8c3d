package beldavex.rescreen.util;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Locale;

public class BrowserUtils {

    /** Opens the URL in the default browser; false when no way to start one was found. */
    public static boolean openBrowser(String url) {
        if (url == null || url.isBlank()) return false;
        if (!GraphicsEnvironment.isHeadless()) {
            try {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(new URI(url.trim()));
                    return true;
                }
            } catch (Exception | LinkageError ignored) {
                // fall back to the OS command
            }
        }
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) return start(List.of("rundll32", "url.dll,FileProtocolHandler", url.trim()));
        return openWithSystem(url.trim());
    }

    /** Hands a path or URL to the desktop's opener (xdg-open, open or explorer). */
    static boolean openWithSystem(String target) {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) return start(List.of("explorer", target));
        if (os.contains("mac")) return start(List.of("open", target));
        return start(List.of("xdg-open", target)) || start(List.of("gio", "open", target));
    }

    private static boolean start(List<String> command) {
        try {
            new ProcessBuilder(command)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            return true;
        } catch (IOException | SecurityException e) {
            return false;
        }
    }
}
