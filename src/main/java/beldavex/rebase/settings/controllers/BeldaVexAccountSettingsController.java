/*
 * Builds the settings sections for the signed-in account page and wires their buttons to account,
 * avatar and update actions. getSettings assembles About, Account and Avatar sections, plus a
 * Developer section for specific usernames, and the button callbacks lead into the private
 * handlers below. Each network action returns a future whose success and failure callbacks route
 * UI work through ScreenManager.execute and report the outcome with a Notification. The edit
 * popup's Save button passes the popup builder along, so a successful save in updateAccount can
 * hide a popup that was built after the callback was registered.
 */
package beldavex.rebase.settings.controllers;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import beldavex.rebase.Rebase;
import beldavex.rebase.config.RebaseConfigManager;
import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.ui.widgets.account.BeldaVexAccountHeaderWidget;
import beldavex.rebase.update.ApplicationUpdateManager;
import beldavex.rebase.update.UpdateAvailablePopup;
import beldavex.rebase.update.UpdateMode;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.settings.Setting;
import beldavex.rescreen.ui.settings.options.ConfigOption;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.util.FileUtils;
import beldavex.rescreen.util.Notification;

public class BeldaVexAccountSettingsController {
    /**
     * Returns a fresh list on every call, in the order About, Account, Avatar and then Developer
     * only when the developer check passes; the shared BeldaVex instance supplies the username
     * used for that check.
     */
    public List<Setting> getSettings() {
        List<Setting> settings = new ArrayList<>();
        settings.add(createAboutSettings());

        Setting.Builder accountBuilder = new Setting.Builder("Account");
        BeldaVex studio = BeldaVex.getInstance();

        // The header is created with zero size and then given a height of 96 so it matches the
        // 96-high row it is placed in.
        BeldaVexAccountHeaderWidget headerWidget = new BeldaVexAccountHeaderWidget(0, 0, 0, 0);
        headerWidget.setHeight(96);
        accountBuilder.addRow("", true, 96, headerWidget);

        AnimatedButton editButton = new AnimatedButton.Builder()
                .label("Edit Profile")
                .accentType(ThemeManager.getAccent("nice"))
                .onClick(this::showEditPopup)
                .build();
        accountBuilder.addRow("", true, 20, editButton);

        Setting.Builder avatarBuilder = new Setting.Builder("Avatar");
        SquareButtonWidget uploadButton = new SquareButtonWidget.Builder()
                .imagePath("plus.png")
                .hint("Upload Avatar")
                .onClick(this::openAvatarPicker)
                .build();
        SquareButtonWidget removeButton = new SquareButtonWidget.Builder()
                .imagePath("delete.png")
                .hint("Remove Avatar")
                .accentType(ThemeManager.getAccent("danger"))
                .onClick(this::removeAvatar)
                .build();
        MountableButtonWidget avatarWidget = new MountableButtonWidget.Builder("Avatar")
                .description("Change your avatar")
                .addButton(uploadButton)
                .addButton(removeButton)
                .build();
        // Height 26 matches the row height passed on the next line; the two square buttons inside
        // start an image upload or delete the current avatar.
        avatarWidget.setHeight(26);
        avatarBuilder.addRow("", true, 26, avatarWidget);

        // Account is added before Avatar although both builders were filled first, so list order,
        // not build order, decides the display order.
        settings.add(accountBuilder.build());
        settings.add(avatarBuilder.build());

        // Developer options are only shown to specific accounts
        String username = studio.getUsername();
        // The username check ignores case and skips a null username; the pattern match also
        // requires the config manager to be a RebaseConfigManager, binding it to config so the
        // option reads and writes the staging flag through its getter and setter. If either
        // condition fails the section is left out.
        if (username != null && (username.equalsIgnoreCase("SampleDev") || username.equalsIgnoreCase("sampledv")) &&
                Rebase.get().getConfigManager() instanceof RebaseConfigManager config) {
            Setting.Builder devBuilder = new Setting.Builder("Developer");
            devBuilder.addOption(ConfigOption.<Boolean>builder("Use Staging API")
                    .description("Switch to dev.staging-host.example")
                    .bind(config::isUseStagingApi, config::setUseStagingApi)
                    .defaultValue(false)
                    .build());
            settings.add(devBuilder.build());
        }

        return settings;
    }

