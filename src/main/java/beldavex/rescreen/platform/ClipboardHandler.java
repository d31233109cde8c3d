/*
 * Declares how text is written to and read back from a clipboard.
 */
package beldavex.rescreen.platform;

public interface ClipboardHandler {
    void setClipboard(String text);
    String getClipboard();
}
