/*
 * Collects the details of a marketplace listing in a scrolling form and publishes them through a
 * chain of asynchronous API calls. init builds every widget and groups them into Listing, Version,
 * Media, Links and Advanced categories; the description and metadata popups edit copies of the
 * text and write it back only on save. publish checks title, slug and summary, then uploads the
 * project image if there is one, creates the listing, attaches the image, submits the listing and,
 * when a preset payload was given, creates and submits a first version. The success and failure
 * handlers run through ScreenManager.execute, and the submitting flag blocks a second submit while
 * a chain is in flight.
 */
package beldavex.rebase.ui.screens.marketplace;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.models.MarketplaceModels;
import beldavex.rebase.ui.widgets.editor.TextAreaWidget;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.settings.Setting;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.util.FileUtils;
import beldavex.rescreen.util.Notification;

public class MarketplacePublishScreen extends ReScreen {
    private final Screen parent;
    /**
     * Never null or blank after construction, because the constructor falls back to
     * "resync-community"; every API call and upload target uses it.
     */
    private final String marketplaceSlug;
    private final String presetType;
    private final String presetTitle;
    private final String presetSummary;
    /**
     * May stay null; when it is null or blank no version is published, and defaultMetadata embeds
     * an empty payloadJson string.
     */
    private final String presetPayloadJson;
    private TextInputWidget titleInput;
    private TextInputWidget slugInput;
    private TextInputWidget summaryInput;
    private TextInputWidget tagsInput;
    private TextInputWidget sourceInput;
    private TextInputWidget docsInput;
    private TextInputWidget rightsInput;
    private TextInputWidget versionInput;
    private TextInputWidget imageInput;
    private TextAreaWidget descriptionInput;
    private TextAreaWidget metadataInput;
    private DropDownWidget<String> typeDropdown;
    /**
     * Starts as presetType, or "FLOW" when that is null or blank; the dropdown overwrites it and
     * publish sends it as the listing type.
     */
    private String selectedType;
    /**
     * Set only by the file picker, and it takes precedence over whatever is typed in imageInput.
     */
    private Path imagePath;
    /**
     * True from a passing validation until the success or failure handler resets it on the UI
     * side, so repeated clicks cannot start a second chain.
     */
    private boolean submitting;

    /**
     * Leaves title and summary empty and passes no payload, so a listing opened this way never
     * gets a preset version.
     */
    public MarketplacePublishScreen(Screen parent, String marketplaceSlug, String presetType) {
        this(parent, marketplaceSlug, presetType, "", "", null);
    }

    public MarketplacePublishScreen(Screen parent, String marketplaceSlug, String presetType, String presetTitle, String presetSummary, String presetPayloadJson) {
        this.parent = parent;
        this.marketplaceSlug = marketplaceSlug == null || marketplaceSlug.isBlank() ? "resync-community" : marketplaceSlug;
        this.presetType = presetType;
        this.presetTitle = presetTitle == null ? "" : presetTitle;
        this.presetSummary = presetSummary == null ? "" : presetSummary;
        this.presetPayloadJson = presetPayloadJson;
        // For example, a preset of "UI" keeps "UI", while null or "  " becomes "FLOW".
        this.selectedType = presetType != null && !presetType.isBlank() ? presetType : "FLOW";
    }