    /**
     * Builds the read-only About section: six info rows of height 30, each showing a label, its
     * value as hidden text and a caption, followed by the update-check button.
     */
    private Setting createAboutSettings() {
        Setting.Builder aboutBuilder = new Setting.Builder("About");

        aboutBuilder.addRow("", true, false, 30, createInfoWidget("Application", getApplicationName(), "BeldaVex Platform App"));
        aboutBuilder.addRow("", true, false, 30, createInfoWidget("Version", getApplicationVersion(), "Installed Build"));
        aboutBuilder.addRow("", true, false, 30, createInfoWidget("Update Channel", getUpdateChannel(), "Release Stream"));
        aboutBuilder.addRow("", true, false, 30, createInfoWidget("Update Mode", getUpdateModeLabel(), "Install Type"));
        aboutBuilder.addRow("", true, false, 30, createInfoWidget("Java", getJavaVersion(), getJavaVendor()));
        aboutBuilder.addRow("", true, false, 30, createInfoWidget("System", getOperatingSystem(), getArchitecture()));

        AnimatedButton updateButton = new AnimatedButton.Builder()
                .label("Check Updates")
                .accentType(ThemeManager.getAccent("nice"))
                .onClick(this::checkForUpdates)
                .build();
        aboutBuilder.addRow("", true, 20, updateButton);

        return aboutBuilder.build();
    }

    /**
     * Creates one info row; its height of 30 is set here to match the 30 every caller passes to
     * addRow.
     */
    private MountableButtonWidget createInfoWidget(String name, String hiddenText, String description) {
        MountableButtonWidget widget = new MountableButtonWidget.Builder(name)
                .hiddenText(hiddenText)
                .description(description)
                .build();
        widget.setHeight(30);
        return widget;
    }

    /**
     * Any exception while reaching the application falls back to a fixed name so the About section
     * can still be built.
     */
    private String getApplicationName() {
        try {
            return Rebase.get().getName();
        } catch (Exception ignored) {
            return "Remotely";
        }
    }

    /**
     * Returns "Unknown" both when no update manager exists and when reaching it throws.
     */
    private String getApplicationVersion() {
        try {
            ApplicationUpdateManager updateManager = Rebase.get().getApplicationUpdateManager();
            if (updateManager == null) return "Unknown";
            return updateManager.getCurrentVersion();
        } catch (Exception e) {
            return "Unknown";
        }
    }

    private String getUpdateChannel() {
        try {
            // The configured update.channel property is shown as is; when it is absent, or reading
            // the properties throws, the row shows "stable".
            return Rebase.get().getConfigManager().getProperties().getProperty("update.channel", "stable");
        } catch (Exception ignored) {
            return "stable";
        }
    }

    private String getUpdateModeLabel() {
        try {
            ApplicationUpdateManager updateManager = Rebase.get().getApplicationUpdateManager();
            if (updateManager == null) return "Unknown";

            // If getUpdateMode returns null the switch throws a NullPointerException, which the
            // catch below turns into "Unknown", the same label the UNKNOWN constant gets.
            UpdateMode mode = updateManager.getUpdateMode();
            return switch (mode) {
                case JPACKAGE -> "Native";
                case JAR -> "Jar";
                case UNKNOWN -> "Unknown";
            };
        } catch (Exception ignored) {
            return "Unknown";
        }
    }

    private String getJavaVersion() {
        return System.getProperty("java.version", "Unknown");
    }

    private String getJavaVendor() {
        return System.getProperty("java.vendor", "Unknown");
    }

    private String getOperatingSystem() {
        // The version is appended after a space with an empty default, so a missing os.version
        // leaves the name followed by a trailing space, for example "Linux ".
        return System.getProperty("os.name", "Unknown") + " " + System.getProperty("os.version", "");
    }

    private String getArchitecture() {
        return System.getProperty("os.arch", "Unknown");
    }

