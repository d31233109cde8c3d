/*
 * Shows one account setup popup at a time for the whole program, using static state, and collects
 * a display name and a username. Save checks that both are filled in and checks username
 * availability unless the name is unchanged, ignoring case. It then updates the account. Callbacks
 * from every show call pile up in a shared list, run together after a successful save and are
 * dropped if the popup is closed. The active flag, lastPopup and the BeldaVex
 * profile-setup-visible flag are set on show and cleared together on close or save.
 */
package beldavex.rebase.ui.screens.auth;

import java.util.ArrayList;
import java.util.List;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.util.Notification;

public class BeldaVexProfileSetupPopup {
    /**
     * Holds the onComplete of each show call made while the popup is open; they run in order after
     * a save and are cleared without running on close.
     */
    private static final List<Runnable> completionCallbacks = new ArrayList<>();
    private static boolean active = false;
    private static PopupWidget lastPopup = null;

    public static void show(Screen screen, Runnable onComplete) {
        if (screen == null) return;

        if (onComplete != null) {
            completionCallbacks.add(onComplete);
        }

        // A second show while the popup is open only makes it visible again; its callback was
        // already queued above.
        if (active && lastPopup != null) {
            lastPopup.setVisible(true);
            return;
        }

        if (active) return;
        active = true;
        BeldaVex.getInstance().setProfileSetupVisible(true);

        PopupWidget.Builder builder = new PopupWidget.Builder("Set Up Account")
                .pos(50, screen.height / 5)
                .size(320, 220)
                .setResizable(false)
                .enableCollapseOnClose(true)
                .onClose(() -> {
                    active = false;
                    lastPopup = null;
                    BeldaVex.getInstance().setProfileSetupVisible(false);
                    completionCallbacks.clear();
                });

        TextInputWidget displayNameInput = new TextInputWidget.Builder()
                .text(BeldaVex.getInstance().getDisplayName() != null ? BeldaVex.getInstance().getDisplayName() : "")
                .placeholder("Display Name")
                .size(180, 20)
                .build();
        TextInputWidget usernameInput = new TextInputWidget.Builder()
                .text(BeldaVex.getInstance().getUsername() != null ? BeldaVex.getInstance().getUsername() : "")
                .placeholder("Username")
                .size(180, 20)
                .build();

        builder.addRow("Display Name", true, 20, displayNameInput);
        builder.addRow("Username", true, 20, usernameInput);
        builder.addTitleButton(() -> submit(displayNameInput, usernameInput, builder, onComplete), "Save", ThemeManager.getAccent("nice"));

        PopupWidget popup = builder.build();
        lastPopup = popup;
        screen.addDrawableChild(popup);
        popup.show();
    }

    private static void submit(TextInputWidget displayNameInput,
                               TextInputWidget usernameInput,
                               PopupWidget.Builder builder,
                               Runnable onComplete) {
        // Input is trimmed, so text of only spaces counts as empty and is rejected before any
        // network call.
        String displayName = displayNameInput.getText().trim();
        String username = usernameInput.getText().trim();

        if (displayName.isEmpty()) {
            new Notification("Error", "Display Name Required", Notification.Type.ERROR);
            return;
        }
        if (username.isEmpty()) {
            new Notification("Error", "Username Required", Notification.Type.ERROR);
            return;
        }

        String currentUsername = BeldaVex.getInstance().getUsername();
        // If the username is unchanged ignoring case, the availability check is skipped; for
        // example, current "Alex" and typed "alex" go straight to the update.
        boolean sameUsername = currentUsername != null && currentUsername.equalsIgnoreCase(username);
        if (sameUsername) {
            updateAccount(displayNameInput, usernameInput, username, displayName, builder);
            return;
        }

        BeldaVex.getInstance().getApi().isUsernameAvailable(username).thenAccept(available -> {
            ScreenManager.getInstance().execute(() -> {
                // An unavailable name shows an error and leaves the popup open for another try.
                if (!available) {
                    new Notification("Error", "Username Not Available", Notification.Type.ERROR);
                    return;
                }
                updateAccount(displayNameInput, usernameInput, username, displayName, builder);
            });
        }).exceptionally(ex -> {
            // If the availability request fails, its message is shown on the screen thread and the
            // popup stays open.
            ScreenManager.getInstance().execute(() -> new Notification("Error", ex.getMessage(), Notification.Type.ERROR));
            return null;
        });
    }

    private static void updateAccount(TextInputWidget displayNameInput,
                                      TextInputWidget usernameInput,
                                      String username,
                                      String displayName,
                                      PopupWidget.Builder builder) {
        BeldaVex.getInstance().getApi().updateAccount(username, displayName).thenAccept(account -> {
            ScreenManager.getInstance().execute(() -> {
                // A null account means the update failed; the popup stays open with the typed
                // values.
                if (account != null) {
                    BeldaVex.getInstance().applyAccount(account);
                    new Notification("Saved", "Account Updated", Notification.Type.SUCCESS);
                    active = false;
                    lastPopup = null;
                    BeldaVex.getInstance().setProfileSetupVisible(false);
                    // Fields take the values the server returned, keeping the typed text where the
                    // server field is null.
                    displayNameInput.setText(account.displayName != null ? account.displayName : displayNameInput.getText());
                    usernameInput.setText(account.username != null ? account.username : usernameInput.getText());
                    if (builder.getWidget() != null) {
                        builder.getWidget().setVisible(false);
                    }
                    // Runs every queued callback, not only the one from the show call behind this
                    // popup, then empties the list.
                    for (Runnable callback : completionCallbacks) {
                        if (callback != null) callback.run();
                    }
                    completionCallbacks.clear();
                } else {
                    new Notification("Error", "Account Update Failed", Notification.Type.ERROR);
                }
            });
        }).exceptionally(ex -> {
            // If the update request fails, its message is shown and the popup state stays
            // unchanged.
            ScreenManager.getInstance().execute(() -> new Notification("Error", ex.getMessage(), Notification.Type.ERROR));
            return null;
        });
    }
}