    @Override
    public void init() {
        super.init();
        // In desktop mode the header gets no close button from this screen.
        if (!Config.desktopMode) header().addRight("close.png", this::closeScreen, "");
        header().addRight("checkmark.png", this::publish, "Submit");
        header().build();

        // The form starts 36 pixels down, below the header, with a 5 pixel margin; 41 is the
        // 36-pixel top plus 5 at the bottom.
        Container form = createContainer("marketplacePublish", 5, 36, width - 10, height - 41);
        form.layout(new ManagedLayout()).padding(5).columns(1).scrolling(true);
        setActiveContainer(form);

        typeDropdown = new DropDownWidget.Builder<String>(List.of("RESYNC_EXTENSION", "FLOW", "UI", "TAB_LIST", "SCOREBOARD", "CUSTOM_CONTENT", "TEMPLATE", "TOOL"))
            .size(180, 18)
            .selectedItem(selectedType)
            .onSelectionChanged(value -> selectedType = value)
            .build();
        titleInput = new TextInputWidget.Builder().text(presetTitle).placeholder("Title").build();
        // The slug is derived from the preset title once; later edits to the title field do not
        // update it.
        slugInput = new TextInputWidget.Builder().text(toSlug(presetTitle)).placeholder("Slug").build();
        summaryInput = new TextInputWidget.Builder().text(presetSummary).placeholder("Summary").build();
        tagsInput = new TextInputWidget.Builder().placeholder("Tags").build();
        sourceInput = new TextInputWidget.Builder().placeholder("Source Url").build();
        docsInput = new TextInputWidget.Builder().placeholder("Docs Url").build();
        rightsInput = new TextInputWidget.Builder().placeholder("Rights").build();
        // The version text matters only when a preset payload exists, because only then is a
        // version created.
        versionInput = new TextInputWidget.Builder().text("1.0.0").placeholder("Version").build();
        imageInput = new TextInputWidget.Builder().placeholder("Project Image").build();
        // Never added to the form: it only holds the description text, which the Advanced popup
        // edits and publish reads.
        descriptionInput = new TextAreaWidget.Builder().placeholder("Description").wordWrap(true).markdownImagePreview(true).markdownImageUploadTarget(marketplaceSlug, "marketplace-description-image").build();
        // Like descriptionInput, this is not placed in the form. Its default is built from
        // selectedType at init time, so picking another type later does not change the contentType
        // already written here.
        metadataInput = new TextAreaWidget.Builder()
                .text(defaultMetadata())
                .placeholder("{\"schemaVersion\":\"1\",\"contentType\":\"flow\",\"payloadFormat\":\"json\"}")
                .wordWrap(true)
                .build();

        // Category order here is the order shown, top to bottom.
        form.addWidget(createListingCategory());
        form.addWidget(createVersionCategory());
        form.addWidget(createMediaCategory());
        form.addWidget(createLinksCategory());
        form.addWidget(createAdvancedCategory());
        // Runs the same publish as the header checkmark, so the submitting guard covers both.
        form.addWidget(new IconButton.Builder().label("Submit").imagePath("checkmark.png").size(120, 20).onClick(this::publish).build());
    }

    private Setting createListingCategory() {
        Setting.Builder builder = new Setting.Builder("Listing");
        builder.addRow("Type", true, 20, typeDropdown);
        builder.addRow("Title", true, 20, titleInput);
        builder.addRow("Slug", true, 20, slugInput);
        builder.addRow("Summary", true, 20, summaryInput);
        return builder.build();
    }

    private Setting createVersionCategory() {
        Setting.Builder builder = new Setting.Builder("Version");
        builder.addRow("Version", true, 20, versionInput);
        builder.addRow("Rights", true, 20, rightsInput);
        return builder.build();
    }

    private Setting createMediaCategory() {
        // The button fills the field through the picker; the field also accepts a typed path.
        SquareButtonWidget imageButton = new SquareButtonWidget.Builder().imagePath("upload.png").onClick(this::pickImage).hint("Project Image").build();
        Setting.Builder builder = new Setting.Builder("Media");
        builder.addRow("Project Image", true, 20, imageInput, imageButton);
        return builder.build();
    }

    private Setting createLinksCategory() {
        Setting.Builder builder = new Setting.Builder("Links");
        builder.addRow("Tags", true, 20, tagsInput);
        builder.addRow("Source Url", true, 20, sourceInput);
        builder.addRow("Docs Url", true, 20, docsInput);
        return builder.build();
    }

    private Setting createAdvancedCategory() {
        IconButton descriptionButton = new IconButton.Builder().label("Description").imagePath("edit.png").size(140, 20).onClick(this::showDescriptionPopup).build();
        IconButton metadataButton = new IconButton.Builder().label("Metadata").imagePath("settings.png").size(140, 20).onClick(this::showMetadataPopup).build();
        Setting.Builder builder = new Setting.Builder("Advanced");
        // Empty labels let each button fill its row on its own.
        builder.addRow("", true, 20, descriptionButton);
        builder.addRow("", true, 20, metadataButton);
        return builder.build();
    }

    private void showDescriptionPopup() {
        // The popup edits a copy; descriptionInput changes only when save is clicked.
        TextAreaWidget field = new TextAreaWidget.Builder().text(descriptionInput.getText()).placeholder("Markdown Description").wordWrap(true).markdownImagePreview(true).markdownImageUploadTarget(marketplaceSlug, "marketplace-description-image").size(440, 160).build();
        PopupWidget.Builder builder = new PopupWidget.Builder("Description").size(460, 210).setResizable(true);
        // A one-element holder lets the save lambda reach a popup that does not exist yet; it is
        // filled before show, so a click sees it, and closePopup still tolerates null.
        PopupWidget[] popupRef = new PopupWidget[1];
        SquareButtonWidget save = new SquareButtonWidget.Builder().imagePath("save.png").onClick(() -> {
            descriptionInput.setText(field.getText());
            closePopup(popupRef[0]);
        }).build();
        builder.addRow("", true, 160, field);
        builder.addRow("", false, 20, save);
        PopupWidget popup = builder.build();
        popupRef[0] = popup;
        addDrawableChild(popup);
        popup.show();
    }