    /**
     * Starts an asynchronous update check tracked by one loading notification that is later
     * rewritten in place rather than replaced.
     */
    private void checkForUpdates() {
        ApplicationUpdateManager updateManager;
        try {
            // A failure to reach the manager and a null manager both end with the same error
            // notification, and no check is started.
            updateManager = Rebase.get().getApplicationUpdateManager();
        } catch (Exception e) {
            new Notification("Error", "Updates Unavailable", Notification.Type.ERROR);
            return;
        }

        if (updateManager == null) {
            new Notification("Error", "Updates Unavailable", Notification.Type.ERROR);
            return;
        }

        // autoSlideOut is off while loading so the notification stays up until the result arrives;
        // each outcome below turns loading off and autoSlideOut back on.
        Notification notification = new Notification.Builder()
                .message("Updates")
                .description("Checking Updates")
                .type(Notification.Type.INFO)
                .loading(true)
                .autoSlideOut(false)
                .build();

        // update is an Optional: when present the notification reports success and the update is
        // shown in a popup together with the manager; when empty it reports the build is already
        // current.
        updateManager.checkForUpdates().thenAccept(update -> {
            ScreenManager.getInstance().execute(() -> {
                if (update.isPresent()) {
                    notification.update()
                            .description("Update Available")
                            .type(Notification.Type.SUCCESS)
                            .loading(false)
                            .autoSlideOut(true)
                            .commit();

                    UpdateAvailablePopup.show(update.get(), updateManager);
                } else {
                    notification.update()
                            .description("Already Up To Date")
                            .type(Notification.Type.SUCCESS)
                            .loading(false)
                            .autoSlideOut(true)
                            .commit();
                }
            });
        }).exceptionally(ex -> {
            // exceptionally is attached to the thenAccept stage, so it receives failures of the
            // check itself, usually wrapped in a CompletionException whose message is what the
            // notification shows; returning null completes the stage normally.
            ScreenManager.getInstance().execute(() -> {
                notification.update()
                        .message("Error")
                        .description(ex.getMessage())
                        .type(Notification.Type.ERROR)
                        .loading(false)
                        .autoSlideOut(true)
                        .commit();
            });
            return null;
        });
    }

    private void showEditPopup() {
        Screen currentScreen = ScreenManager.getInstance().getCurrentScreen();
        // Without a current screen there is nothing to attach the popup to, so the action does
        // nothing.
        if (currentScreen == null) return;

        // The popup sits 50 from the left and one fifth of the way down, so a screen 500 high puts
        // it at y 100, with a fixed 320 by 220 size.
        PopupWidget.Builder builder = new PopupWidget.Builder("Edit Profile")
                .pos(50, currentScreen.height / 5)
                .size(320, 220)
                .setResizable(false);

        // Both inputs start from the current account values, with null shown as an empty field.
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

        // The builder itself is captured because the popup is only built after this callback is
        // registered; saveProfile forwards it so updateAccount can hide the finished widget.
        builder.addTitleButton(() -> saveProfile(displayNameInput, usernameInput, builder), "Save", ThemeManager.getAccent("nice"));

        PopupWidget popup = builder.build();
        currentScreen.addDrawableChild(popup);
        popup.show();
    }

    /**
     * Validates the trimmed inputs, then either updates at once or first asks the API whether the
     * new username is free.
     */
    private void saveProfile(TextInputWidget displayNameInput, TextInputWidget usernameInput, PopupWidget.Builder builder) {
        String displayName = displayNameInput.getText().trim();
        String username = usernameInput.getText().trim();

        // The empty checks run after trimming, so input made only of spaces counts as empty and no
        // request is sent.
        if (displayName.isEmpty()) {
            new Notification("Error", "Display Name Required", Notification.Type.ERROR);
            return;
        }

        if (username.isEmpty()) {
            new Notification("Error", "Username Required", Notification.Type.ERROR);
            return;
        }

        String currentUsername = BeldaVex.getInstance().getUsername();
        // The comparison ignores case, so changing "abc" to "ABC" counts as the same username and
        // skips the availability request a different name needs.
        boolean sameUsername = currentUsername != null && currentUsername.equalsIgnoreCase(username);

        if (sameUsername) {
            updateAccount(displayNameInput, usernameInput, username, displayName, builder);
            return;
        }

        BeldaVex.getInstance().getApi().isUsernameAvailable(username).thenAccept(available -> {
            ScreenManager.getInstance().execute(() -> {
                // An unavailable name stops here with the popup left open so another name can be
                // entered.
                if (!available) {
                    new Notification("Error", "Username Not Available", Notification.Type.ERROR);
                    return;
                }

                updateAccount(displayNameInput, usernameInput, username, displayName, builder);
            });
        }).exceptionally(ex -> {
            ScreenManager.getInstance().execute(() -> new Notification("Error", ex.getMessage(), Notification.Type.ERROR));
            return null;
        });
    }

