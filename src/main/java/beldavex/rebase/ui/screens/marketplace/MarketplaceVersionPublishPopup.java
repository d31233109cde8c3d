/*
 * Collects a marketplace version's details and publishes it in two steps: create, then submit for
 * the given marketplace and listing. The constructor builds a details popup with version, channel,
 * release id, file path and changelog. Its Next button opens a second popup for Minecraft and
 * ReSync compatibility and metadata JSON. Selections are copied out of the second popup's widgets
 * into fields, so they survive closing and reopening it. Submit chains the create call into the
 * submit call, and on success notifies, runs the callback and hides both popups.
 */
package beldavex.rebase.ui.screens.marketplace;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.Rebase;
import beldavex.rebase.minecraft.GameVersion;
import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.models.ReleaseModels;
import beldavex.rebase.ui.widgets.editor.TextAreaWidget;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.util.Notification;

public class MarketplaceVersionPublishPopup extends PopupWidget {
    private final String marketplaceSlug;
    private final String listingSlug;
    private final Runnable onDone;
    private final Gson gson = new Gson();
    private TextInputWidget versionInput;
    private TextInputWidget releaseInput;
    private TextInputWidget fileInput;
    private TextAreaWidget changelogInput;
    private TextAreaWidget metadataInput;
    private DropDownWidget<String> channelDropdown;
    private DropDownWidget<String> minecraftDropdown;
    private DropDownWidget<String> resyncDropdown;
    /**
     * Option and selection lists are kept as fields because each opening of the data popup builds
     * fresh dropdowns from them.
     */
    private List<String> availableMinecraftVersions = new ArrayList<>();
    private List<String> availableReSyncVersions = new ArrayList<>();
    private List<String> selectedMinecraftVersions = new ArrayList<>();
    private List<String> selectedReSyncVersions = new ArrayList<>();
    /**
     * Holds the metadata text between data popup openings, and falls back to an empty JSON object
     * when the text is blank.
     */
    private String metadataJson = "{}";

    /**
     * The Minecraft list is filled synchronously before the popup is shown, while the ReSync list
     * arrives later from the API.
     */
    public MarketplaceVersionPublishPopup(String marketplaceSlug, String listingSlug, Runnable onDone) {
        super(0, 0, 420, 250, "Version Details");

        this.marketplaceSlug = marketplaceSlug;
        this.listingSlug = listingSlug;
        this.onDone = onDone;
        buildDetailsPopup();
        loadVersionData();
        show();
    }

    /**
     * The builder returns a separate PopupWidget, so its rows, title buttons, size and position
     * are transferred into this instance, which then shows that layout.
     */
    private void buildDetailsPopup() {
        PopupWidget.Builder builder = new PopupWidget.Builder(getTitle())
                .setResizable(false)
                .enableCollapseOnClose(false)
                .setAntiOutOfBound(true);

        versionInput = new TextInputWidget.Builder().placeholder("Version").build();
        releaseInput = new TextInputWidget.Builder().placeholder("Release Id").build();
        fileInput = new TextInputWidget.Builder().placeholder("File Path").build();
        changelogInput = new TextAreaWidget.Builder().placeholder("Changelog").wordWrap(true).build();
        channelDropdown = new DropDownWidget.Builder<>(List.of("stable", "beta", "alpha"))
                .selectedItem("stable")
                .size(160, 20)
                .build();

        builder.addRow("Version", true, 20, versionInput);
        builder.addRow("Channel", true, 20, channelDropdown);
        builder.addRow("Release Id", true, 20, releaseInput);
        builder.addRow("File", true, 20, fileInput);
        builder.addRow("Changelog", true, 70, changelogInput);

        AnimatedButton next = new AnimatedButton.Builder()
                .label("Next")
                .accentType(ThemeManager.getAccent("nice"))
                .size(90, 20)
                .onClick(this::openDataPopup)
                .build();
        builder.addRow("", true, 20, next);

        // Copy the built layout into this popup instance
        PopupWidget built = builder.build();
        rows.addAll(built.rows);
        titleButtons.addAll(built.titleButtons);
        setSize(built.getWidth(), built.getHeight());
        setPosition(built.getX(), built.getY());
    }

