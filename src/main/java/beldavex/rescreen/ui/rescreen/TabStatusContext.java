/*
 * Supplies a context id and fills a status bar through a StatusBarBuilder.
 */
package beldavex.rescreen.ui.rescreen;

public interface TabStatusContext {
    String getContextId();

    void setupStatusBar(StatusBarBuilder builder);
}