    /**
     * Sends the new username and display name; a non-null account is applied to the shared
     * BeldaVex instance, the inputs are refreshed and the popup hidden, while a null account or a
     * failed future only produces an error notification.
     */
    private void updateAccount(TextInputWidget displayNameInput, TextInputWidget usernameInput, String username, String displayName, PopupWidget.Builder builder) {
        BeldaVex.getInstance().getApi().updateAccount(username, displayName).thenAccept(account -> {
            ScreenManager.getInstance().execute(() -> {
                if (account != null) {
                    BeldaVex.getInstance().applyAccount(account);
                    new Notification("Saved", "Account Updated", Notification.Type.SUCCESS);

                    // Server values replace the typed text where present; a null field in the
                    // returned account keeps what was entered.
                    displayNameInput.setText(account.displayName != null ? account.displayName : displayNameInput.getText());
                    usernameInput.setText(account.username != null ? account.username : usernameInput.getText());

                    // The popup is reached through its builder, so getWidget is checked for null
                    // before hiding it.
                    if (builder.getWidget() != null) {
                        builder.getWidget().setVisible(false);
                    }
                } else {
                    new Notification("Error", "Account Update Failed", Notification.Type.ERROR);
                }
            });
        }).exceptionally(ex -> {
            ScreenManager.getInstance().execute(() -> new Notification("Error", ex.getMessage(), Notification.Type.ERROR));
            return null;
        });
    }

    /**
     * Lets the user pick an image, reads it fully into memory and uploads it with its probed
     * content type and file name.
     */
    private void openAvatarPicker() {
        FileUtils.pickImageFileAsync("Select Avatar", path -> {
            // A null path ends the callback without any request or notification.
            if (path == null) return;

            try {
                byte[] bytes = Files.readAllBytes(path);
                // probeContentType returns null when the type cannot be determined, and that null
                // is passed to uploadAvatar as is.
                String contentType = Files.probeContentType(path);
                String name = path.getFileName().toString();

                BeldaVex.getInstance().getApi().uploadAvatar(bytes, contentType, name).thenAccept(account -> {
                    ScreenManager.getInstance().execute(() -> {
                        if (account != null) {
                            BeldaVex.getInstance().applyAccount(account);
                            new Notification("Updated", "Avatar Updated", Notification.Type.SUCCESS);
                        } else {
                            new Notification("Error", "Avatar Upload Failed", Notification.Type.ERROR);
                        }
                    });
                }).exceptionally(ex -> {
                    ScreenManager.getInstance().execute(() -> new Notification("Error", ex.getMessage(), Notification.Type.ERROR));
                    return null;
                });
            } catch (Exception e) {
                // Failures reading the file are caught here and reported through
                // ScreenManager.execute, while failures of the upload itself reach the
                // exceptionally handler above.
                ScreenManager.getInstance().execute(() -> new Notification("Error", e.getMessage(), Notification.Type.ERROR));
            }
        });
    }

    /**
     * Deletes the current avatar; the returned account is applied the same way as an upload
     * result, and null or a failed future gives an error notification.
     */
    private void removeAvatar() {
        BeldaVex.getInstance().getApi().deleteAvatar().thenAccept(account -> {
            ScreenManager.getInstance().execute(() -> {
                if (account != null) {
                    BeldaVex.getInstance().applyAccount(account);
                    new Notification("Removed", "Avatar Removed", Notification.Type.SUCCESS);
                } else {
                    new Notification("Error", "Avatar Remove Failed", Notification.Type.ERROR);
                }
            });
        }).exceptionally(ex -> {
            ScreenManager.getInstance().execute(() -> new Notification("Error", ex.getMessage(), Notification.Type.ERROR));
            return null;
        });
    }
}