    /**
     * Every call builds new dropdowns, a new metadata area and a new popup, seeded from the stored
     * option lists, selections and metadata text.
     */
    private void openDataPopup() {
        PopupWidget.Builder builder = new PopupWidget.Builder("Version Data")
                .setResizable(false)
                .enableCollapseOnClose(false)
                .setExpandWithDropdowns(true)
                .setAntiOutOfBound(true);

        minecraftDropdown = new DropDownWidget.Builder<>(availableMinecraftVersions)
                .multiSelect(true)
                .maxVisibleItems(8)
                .size(220, 20)
                .build();
        resyncDropdown = new DropDownWidget.Builder<>(availableReSyncVersions)
                .multiSelect(true)
                .maxVisibleItems(8)
                .size(220, 20)
                .build();
        // Pre-selects the stored choices so that reopening the popup shows the earlier selection
        // or the newest default.
        minecraftDropdown.setSelectedItems(selectedMinecraftVersions, List.of());
        resyncDropdown.setSelectedItems(selectedReSyncVersions, List.of());
        metadataInput = new TextAreaWidget.Builder()
                .text(metadataJson)
                .placeholder("{}")
                .wordWrap(true)
                .size(260, 90)
                .build();

        builder.addRow("Minecraft", true, 20, minecraftDropdown);
        builder.addRow("ReSync", true, 20, resyncDropdown);
        builder.addRow("Metadata", true, 90, metadataInput);

        AnimatedButton save = new AnimatedButton.Builder()
                .label("Save")
                .accentType(ThemeManager.getAccent("calm"))
                .size(90, 20)
                .onClick(() -> {
                    // Save stores the values and only hides the popup, so a later Submit or reopen
                    // still sees them.
                    applyDataSelections();
                    hideDataPopup();
                })
                .build();
        AnimatedButton submit = new AnimatedButton.Builder()
                .label("Submit")
                .accentType(ThemeManager.getAccent("nice"))
                .size(90, 20)
                .onClick(() -> {
                    applyDataSelections();
                    submit();
                })
                .build();
        builder.addRow("", true, 20, save, submit);

        PopupWidget popup = builder.build();
        // Keeps the most recently built data popup so Save and a successful submit can hide it.
        popupRef[0] = popup;
        // The popup is attached to the current screen only when one exists; it is shown either
        // way.
        Screen current = ScreenManager.getInstance().getCurrentScreen();
        if (current != null) {
            current.addDrawableChild(popup);
        }
        popup.show();
    }

    private final PopupWidget[] popupRef = new PopupWidget[1];

    private void hideDataPopup() {
        if (popupRef[0] != null) popupRef[0].hide();
    }

    private void applyDataSelections() {
        if (minecraftDropdown != null) selectedMinecraftVersions = minecraftDropdown.getSelectedItems();
        if (resyncDropdown != null) selectedReSyncVersions = resyncDropdown.getSelectedItems();
        // A null or blank metadata text resets the stored value to "{}".
        if (metadataInput != null) metadataJson = metadataInput.getText() == null || metadataInput.getText().isBlank() ? "{}" : metadataInput.getText();
    }

