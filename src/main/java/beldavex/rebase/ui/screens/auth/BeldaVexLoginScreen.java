/*
 * Shows a login window with a status message, a button that starts a browser login, and a centred
 * line of clickable legal links. The button calls performLogin, which locks the button and waits
 * on the BeldaVex login future, then moves each result onto the screen thread through
 * ScreenManager.execute. After a successful login it fetches the account and may open the profile
 * setup popup before running onSuccess. The loggingIn flag is shared by performLogin, its
 * callbacks and closeScreen, so a result that arrives after the screen closed is dropped. init
 * creates the widgets that updatePositions later moves, so init must run first.
 */
package beldavex.rebase.ui.screens.auth;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.IconMessage;
import beldavex.rescreen.util.BrowserUtils;
import beldavex.rescreen.util.Notification;

public class BeldaVexLoginScreen extends ReScreen {

    private static final String TERMS_URL = "https://launcher.example/legal#terms";
    private static final String PRIVACY_URL = "https://launcher.example/legal#privacy";
    private final Runnable onSuccess;
    private AnimatedButton loginButton;
    private LegalLinksWidget legalLinks;
    private IconMessage statusMessage;
    /**
     * Set for the whole time a browser login is pending; closeScreen clears it so a late result is
     * ignored.
     */
    private boolean loggingIn = false;
    private final Screen parent;
    /**
     * Read on each login call, so setForceLogin only matters if it runs before the button is
     * clicked.
     */
    private boolean forceLogin = false;

    public BeldaVexLoginScreen(Screen parent, Runnable onSuccess) {
        this.onSuccess = onSuccess;
        this.parent = parent;
    }

    @Override
    public String getDesktopAppId() {
        return "beldavex-login";
    }

    @Override
    public String getDesktopAppTitle() {
        return "BeldaVex Login";
    }

    @Override
    public boolean shouldForceSuperScreen() {
        return true;
    }

    @Override
    public void init() {
        super.init();
        header().addRight("close.png", this::closeScreen, "Close");
        header().build();

        // Widgets are placed at fixed offsets from the centre; in an 854x480 window the centre is
        // (427, 240), the message sits at (327, 160), the button at (347, 260) and the links at
        // (237, 302).
        int centerX = width / 2;
        int centerY = height / 2;

        statusMessage = new IconMessage(
                centerX - 100,
                centerY - 80,
                200, 60,
                "Welcome to BeldaVex",
                "beldavex.png"
        );
        addDrawableChild(statusMessage);

        loginButton = new AnimatedButton.Builder()
                .label("Log In via Browser")
                .onClick(this::performLogin)
                .pos(centerX - 80, centerY + 20)
                .size(160, 30)
                .build();
        addDrawableChild(loginButton);

        legalLinks = new LegalLinksWidget(centerX - 190, centerY + 62, 380, 18);
        addDrawableChild(legalLinks);
    }

    private void performLogin() {
        // A second click while a login is pending does nothing, so only one login runs at a time.
        if (loggingIn) return;

        loggingIn = true;
        loginButton.setActive(false);
        loginButton.setMessage("Waiting...");
        statusMessage.setMessage("Please complete login in your browser...");

        // whenComplete runs for both outcomes; e is non-null only when the login failed.
        BeldaVex.getInstance().login(forceLogin).whenComplete((v, e) -> {
            // Handle result
            ScreenManager.getInstance().execute(() -> {
                // If closeScreen ran while waiting, loggingIn is already false and the result is
                // discarded.
                if (!loggingIn) return;
                loggingIn = false;
                loginButton.setActive(true);

                if (e != null) {
                    loginButton.setMessage("Retry Login");
                    statusMessage.setMessage("Login Failed");
                    new Notification("Login Error", e.getMessage(), Notification.Type.ERROR);
                } else {
                    statusMessage.setMessage("Logged In!");
                    String name = BeldaVex.getInstance().getDisplayName();

                    // The greeting name falls back from display name to username to email, and a
                    // blank value counts as missing.
                    if (name == null || name.isBlank()) name = BeldaVex.getInstance().getUsername();
                    if (name == null || name.isBlank()) name = BeldaVex.getInstance().getEmail();
                    new Notification("Welcome", "Logged in as " + name, Notification.Type.SUCCESS);

                    // The account is fetched again after login and applied only when the server
                    // returned one.
                    BeldaVex.getInstance().getApi().getAccount().thenAccept(account -> {
                        ScreenManager.getInstance().execute(() -> {
                            if (account != null) {
                                BeldaVex.getInstance().applyAccount(account);
                            }
                            // An incomplete profile opens the setup popup on this screen, and
                            // saving it runs onSuccess and then closes. Otherwise onSuccess runs
                            // alone if given, and the screen closes only when there is no
                            // onSuccess.
                            if (account != null && !account.profileComplete) {
                                BeldaVexProfileSetupPopup.show(this, () -> {
                                    if (onSuccess != null) onSuccess.run();
                                    closeScreen();
                                });
                            } else {
                                if (onSuccess != null) onSuccess.run();
                                else closeScreen();
                            }
                        });
                    }).exceptionally(ex -> {
                        // If the account fetch fails, the login still finishes the same way,
                        // without the profile check.
                        ScreenManager.getInstance().execute(() -> {
                            if (onSuccess != null) onSuccess.run();
                            else closeScreen();
                        });
                        return null;
                    });
                }
            });
        });
    }