    private void showMetadataPopup() {
        // Same pattern as the description popup, without markdown preview or upload.
        TextAreaWidget field = new TextAreaWidget.Builder().text(metadataInput.getText()).placeholder("{\"schemaVersion\":\"1\"}").wordWrap(true).size(440, 160).build();
        PopupWidget.Builder builder = new PopupWidget.Builder("Metadata").size(460, 210).setResizable(true);
        PopupWidget[] popupRef = new PopupWidget[1];
        SquareButtonWidget save = new SquareButtonWidget.Builder().imagePath("save.png").onClick(() -> {
            metadataInput.setText(field.getText());
            closePopup(popupRef[0]);
        }).build();
        builder.addRow("", true, 160, field);
        builder.addRow("", false, 20, save);
        PopupWidget popup = builder.build();
        popupRef[0] = popup;
        addDrawableChild(popup);
        popup.show();
    }

    private void closePopup(PopupWidget popup) {
        if (popup != null) popup.hide();
    }

    private void pickImage() {
        // The result is moved onto ScreenManager.execute before fields and widget text change. A
        // null path leaves the earlier choice in place.
        FileUtils.pickImageFileAsync("Select Project Image", path -> ScreenManager.getInstance().execute(() -> {
            if (path != null) {
                imagePath = path;
                imageInput.setText(path.toString());
            }
        }));
    }

    private void publish() {
        if (submitting) return;
        String title = titleInput.getText().trim();
        String slug = slugInput.getText().trim();
        String summary = summaryInput.getText().trim();
        // Only these three are required; every other field may be blank and is sent as typed.
        if (title.isBlank() || slug.isBlank() || summary.isBlank()) {
            new Notification("Missing Fields", "Title Slug Summary Required", Notification.Type.WARN);
            return;
        }

        // Set before any request starts; both the success and failure handlers clear it again.
        submitting = true;
        Path publishImagePath = resolveImagePath();
        // Without an image, a completed null future keeps the chain the same shape, and the
        // listing gets no icon.
        CompletableFuture<MarketplaceModels.MediaAsset> imageFuture = publishImagePath == null
                ? CompletableFuture.completedFuture(null)
                : BeldaVex.getInstance().getApi().uploadMedia(marketplaceSlug, "marketplace-image", null, "PUBLIC", publishImagePath);
        // Title, slug and summary were captured on click, but the other fields are read here, once
        // the upload has finished.
        imageFuture.thenCompose(image -> {
            MarketplaceModels.ListingRequest request = new MarketplaceModels.ListingRequest();
            request.title = title;
            request.slug = slug;
            request.summary = summary;
            request.description = descriptionInput.getText();
            request.rights = rightsInput.getText();
            request.type = selectedType;
            // Every listing from this screen is requested as PUBLIC.
            request.visibility = "PUBLIC";
            request.tagsText = tagsInput.getText();
            request.sourceUrl = sourceInput.getText();
            request.docsUrl = docsInput.getText();
            request.iconMediaId = image == null ? null : image.id;
            request.metadataJson = metadataInput.getText();
            // After creation the image is attached, then the returned listing's slug is used to
            // submit it and, if preset content exists, to publish its version.
            return BeldaVex.getInstance().getApi().createMarketplaceListing(marketplaceSlug, request)
                    .thenCompose(listing -> attachListingImage(listing, image));
        }).thenCompose(listing -> BeldaVex.getInstance().getApi().submitMarketplaceListing(marketplaceSlug, listing.slug)
                .thenCompose(submitted -> publishPresetVersion(submitted).thenApply(version -> submitted)))
                .thenAccept(listing -> ScreenManager.getInstance().execute(() -> {
                    // Cleared on the UI side before leaving, so a failed screen change still
                    // leaves publish usable.
                    submitting = false;
                    new Notification("Submitted", "Listing Submitted", Notification.Type.SUCCESS);
                    // The details replace this form: in desktop mode its window is closed here, outside its input
                    if (isDesktopWindow()) close();
                    // Opens the details using the slug from the submitted listing returned by the
                    // server, not the typed field.
                    ScreenManager.getInstance().setScreen(new MarketplaceDetailsScreen(parent, marketplaceSlug, listing.slug, true));
                }))
                .exceptionally(error -> {
                    // Any failure anywhere in the chain (upload, creation, media, submission or
                    // version) lands here, and the message is shown on the UI side.
                    ScreenManager.getInstance().execute(() -> {
                        submitting = false;
                        new Notification("Submit Failed", errorMessage(error), Notification.Type.ERROR);
                    });
                    // The null value only completes the returned future; nothing reads it.
                    return null;
                });
    }

