/*
 * Builds and shows a fixed-size popup offering a found release. It has a header with the app name
 * and version, the changelog as markdown when present, and three buttons. Download closes the
 * popup and starts downloadUpdate, whose progress appears in a notification. Not Now only closes
 * it, so nothing is stored and a later check offers the release again. Skip Version stores the
 * version as ignored before closing.
 */
package beldavex.rebase.update;

import beldavex.rebase.Rebase;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.PopupWidget;

public class UpdateAvailablePopup {

    public static void show(ReleaseInfo release, ApplicationUpdateManager updateManager) {
        PopupWidget.Builder builder = new PopupWidget.Builder("Update Available")
                .size(240, 250);

        // Header Row
        String iconPath = Rebase.get().getName().equals("Relaunched") ? "miniRelaunched.png" : "remotely.png";
        String accent = Rebase.get().getName().equals("Relaunched") ? "danger" : "nice";
        builder.addRow("", true, 18,
                new IconButton.Builder()
                        .label(Rebase.get().getName() + " " + release.getVersion())
                        .imagePath(iconPath)
                        .accentType(ThemeManager.getAccent(accent))
                        .size(30, 18)
                        .enableGradient(true)
                        .build()
        );

        // Changelog Section
        if (release.getChangelog() != null && !release.getChangelog().isBlank()) {
            builder.addMarkdown("Changelog", release.getChangelog(), 100);
        }

        // Actions Row
        AnimatedButton downloadBtn = new AnimatedButton.Builder()
                .label("Download")
                .size(30, 18)
                .accentType(ThemeManager.getAccent("nice"))
                .onClick(() -> updateManager.downloadUpdate(release))
                .build();

        AnimatedButton remindBtn = new AnimatedButton.Builder()
                .label("Not Now")
                .size(30, 18)
                .build();

        AnimatedButton skipBtn = new AnimatedButton.Builder()
                .label("Skip Version")
                .size(30, 18)
                .onClick(() -> updateManager.ignoreVersion(release.getVersion()))
                .build();

        builder.addRow("", true, 18,
                downloadBtn,
                remindBtn,
                skipBtn
        );

        PopupWidget popup = builder.build();
        // Actions are set after the build because each must hide the built popup, which the
        // builder-time onClick handlers cannot reference.
        downloadBtn.setAction(() -> {
            popup.hide();
            updateManager.downloadUpdate(release);
        });
        remindBtn.setAction(popup::hide);
        skipBtn.setAction(() -> {
            updateManager.ignoreVersion(release.getVersion());
            popup.hide();
        });

        // The popup is attached to whichever screen is current at call time, then shown.
        ScreenManager.currentScreen.addDrawableChild(popup);
        popup.show();
    }
}