    private void closeScreen() {
        // The pending login is cancelled before the flag is cleared, so its callback finds
        // loggingIn false and stops.
        if (loggingIn) {
            BeldaVex.getInstance().cancelLogin();
        }
        loggingIn = false;
        // A sign-in completes outside the window's input, where going back to the desktop would not find this window
        if (isDesktopWindow()) close();
        else if (parent != null) ScreenManager.getInstance().setScreen(parent);
    }

    /**
     * Picked up by the next performLogin call; a login already pending keeps the value it started
     * with.
     */
    public void setForceLogin(boolean forceLogin) {
        this.forceLogin = forceLogin;
    }

    @Override
    public void updatePositions() {
        super.updatePositions();
        int centerX = width / 2;
        int centerY = height / 2;

        // Uses the same offsets as init, so the layout stays centred after a resize.
        statusMessage.setPosition(centerX - 100, centerY - 80);
        loginButton.setPosition(centerX - 80, centerY + 20);
        legalLinks.setPosition(centerX - 190, centerY + 62);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape closes the screen
        if (keyCode == 256) {
            closeScreen();
            // Returning true consumes Escape so the base screen does not handle it too.
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Draws the agreement sentence in five pieces from left to right and records where the two
     * links start and the text row, so mouseClicked tests against the layout of the last frame
     * drawn. Before the first render both link positions are 0.
     */
    private static class LegalLinksWidget extends Widget {
        private static final String PREFIX = "By logging in, you agree to the ";
        private static final String TERMS = "Terms of Service";
        private static final String MIDDLE = " and ";
        private static final String PRIVACY = "Privacy Policy";
        private static final String SUFFIX = ".";

        private int termsX;
        private int privacyX;
        private int textY;

        public LegalLinksWidget(int x, int y, int width, int height) {
            super(x, y, width, height, "");
            setCursorHoverReactive(true);
        }

        @Override
        public void renderWidget(IDrawContext ctx, int mouseX, int mouseY, float delta) {
            int mutedColor = ThemeManager.getColor(ThemeColor.textDark);
            int linkColor = ThemeManager.getAccent("calm").getAccentColor();

            // The whole sentence is centred; in a widget at x 237 and 380 wide, text 300 wide
            // starts at 237 + 40 = 277.
            int totalWidth = TextRenderer.tr.getWidth(PREFIX + TERMS + MIDDLE + PRIVACY + SUFFIX);
            int cursorX = getX() + (getWidth() - totalWidth) / 2;
            // Centres a 9-pixel text row in the widget height and moves it down 1; with height 18
            // that is (18 - 9) / 2 + 1 = 5 below the top.
            textY = getY() + (getHeight() - 9) / 2 + 1;

            ctx.drawText(PREFIX, cursorX, textY, mutedColor, Config.shadow);
            cursorX += TextRenderer.tr.getWidth(PREFIX);

            termsX = cursorX;
            // Hover uses the same hit box as clicks, so an underline shows exactly where a click
            // would open the link.
            boolean termsHovered = isOverLink(mouseX, mouseY, termsX, TERMS);
            ctx.drawText(TERMS, cursorX, textY, linkColor, Config.shadow);
            if (termsHovered) {
                drawUnderline(ctx, cursorX, TERMS, linkColor);
            }
            cursorX += TextRenderer.tr.getWidth(TERMS);

            ctx.drawText(MIDDLE, cursorX, textY, mutedColor, Config.shadow);
            cursorX += TextRenderer.tr.getWidth(MIDDLE);

            privacyX = cursorX;
            boolean privacyHovered = isOverLink(mouseX, mouseY, privacyX, PRIVACY);
            ctx.drawText(PRIVACY, cursorX, textY, linkColor, Config.shadow);
            if (privacyHovered) {
                drawUnderline(ctx, cursorX, PRIVACY, linkColor);
            }
            cursorX += TextRenderer.tr.getWidth(PRIVACY);

            ctx.drawText(SUFFIX, cursorX, textY, mutedColor, Config.shadow);
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Only button 0 is handled; other buttons return false so they can be handled
            // elsewhere.
            if (button != 0) return false;

            if (isOverLink(mouseX, mouseY, termsX, TERMS)) {
                openLink(TERMS_URL);
                return true;
            }
            if (isOverLink(mouseX, mouseY, privacyX, PRIVACY)) {
                openLink(PRIVACY_URL);
                return true;
            }
            return false;
        }

        private boolean isOverLink(double mouseX, double mouseY, int linkX, String label) {
            // The hit box is inclusive on all edges, spanning the label's width and 9 pixels down
            // from textY.
            return mouseX >= linkX &&
                    mouseX <= linkX + TextRenderer.tr.getWidth(label) &&
                    mouseY >= textY &&
                    mouseY <= textY + 9;
        }

        private void drawUnderline(IDrawContext ctx, int linkX, String label, int color) {
            // Fills a 1-pixel line directly under the 9-pixel text row.
            ctx.fill(linkX, textY + 9, linkX + TextRenderer.tr.getWidth(label), textY + 9 + 1, color);
        }

        private void openLink(String url) {
            // openBrowser returns false when it cannot open the link, which shows an error
            // notification instead.
            if (!BrowserUtils.openBrowser(url)) {
                new Notification("Error", "Could Not Open Link", Notification.Type.ERROR);
            }
        }
    }
}