    private void loadVersionData() {
        // Keeps only RELEASE-type versions, newest release time first, with null release times
        // last, and maps them to ids.
        availableMinecraftVersions = Rebase.get().getLocalBaseVersions().stream()
                .filter(version -> version != null && "RELEASE".equalsIgnoreCase(version.getType()))
                .sorted(Comparator.comparing(GameVersion::getReleaseTime, Comparator.nullsLast(Comparator.reverseOrder())))
                .map(GameVersion::getId)
                .toList();
        // When the list is non-empty it is copied into a mutable list and the newest version
        // becomes the default selection; an empty result leaves nothing selected.
        if (!availableMinecraftVersions.isEmpty()) {
            availableMinecraftVersions = new ArrayList<>(availableMinecraftVersions);
            selectedMinecraftVersions = List.of(availableMinecraftVersions.getFirst());
        }

        // The fetch completes off the UI thread, so the list update is posted through
        // ScreenManager.execute.
        BeldaVex.getInstance().getApi().getReSyncReleases()
                .thenAccept(releases -> ScreenManager.getInstance().execute(() -> {
                    // Sorting compares createdAt strings in descending order, with null treated as
                    // "" so such entries go last. distinct then keeps the first occurrence, which
                    // is the newest release of a repeated version: releases 1.2 (newest), 1.1 and
                    // 1.2 yield [1.2, 1.1], and 1.2 becomes the default.
                    availableReSyncVersions = releases == null ? new ArrayList<>() : releases.stream()
                            .filter(release -> release != null && release.version != null && !release.version.isBlank())
                            .sorted(Comparator.comparing((ReleaseModels.Release release) -> release.createdAt == null ? "" : release.createdAt).reversed())
                            .map(release -> release.version)
                            .distinct()
                            .toList();
                    if (!availableReSyncVersions.isEmpty()) {
                        availableReSyncVersions = new ArrayList<>(availableReSyncVersions);
                        selectedReSyncVersions = List.of(availableReSyncVersions.getFirst());
                    }
                }))
                .exceptionally(error -> null);
    }

    private void submit() {
        applyDataSelections();

        // The version is trimmed before the blank check, so whitespace-only input counts as
        // missing and no request is sent.
        String version = versionInput.getText() == null ? "" : versionInput.getText().trim();

        if (version.isBlank()) {
            new Notification("Missing Version", "Version Required", Notification.Type.WARN);
            return;
        }

        // The channel comes from the dropdown and the type argument is always "server". A blank
        // file field sends null in place of a path; otherwise the trimmed text becomes a Path.
        BeldaVex.getInstance().getApi().createMarketplaceVersion(
                        marketplaceSlug,
                        listingSlug,
                        version,
                        channelDropdown.getSelectedItem(),
                        "server",
                        releaseInput.getText(),
                        changelogInput.getText(),
                        compatibilityJson(),
                        metadataJson(),
                        fileInput.getText() == null || fileInput.getText().isBlank() ? null : Path.of(fileInput.getText().trim()))
                .thenCompose(createdVersion -> {
                    // Submission needs the id of the created version. A null result or id becomes
                    // a failed future, so the error branch below handles it.
                    if (createdVersion != null && createdVersion.id != null) {
                        return BeldaVex.getInstance().getApi().submitMarketplaceVersion(marketplaceSlug, listingSlug, createdVersion.id);
                    }
                    return CompletableFuture.failedFuture(new IllegalStateException("Version submit failed"));
                })
                .thenAccept(createdVersion -> ScreenManager.getInstance().execute(() -> {
                    // Runs on the UI thread after both calls succeed: notify, run the caller's
                    // callback, then hide the data popup and this popup.
                    new Notification("Version Submitted", "Version Submitted", Notification.Type.SUCCESS);
                    if (onDone != null) onDone.run();
                    hideDataPopup();
                    hide();
                }))
                .exceptionally(error -> {
                    // Any failure in creation or submission ends here and shows a single generic
                    // error notification.
                    ScreenManager.getInstance().execute(() -> new Notification("Submit Failed", "Could Not Submit Version", Notification.Type.ERROR));
                    return null;
                });
    }

    /**
     * Builds the compatibility object from the stored selections. Selected ["1.21"] and no ReSync
     * versions give {"minecraftVersions":["1.21"],"resyncVersions":[]}.
     */
    private String compatibilityJson() {
        JsonObject object = new JsonObject();
        object.add("minecraftVersions", stringArray(selectedMinecraftVersions));
        object.add("resyncVersions", stringArray(selectedReSyncVersions));
        return gson.toJson(object);
    }

    /**
     * Returns the stored metadata text as-is apart from the blank fallback; it is not parsed or
     * checked as JSON here.
     */
    private String metadataJson() {
        return metadataJson == null || metadataJson.isBlank() ? "{}" : metadataJson;
    }

    /**
     * A null list gives an empty array, and null or blank entries are dropped.
     */
    private JsonArray stringArray(List<String> values) {
        JsonArray array = new JsonArray();
        if (values == null) return array;
        for (String value : values) {
            if (value != null && !value.isBlank()) array.add(value);
        }
        return array;
    }

}