    private Path resolveImagePath() {
        // A picked file wins even if the text was edited afterwards; the text is used only when
        // nothing was picked.
        if (imagePath != null) return imagePath;
        String text = imageInput.getText();
        if (text == null || text.isBlank()) return null;
        return Path.of(text.trim());
    }

    private CompletableFuture<MarketplaceModels.Listing> attachListingImage(MarketplaceModels.Listing listing, MarketplaceModels.MediaAsset image) {
        // With no image, or a listing or image lacking an identifier, the listing passes through
        // unchanged.
        if (listing == null || listing.slug == null || image == null || image.id == null) return CompletableFuture.completedFuture(listing);
        // Attaches the asset as an IMAGE at position 0, then hands the listing, not the media
        // record, to the next step.
        return BeldaVex.getInstance().getApi().addMarketplaceListingMedia(marketplaceSlug, listing.slug, image.id, "IMAGE", 0)
                .thenApply(media -> listing);
    }

    private CompletableFuture<?> publishPresetVersion(MarketplaceModels.Listing listing) {
        // No preset payload means no version, and the completed future lets publish continue
        // immediately.
        if (presetPayloadJson == null || presetPayloadJson.isBlank()) return CompletableFuture.completedFuture(null);
        // The version text is trimmed, with "1.0.0" when it is blank; the metadata text is sent
        // again as the version's last argument, and the other arguments are fixed.
        return BeldaVex.getInstance().getApi().createMarketplaceVersion(marketplaceSlug, listing.slug, versionInput.getText() == null || versionInput.getText().isBlank() ? "1.0.0" : versionInput.getText().trim(), "stable", "universal", null, "Initial content bundle.", "{\"minecraftVersions\":[],\"resyncVersions\":[]}", metadataInput.getText())
                .thenCompose(version -> {
                    // A missing version or id is turned into a failed future, so publish shows
                    // "Version publish failed".
                    if (version == null || version.id == null) return CompletableFuture.failedFuture(new IllegalStateException("Version publish failed"));
                    return BeldaVex.getInstance().getApi().submitMarketplaceVersion(marketplaceSlug, listing.slug, version.id);
                });
    }

    private String defaultMetadata() {
        // The type is lowercased, so "FLOW" becomes "flow".
        String contentType = selectedType == null ? "flow" : selectedType.toLowerCase();
        // Backslashes are escaped first so the backslashes added for quotes and line breaks are
        // not doubled; {"a":1} becomes {\"a\":1}.
        String payload = presetPayloadJson == null ? "" : presetPayloadJson.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
        // With no payload and type FLOW this yields
        // {"schemaVersion":"1","contentType":"flow","payloadFormat":"json","payloadJson":""}.
        return "{\"schemaVersion\":\"1\",\"contentType\":\"" + contentType + "\",\"payloadFormat\":\"json\",\"payloadJson\":\"" + payload + "\"}";
    }

    private String toSlug(String value) {
        if (value == null || value.isBlank()) return "";
        // Lowercasing first keeps capitals; "My Cool Flow!" becomes "my-cool-flow-" here, and the
        // next line strips the trailing dash to give "my-cool-flow".
        String slug = value.trim().toLowerCase().replaceAll("[^a-z0-9._-]+", "-");
        slug = slug.replaceAll("^-+", "").replaceAll("-+$", "");
        // The result is capped at 90 characters after the edge dashes are removed.
        return slug.length() > 90 ? slug.substring(0, 90) : slug;
    }

    private String errorMessage(Throwable error) {
        Throwable current = error;
        while (current != null && current.getCause() != null) current = current.getCause();
        String message = current == null ? null : current.getMessage();
        if (message == null || message.isBlank()) return "Could Not Publish Listing";
        // The message is cut to 160 characters so the notification stays short; blank or missing
        // messages use the fixed fallback.
        return message.length() > 160 ? message.substring(0, 160) : message;
    }

    private void closeScreen() {
        // Returns to the screen this one was opened from without saving anything.
        ScreenManager.getInstance().setScreen(parent);
    }
}
