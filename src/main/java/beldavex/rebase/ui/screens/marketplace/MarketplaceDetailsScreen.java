/*
 * Shows one marketplace listing as a detail page with an overview body, a side panel of
 * collapsible sections and one row per version. load() chains three requests: the listing, then
 * its versions, then the viewer's like, follow and management state. It then hands the result to
 * rebuild() on the UI thread through ScreenManager.execute. The fields listing, versions and
 * userState are shared by rebuild and the action handlers. Like, follow, save, publish and review
 * either re-run load() or call rebuild() when they finish, so the panel shows the server's latest
 * answer. Control endpoints replace the public ones when the screen was opened in control mode,
 * when the user is an admin, or (for versions) when the user authored the listing.
 */
package beldavex.rebase.ui.screens.marketplace;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.models.MarketplaceModels;
import beldavex.rebase.beldavex.api.models.ServerModels;
import beldavex.rebase.beldavex.marketplace.MarketplaceContentImportService;
import beldavex.rebase.beldavex.marketplace.MarketplaceService;
import beldavex.rebase.ui.screens.resources.ResourceOverviewFrame;
import beldavex.rebase.ui.widgets.editor.TextAreaWidget;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.MarkdownWidget;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.util.BrowserUtils;
import beldavex.rescreen.util.FileUtils;
import beldavex.rescreen.util.Notification;
import beldavex.rescreen.util.TimeUtils;

/**
 * Detail screen for one listing, identified by a marketplace slug and a listing slug; all remote
 * work is started from init() or from button callbacks.
 */
public class MarketplaceDetailsScreen extends ReScreen {
    private final Screen parent;
    private final String marketplaceSlug;
    private final String listingSlug;
    /**
     * When true, load() fetches the listing and its versions through the control endpoints even
     * for users who are not admins.
     */
    private final boolean controlMode;
    private ResourceOverviewFrame frame;
    /**
     * Written by the first stage of load() on whichever thread completes the future, and null when
     * the service found nothing; rebuild() then shows "Listing Missing" instead of the sections.
     */
    private MarketplaceModels.Listing listing;
    /**
     * Viewer-specific flags (liked, followed, owner, publisher, canManage). load() never leaves
     * this null, replacing a failed or null result with a default instance.
     */
    private MarketplaceModels.ListingUserState userState;
    /**
     * Never null: load() swaps a null or failed versions result for an empty list. List order
     * decides which version latestInstallableVersion picks.
     */
    private List<MarketplaceModels.Version> versions = new ArrayList<>();

    /**
     * Used only to read metadataJson strings into a JsonObject when looking for an importable
     * payload.
     */
    private final Gson gson = new Gson();

    /**
     * Opens the screen outside control mode; admins still get control endpoints because load()
     * also checks isAdmin().
     */
    public MarketplaceDetailsScreen(Screen parent, String marketplaceSlug, String listingSlug) {
        this(parent, marketplaceSlug, listingSlug, false);
    }

    /**
     * Only stores the identifiers; nothing is fetched until init() runs.
     */
    public MarketplaceDetailsScreen(Screen parent, String marketplaceSlug, String listingSlug, boolean controlMode) {
        this.parent = parent;
        this.marketplaceSlug = marketplaceSlug;
        this.listingSlug = listingSlug;
        this.controlMode = controlMode;
    }

    @Override
    public String getDesktopAppId() {
        return "marketplace-details";
    }

    @Override
    public String getDesktopAppTitle() {
        return "Marketplace";
    }

    @Override
    public String getDesktopAppIconPath() {
        return "download.png";
    }

    @Override
    public void init() {
        super.init();
        if (!Config.desktopMode) {
            header().addRight("close.png", this::closeScreen, "");
        }
        header().addRight("reload.png", this::load, "Refresh");
        header().build();
        frame = new ResourceOverviewFrame(this, "marketplaceDetails", 36, 60, 220);
        frame.init();
        load();
    }

    /**
     * Runs the whole fetch chain again on every call, so it serves as both the first load and a
     * refresh; results arrive asynchronously and rebuild() runs only after all three stages
     * finish.
     */
    private void load() {
        showMessage("Loading");
        MarketplaceService service = MarketplaceService.getInstance();
        // Computed once per call and captured by the lambdas below, so a role change during the
        // requests does not switch endpoints halfway through.
        boolean adminControlMode = controlMode || BeldaVex.getInstance().isAdmin();
        CompletableFuture<MarketplaceModels.Listing> listingFuture;
        if (adminControlMode) {
            listingFuture = service.getControlListing(marketplaceSlug, listingSlug);
        } else {
            // The public lookup is tried first. If it fails and the user is logged in, it is
            // retried through the control endpoint; otherwise the original error travels to the
            // final exceptionally and the frame shows "Load Failed".
            listingFuture = service.getListing(marketplaceSlug, listingSlug, true)
                    .exceptionallyCompose(error -> BeldaVex.getInstance().isAuthenticated()
                            ? service.getControlListing(marketplaceSlug, listingSlug)
                            : CompletableFuture.failedFuture(error));
        }
        listingFuture.thenCompose(found -> {
                    // Stored before the versions request so the later stages and rebuild() can
                    // read it. A null listing skips the versions request and yields an empty list.
                    listing = found;
                    if (listing == null) {
                        return CompletableFuture.completedFuture(new ArrayList<>());
                    }
                    // The author check runs on the listing just found, because userState is not
                    // loaded yet at this point; an author sees control versions even when not in
                    // control mode.
                    CompletableFuture<List<MarketplaceModels.Version>> versionsFuture = adminControlMode || isListingAuthor(found)
                            ? service.getControlVersions(marketplaceSlug, listingSlug)
                            : service.getVersions(marketplaceSlug, listingSlug);
                    // A failed versions request is turned into an empty list, so the listing still
                    // renders and shows "No Versions" rather than failing the whole load.
                    return versionsFuture.exceptionally(error -> new ArrayList<>());
                })
                .thenCompose(foundVersions -> {
                    // Guards against a service that completes with null, keeping the invariant
                    // that versions is never null.
                    versions = foundVersions == null ? new ArrayList<>() : foundVersions;
                    if (listing == null) {
                        // As with versions, a failed user-state request falls back to a default
                        // state, so the only failure that normally reaches the last exceptionally
                        // is the listing lookup itself.
                        return CompletableFuture.completedFuture(new MarketplaceModels.ListingUserState());
                    }
                    return service.getUserState(marketplaceSlug, listingSlug, true)
                            .exceptionally(error -> new MarketplaceModels.ListingUserState());
                })
                .thenAccept(state -> ScreenManager.getInstance().execute(() -> {
                    userState = state == null ? new MarketplaceModels.ListingUserState() : state;
                    rebuild();
                }))
                .exceptionally(error -> {
                    ScreenManager.getInstance().execute(() -> showMessage("Load Failed"));
                    return null;
                });
    }

    /**
     * Clears the version list and side panel before repopulating them, so repeated rebuilds after
     * a like, follow or reload do not duplicate widgets.
     */
    private void rebuild() {
        frame.clearVersions();
        frame.clearSidePanel();
        if (listing == null) {
            showMessage("Listing Missing");
            return;
        }
        frame.setOverviewMarkdown(buildBody());
        rebuildSidePanel();
        rebuildVersions();
    }

    /**
     * Clears the list itself as well, so it can be called on its own without rebuild().
     */
    private void rebuildVersions() {
        frame.clearVersions();
        if (versions.isEmpty()) {
            frame.showVersionsMessage("No Versions");
            return;
        }
        for (MarketplaceModels.Version version : versions) {
            frame.addVersionWidget(createVersionWidget(version));
        }
    }

    /**
     * Sections are added in this order below the title. Manage and Admin add nothing unless the
     * viewer may manage the listing or is an admin, and Links only appears when at least one URL
     * is set.
     */
    private void rebuildSidePanel() {
        frame.addSideWidget(new MarkdownWidget("## " + safe(listing.title, "Untitled"), 0, 0, 180, 24));
        createActionsSection();
        createManageSection();
        createAdminSection();
        createLinksSection();
        createDetailsSection();
    }

    /**
     * The first button reads "Import" for content-type listings, because installLatest sends those
     * to importLatest. The Like and Follow labels reflect userState, and a null state shows the
     * not-yet-liked and not-followed wording.
     */
    private void createActionsSection() {
        PopupWidget.Builder builder = new PopupWidget.Builder("Actions")
                .enableCollapseOnClose(true)
                .setExpandWithDropdowns(true);
        builder.addRow("", true, 20,
                new IconButton.Builder().label(isContentType(listing.type) ? "Import" : "Install")
                        .imagePath("download.png")
                        .size(120, 20)
                        .onClick(this::installLatest)
                        .build());
        builder.addRow("", true, 20,
                new IconButton.Builder().label(userState != null && userState.liked ? "Liked" : "Like")
                        .imagePath("heart.png")
                        .size(120, 20)
                        .onClick(this::toggleLike)
                        .build());
        builder.addRow("", true, 20,
                new IconButton.Builder().label(userState != null && userState.followed ? "Following" : "Follow")
                        .imagePath("bell.png")
                        .size(120, 20)
                        .onClick(this::toggleFollow)
                        .build());
        builder.addRow("", true, 20,
                new IconButton.Builder().label("Report")
                        .imagePath("report.png")
                        .size(120, 20)
                        .onClick(this::reportListing)
                        .build());
        PopupWidget widget = builder.build();
        widget.collapse(false);
        frame.addSideWidget(widget);
    }

    /**
     * Shown only when canManageListing() holds at rebuild time; the handlers check it again on
     * click because userState or login can change in between.
     */
    private void createManageSection() {
        if (!canManageListing()) return;
        PopupWidget.Builder builder = new PopupWidget.Builder("Manage")
                .enableCollapseOnClose(true)
                .setExpandWithDropdowns(true);
        builder.addRow("", true, 20,
                new IconButton.Builder().label("Edit Details")
                        .imagePath("edit.png")
                        .size(120, 20)
                        .onClick(this::editListing)
                        .build());
        builder.addRow("", true, 20,
                new IconButton.Builder().label("Release Version")
                        .imagePath("plus.png")
                        .size(120, 20)
                        .onClick(this::publishVersion)
                        .build());
        PopupWidget widget = builder.build();
        widget.collapse(false);
        frame.addSideWidget(widget);
    }

    /**
     * Lists the listing status with a review button, then a status row and a review button for
     * each version that has a non-blank id. Versions without an id are skipped because
     * openVersionReview passes version.id to the review screen.
     */
    private void createAdminSection() {
        if (!BeldaVex.getInstance().isAdmin()) return;
        PopupWidget.Builder builder = new PopupWidget.Builder("Admin")
                .enableCollapseOnClose(true)
                .setExpandWithDropdowns(true);
        addDetailRow(builder, "Listing " + safe(listing.status, "Unknown"));
        builder.addRow("", true, 20,
                new IconButton.Builder().label("Review Listing")
                        .imagePath("checkmark.png")
                        .size(120, 20)
                        .onClick(this::openListingReview)
                        .build());
        for (MarketplaceModels.Version version : versions) {
            if (version == null || version.id == null || version.id.isBlank()) continue;
            String label = safe(version.version, "Version") + " " + safe(version.status, "Unknown");
            addDetailRow(builder, label);
            builder.addRow("", true, 20,
                    new IconButton.Builder().label("Review Version")
                            .imagePath("checkmark.png")
                            .size(120, 20)
                            .onClick(() -> openVersionReview(version))
                            .build());
        }
        PopupWidget widget = builder.build();
        widget.collapse(false);
        frame.addSideWidget(widget);
    }

    private void createLinksSection() {
        PopupWidget.Builder builder = new PopupWidget.Builder("Links")
                .enableCollapseOnClose(true)
                .setExpandWithDropdowns(true);
        // The non-short-circuit |= makes sure both addLink calls run, so both buttons are added
        // when both URLs exist; the section is attached only if at least one was added.
        boolean hasLinks = false;
        hasLinks |= addLink(builder, "Source", "snippets.png", listing.sourceUrl);
        hasLinks |= addLink(builder, "Docs", "info.png", listing.docsUrl);
        if (hasLinks) {
            PopupWidget widget = builder.build();
            widget.collapse(false);
            frame.addSideWidget(widget);
        }
    }

    /**
     * Counts are always shown, even at zero (for example "0 Likes"). Author, update time and tags
     * rows appear only when those fields are present.
     */
    private void createDetailsSection() {
        PopupWidget.Builder builder = new PopupWidget.Builder("Details")
                .enableCollapseOnClose(true)
                .setExpandWithDropdowns(true);
        addDetailRow(builder, formatType(listing.type));
        addDetailRow(builder, safe(listing.status, "Unknown"));
        addDetailRow(builder, listing.downloadCount + " Downloads");
        addDetailRow(builder, listing.likeCount + " Likes");
        addDetailRow(builder, listing.followCount + " Follows");
        if (listing.author != null) {
            addDetailRow(builder, "By " + listing.author.getDisplayName());
        }
        if (listing.updatedAt != null) {
            // parseDate turns a missing or unparseable timestamp into 0L before it is handed to
            // timeSense.
            addDetailRow(builder, "Updated " + TimeUtils.timeSense(parseDate(listing.updatedAt)));
        }
        if (listing.tagsText != null && !listing.tagsText.isBlank()) {
            addDetailRow(builder, listing.tagsText);
        }
        PopupWidget widget = builder.build();
        widget.collapse(false);
        frame.addSideWidget(widget);
    }

    /**
     * Returns whether a button row was added, so createLinksSection can decide whether the section
     * is worth showing. A null or blank URL adds nothing.
     */
    private boolean addLink(PopupWidget.Builder builder, String label, String icon, String url) {
        if (url == null || url.isBlank()) return false;
        builder.addRow("", true, 20,
                new IconButton.Builder().label(label)
                        .imagePath(icon)
                        .size(120, 20)
                        .onClick(() -> BrowserUtils.openBrowser(url))
                        .build());
        return true;
    }

    /**
     * An inactive button serves as a read-only text row of fixed 20-pixel height inside the popup.
     */
    private void addDetailRow(PopupWidget.Builder builder, String label) {
        MountableButtonWidget widget = new MountableButtonWidget.Builder(label).build();
        widget.active = false;
        widget.setHeight(20);
        builder.addRow("", true, 20, widget);
    }

    /**
     * Tolerates a null version by falling back for every text field. For example, a version with
     * null channel and platform and status "APPROVED" gets hidden text "stable | universal |
     * APPROVED".
     */
    private MountableButtonWidget createVersionWidget(MarketplaceModels.Version version) {
        String title = version == null || version.version == null || version.version.isBlank() ? "Version" : version.version;
        String description = safe(version == null ? null : version.changelog, "No Changelog");
        String hidden = safe(version == null ? null : version.channel, "stable")
                + " | " + safe(version == null ? null : version.platform, "universal")
                + " | " + safe(version == null ? null : version.status, "Unknown");
        SquareButtonWidget action = new SquareButtonWidget.Builder()
                .imagePath(isContentType(listing.type) ? "download.png" : "external.png")
                .hint(isContentType(listing.type) ? "Import" : "Open")
                .accentType(ThemeManager.getAccent("nice"))
                .onClick(() -> {
                    if (isContentType(listing.type)) {
                        importLatest(version);
                    } else {
                        openVersion(version);
                    }
                })
                .build();
        MountableButtonWidget widget = new MountableButtonWidget.Builder(title)
                .description(description)
                .hiddenText(hidden)
                .addButton(action)
                .build();
        widget.setHeight(30);
        return widget;
    }

    /**
     * A non-blank description wins; otherwise the summary is shown, and "No Description" when both
     * are blank.
     */
    private String buildBody() {
        if (listing.description != null && !listing.description.isBlank()) return listing.description;
        return safe(listing.summary, "No Description");
    }

    /**
     * Asks the API for this version's download link and opens it in the browser; a null or blank
     * link produces an error notification, and a missing id makes the call a no-op.
     */
    private void openVersion(MarketplaceModels.Version version) {
        if (version == null || version.id == null) return;
        BeldaVex.getInstance().getApi().getMarketplaceVersionLink(marketplaceSlug, listingSlug, version.id)
                .thenAccept(url -> ScreenManager.getInstance().execute(() -> {
                    if (url == null || url.isBlank()) {
                        new Notification("Artifact Missing", "No download link.", Notification.Type.ERROR);
                        return;
                    }
                    BrowserUtils.openBrowser(url);
                }));
    }

    /**
     * Picks a version first, so the "No approved version" warning only appears when no usable
     * version exists. Content types are imported from that version. Other types fetch the
     * listing's latest link from the service, not the picked version's link; the picked version is
     * used only to name the file when installing a RESYNC_EXTENSION on a server.
     */
    private void installLatest() {
        MarketplaceModels.Version latest = latestInstallableVersion();
        if (latest == null) {
            new Notification("Version Missing", "No approved version.", Notification.Type.WARN);
            return;
        }
        if (listing != null && isContentType(listing.type)) {
            importLatest(latest);
            return;
        }
        MarketplaceService.getInstance().getLatestLink(marketplaceSlug, listingSlug)
                .thenAccept(url -> ScreenManager.getInstance().execute(() -> {
                    if (url == null || url.isBlank()) {
                        new Notification("Install Failed", "No download link.", Notification.Type.ERROR);
                        return;
                    }
                    // Only RESYNC_EXTENSION listings offer installation onto a server; every other
                    // non-content type just opens the download in the browser.
                    if (listing != null && "RESYNC_EXTENSION".equals(listing.type)) {
                        showServerInstallPopup(url, latest);
                        return;
                    }
                    new Notification("Install Ready", "Download opened.", Notification.Type.INFO);
                    BrowserUtils.openBrowser(url);
                }))
                .exceptionally(error -> {
                    ScreenManager.getInstance().execute(() -> new Notification("Install Failed", "Version unavailable.", Notification.Type.ERROR));
                    return null;
                });
    }

    /**
     * Users who are not logged in cannot list servers, so they get a warning and the download
     * opens in the browser instead.
     */
    private void showServerInstallPopup(String url, MarketplaceModels.Version version) {
        if (!BeldaVex.getInstance().isAuthenticated()) {
            new Notification("Login Required", "Login to install.", Notification.Type.WARN);
            BrowserUtils.openBrowser(url);
            return;
        }
        BeldaVex.getInstance().getApi().getServers()
                .thenAccept(servers -> ScreenManager.getInstance().execute(() -> {
                    // The empty check is what makes names.getFirst() below safe to use as the
                    // preselected entry.
                    if (servers == null || servers.isEmpty()) {
                        new Notification("No Servers", "No BeldaVex servers found.", Notification.Type.WARN);
                        return;
                    }
                    // Display names use the server name, or the identifier when the name is blank.
                    // installExtensionOnServer applies the same rule to map the chosen label back
                    // to a server.
                    List<String> names = servers.stream()
                            .map(server -> server.name == null || server.name.isBlank() ? server.identifier : server.name)
                            .toList();
                    DropDownWidget<String> serverDropdown = new DropDownWidget.Builder<>(names)
                            .selectedItem(names.getFirst())
                            .size(220, 18)
                            .build();
                    PopupWidget.Builder builder = new PopupWidget.Builder("Install Extension")
                            .size(340, 150)
                            .setResizable(false);
                    builder.addRow("Server", true, 20, serverDropdown);
                    // The dropdown is read when Install is clicked, so the server the user picked
                    // last is used, not the preselected one.
                    IconButton install = new IconButton.Builder()
                            .label("Install")
                            .imagePath("download.png")
                            .size(90, 20)
                            .onClick(() -> installExtensionOnServer(
                                    servers,
                                    serverDropdown.getSelectedItem(),
                                    url,
                                    version))
                            .build();
                    builder.addRow("", true, 20, install);
                    PopupWidget popup = builder.build();
                    addDrawableChild(popup);
                    popup.show();
                }))
                .exceptionally(error -> {
                    ScreenManager.getInstance().execute(() -> new Notification("Servers Failed", "Could not load servers.", Notification.Type.ERROR));
                    return null;
                });
    }

    /**
     * Finds the server whose display name equals the selected label by scanning in order. With
     * duplicate names, the first match wins.
     */
    private void installExtensionOnServer(
            List<ServerModels.ClientServerView> servers,
            String selectedName,
            String url,
            MarketplaceModels.Version version
    ) {
        ServerModels.ClientServerView selected = null;
        for (ServerModels.ClientServerView server : servers) {
            String name = server.name == null || server.name.isBlank() ? server.identifier : server.name;
            if (name.equals(selectedName)) {
                selected = server;
                break;
            }
        }
        // Without a non-blank identifier there is no target for pullFile, so the install stops
        // with a warning.
        if (selected == null || selected.identifier == null || selected.identifier.isBlank()) {
            new Notification("Server Missing", "Select a server.", Notification.Type.WARN);
            return;
        }
        // Uses the version's fileName when set; otherwise builds one from the slugs, for example
        // slug "chat-tools" and version "1.2.0" give "chat-tools-1.2.0.jar".
        String filename = version.fileName == null || version.fileName.isBlank()
                ? listing.slug + "-" + version.version + ".jar"
                : version.fileName;
        // Asks the API to have the server download the artifact URL into its /plugins directory
        // under that filename; success and failure are both reported on the UI thread.
        BeldaVex.getInstance().getApi().pullFile(selected.identifier, url, "/plugins", filename)
                .thenRun(() -> ScreenManager.getInstance().execute(() ->
                        new Notification("Install Started", filename + " pulled to /plugins.", Notification.Type.SUCCESS)))
                .exceptionally(error -> {
                    ScreenManager.getInstance().execute(() -> new Notification("Install Failed", "Could not pull artifact.", Notification.Type.ERROR));
                    return null;
                });
    }

    /**
     * Despite the name, it imports whichever version it is given; version rows pass their own
     * version. An embedded payload is applied directly when the import service allows it.
     * Otherwise the version's download link is opened in the browser for a manual import.
     */
    private void importLatest(MarketplaceModels.Version version) {
        String payload = extractPayloadJson(version);
        if (payload != null && MarketplaceContentImportService.canImport()) {
            MarketplaceContentImportService.importContent(listing, version, payload)
                    .thenAccept(imported -> ScreenManager.getInstance().execute(() -> {
                        if (imported) {
                            new Notification("Imported", "Content imported.", Notification.Type.SUCCESS);
                        } else {
                            new Notification("Import Failed", "Content was not applied.", Notification.Type.ERROR);
                        }
                    }));
            return;
        }
        BeldaVex.getInstance().getApi().getMarketplaceVersionLink(marketplaceSlug, listingSlug, version.id)
                .thenAccept(url -> ScreenManager.getInstance().execute(() -> {
                    if (url == null || url.isBlank()) {
                        new Notification("Import Failed", "No content bundle.", Notification.Type.ERROR);
                        return;
                    }
                    new Notification("Import Ready", "Download opened for import.", Notification.Type.INFO);
                    BrowserUtils.openBrowser(url);
                }));
    }

    /**
     * Returns the first APPROVED version in list order. If none is approved, it returns the first
     * entry whatever its status, so the result is null only when the list is empty or its first
     * entry is null.
     */
    private MarketplaceModels.Version latestInstallableVersion() {
        for (MarketplaceModels.Version version : versions) {
            if (version == null) continue;
            if ("APPROVED".equals(version.status)) return version;
        }
        return versions.isEmpty() ? null : versions.getFirst();
    }

    /**
     * The version's metadata is checked first and the listing's metadata only as a fallback, so a
     * per-version payload overrides a listing-wide one.
     */
    private String extractPayloadJson(MarketplaceModels.Version version) {
        String payload = extractPayloadJson(version == null ? null : version.metadataJson);
        if (payload != null) return payload;
        return extractPayloadJson(listing == null ? null : listing.metadataJson);
    }

    /**
     * Expects a JSON object with a string field payloadJson; for example {"payloadJson":"{...}"}
     * returns the inner string. Blank input, a missing field, non-object JSON, or any parse or
     * conversion error gives null.
     */
    private String extractPayloadJson(String metadataJson) {
        if (metadataJson == null || metadataJson.isBlank()) return null;
        try {
            JsonObject object = gson.fromJson(metadataJson, JsonObject.class);
            if (object == null || !object.has("payloadJson")) return null;
            return object.get("payloadJson").getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The target value is derived from the current state, and a null state counts as not liked, so
     * the first click likes. userState and likeCount change only after the server call succeeds,
     * and the count comes from the server's result.
     */
    private void toggleLike() {
        if (!BeldaVex.getInstance().isAuthenticated()) {
            new Notification("Login Required", "Login to like.", Notification.Type.WARN);
            return;
        }
        boolean next = userState == null || !userState.liked;
        MarketplaceService.getInstance().setLike(marketplaceSlug, listingSlug, next)
                .thenAccept(result -> ScreenManager.getInstance().execute(() -> {
                    if (userState == null) userState = new MarketplaceModels.ListingUserState();
                    userState.liked = next;
                    if (listing != null && result != null) listing.likeCount = result.likes;
                    rebuild();
                }));
    }

    /**
     * Mirrors toggleLike for following: a null state counts as not followed, and followCount is
     * taken from the server result before the panel is rebuilt.
     */
    private void toggleFollow() {
        if (!BeldaVex.getInstance().isAuthenticated()) {
            new Notification("Login Required", "Login to follow.", Notification.Type.WARN);
            return;
        }
        boolean next = userState == null || !userState.followed;
        MarketplaceService.getInstance().setFollow(marketplaceSlug, listingSlug, next)
                .thenAccept(result -> ScreenManager.getInstance().execute(() -> {
                    if (userState == null) userState = new MarketplaceModels.ListingUserState();
                    userState.followed = next;
                    if (listing != null && result != null) listing.followCount = result.follows;
                    rebuild();
                }));
    }

    /**
     * load is passed to the publish popup so the page can be refreshed through it; the permission
     * check repeats canManageListing because the button may outlive the state it was built from.
     */
    private void publishVersion() {
        if (!canManageListing()) {
            new Notification("Login Required", "Login to publish.", Notification.Type.WARN);
            return;
        }
        addDrawableChild(new MarketplaceVersionPublishPopup(
                marketplaceSlug,
                listingSlug,
                this::load));
    }

    /**
     * Opens an edit popup prefilled from the current listing; the image field starts empty because
     * only a new image is uploaded on save.
     */
    private void editListing() {
        if (!canManageListing()) {
            new Notification("Login Required", "Login to edit.", Notification.Type.WARN);
            return;
        }
        if (listing == null) return;
        TextInputWidget titleInput = new TextInputWidget.Builder().text(safe(listing.title, "")).placeholder("Title").size(260, 20).build();
        TextInputWidget summaryInput = new TextInputWidget.Builder().text(safe(listing.summary, "")).placeholder("Summary").size(260, 20).build();
        TextInputWidget tagsInput = new TextInputWidget.Builder().text(safe(listing.tagsText, "")).placeholder("Tags").size(260, 20).build();
        TextInputWidget sourceInput = new TextInputWidget.Builder().text(safe(listing.sourceUrl, "")).placeholder("Source Url").size(260, 20).build();
        TextInputWidget docsInput = new TextInputWidget.Builder().text(safe(listing.docsUrl, "")).placeholder("Docs Url").size(260, 20).build();
        TextInputWidget rightsInput = new TextInputWidget.Builder().text(safe(listing.rights, "")).placeholder("Rights").size(260, 20).build();
        TextInputWidget imageInput = new TextInputWidget.Builder().placeholder("Project Image").size(224, 20).build();
        TextAreaWidget descriptionInput = new TextAreaWidget.Builder()
                .text(safe(listing.description, ""))
                .placeholder("Description")
                .wordWrap(true)
                .markdownImagePreview(true)
                .markdownImageUploadTarget(marketplaceSlug, "marketplace-description-image")
                .size(260, 90)
                .build();
        // A one-element array lets the file-picker callback record the chosen path, which lambdas
        // cannot do with a plain local variable.
        Path[] imagePath = new Path[1];
        SquareButtonWidget imageButton = new SquareButtonWidget.Builder()
                .imagePath("upload.png")
                .hint("Project Image")
                .onClick(() -> FileUtils.pickImageFileAsync("Select Project Image", path -> ScreenManager.getInstance().execute(() -> {
                    if (path == null) return;
                    imagePath[0] = path;
                    imageInput.setText(path.toString());
                })))
                .build();
        PopupWidget.Builder builder = new PopupWidget.Builder("Edit Details")
                .size(430, 310)
                .setResizable(true)
                .enableCollapseOnClose(false);
        builder.addRow("Title", true, 20, titleInput);
        builder.addRow("Summary", true, 20, summaryInput);
        builder.addRow("Description", true, 90, descriptionInput);
        builder.addRow("Tags", true, 20, tagsInput);
        builder.addRow("Source", true, 20, sourceInput);
        builder.addRow("Docs", true, 20, docsInput);
        builder.addRow("Rights", true, 20, rightsInput);
        builder.addRow("Image", true, 20, imageInput, imageButton);
        // The Save button is created before the popup exists, so the popup is passed in through
        // this holder, filled right after build(). The click reads popupRef[0] only when pressed.
        PopupWidget[] popupRef = new PopupWidget[1];
        IconButton save = new IconButton.Builder()
                .label("Save")
                .imagePath("save.png")
                .size(90, 20)
                .onClick(() -> saveListingDetails(
                        titleInput,
                        summaryInput,
                        descriptionInput,
                        tagsInput,
                        sourceInput,
                        docsInput,
                        rightsInput,
                        imagePath[0],
                        imageInput.getText(),
                        popupRef[0]))
                .build();
        builder.addRow("", true, 20, save);
        PopupWidget popup = builder.build();
        popupRef[0] = popup;
        addDrawableChild(popup);
        popup.show();
    }

    /**
     * Title and summary must be non-blank after trimming; the other fields are sent as typed. Any
     * image is uploaded first, then the listing is updated and the image is attached. Only then is
     * the popup hidden and the page reloaded. Any failure along the chain shows a single "Save
     * Failed" notice and leaves the popup open.
     */
    private void saveListingDetails(
            TextInputWidget titleInput,
            TextInputWidget summaryInput,
            TextAreaWidget descriptionInput,
            TextInputWidget tagsInput,
            TextInputWidget sourceInput,
            TextInputWidget docsInput,
            TextInputWidget rightsInput,
            Path selectedImagePath,
            String typedImagePath,
            PopupWidget popup
    ) {
        String title = titleInput.getText() == null ? "" : titleInput.getText().trim();
        String summary = summaryInput.getText() == null ? "" : summaryInput.getText().trim();
        if (title.isBlank() || summary.isBlank()) {
            new Notification("Missing Fields", "Title Summary Required", Notification.Type.WARN);
            return;
        }
        // A picked file wins over a typed path; when neither is given, no upload happens and the
        // chain starts with a completed null image.
        Path imagePath = resolveImagePath(selectedImagePath, typedImagePath);
        CompletableFuture<MarketplaceModels.MediaAsset> imageFuture = imagePath == null
                ? CompletableFuture.completedFuture(null)
                : BeldaVex.getInstance().getApi().uploadMedia(marketplaceSlug, "marketplace-image", null, "PUBLIC", imagePath);
        imageFuture.thenCompose(image -> {
                    // Fields not shown in the popup (type, visibility, categories, metadata) are
                    // copied from the current listing, so the update request does not clear them.
                    MarketplaceModels.ListingRequest request = new MarketplaceModels.ListingRequest();
                    request.slug = listing.slug;
                    request.title = title;
                    request.summary = summary;
                    request.description = descriptionInput.getText();
                    request.rights = rightsInput.getText();
                    request.type = listing.type;
                    request.visibility = listing.visibility;
                    request.tagsText = tagsInput.getText();
                    request.categoriesText = listing.categoriesText;
                    request.sourceUrl = sourceInput.getText();
                    request.docsUrl = docsInput.getText();
                    // Keeps the existing icon when no new image was uploaded.
                    request.iconMediaId = image == null ? listing.iconMediaId : image.id;
                    request.metadataJson = listing.metadataJson;
                    return MarketplaceService.getInstance().updateListing(marketplaceSlug, listingSlug, request)
                            .thenCompose(updated -> attachListingImage(updated, image));
                })
                .thenAccept(updated -> ScreenManager.getInstance().execute(() -> {
                    // A null response keeps the old listing; load() fetches it again right after,
                    // so the page still ends up in sync.
                    if (updated != null) {
                        listing = updated;
                    }
                    if (popup != null) popup.hide();
                    new Notification("Saved", "Details Updated", Notification.Type.SUCCESS);
                    load();
                }))
                .exceptionally(error -> {
                    ScreenManager.getInstance().execute(() -> new Notification("Save Failed", "Could Not Update Details", Notification.Type.ERROR));
                    return null;
                });
    }

    /**
     * Picker result first, then the trimmed typed path, and null when both are absent or blank.
     */
    private Path resolveImagePath(Path selectedPath, String typedPath) {
        if (selectedPath != null) return selectedPath;
        if (typedPath == null || typedPath.isBlank()) return null;
        return Path.of(typedPath.trim());
    }

    /**
     * Attaches an uploaded image to the updated listing as an IMAGE media entry. It completes with
     * the updated listing either way, so the caller's next stage always gets the listing, not the
     * media response.
     */
    private CompletableFuture<MarketplaceModels.Listing> attachListingImage(
            MarketplaceModels.Listing updated,
            MarketplaceModels.MediaAsset image
    ) {
        if (updated == null || updated.slug == null || image == null || image.id == null) {
            return CompletableFuture.completedFuture(updated);
        }
        return BeldaVex.getInstance().getApi()
                .addMarketplaceListingMedia(marketplaceSlug, updated.slug, image.id, "IMAGE", 0)
                .thenApply(media -> updated);
    }

    /**
     * Checked in order: the user must be logged in and the listing loaded. Admins pass, then any
     * userState owner, publisher or canManage flag, then an author id match, then a
     * case-insensitive username match with the author.
     */
    private boolean canManageListing() {
        if (listing == null || !BeldaVex.getInstance().isAuthenticated()) return false;
        if (BeldaVex.getInstance().isAdmin()) return true;
        if (userState != null && (userState.owner || userState.publisher || userState.canManage)) return true;
        if (listing.author == null) return false;
        String userId = BeldaVex.getInstance().getUserId();
        if (userId != null && !userId.isBlank() && userId.equals(listing.author.id)) return true;
        String username = BeldaVex.getInstance().getUsername();
        return username != null && !username.isBlank() && username.equalsIgnoreCase(listing.author.username);
    }

    /**
     * Same author test as the end of canManageListing, without the admin or userState checks.
     * load() needs it before userState has been fetched.
     */
    private boolean isListingAuthor(MarketplaceModels.Listing candidate) {
        if (candidate == null || candidate.author == null || !BeldaVex.getInstance().isAuthenticated()) return false;
        String userId = BeldaVex.getInstance().getUserId();
        if (userId != null && !userId.isBlank() && userId.equals(candidate.author.id)) return true;
        String username = BeldaVex.getInstance().getUsername();
        return username != null && !username.isBlank() && username.equalsIgnoreCase(candidate.author.username);
    }

    /**
     * A null version id makes the review screen handle the listing itself; the callback reloads
     * this screen once a review is done.
     */
    private void openListingReview() {
        ScreenManager.getInstance().setScreen(new MarketplaceReviewScreen(
                this,
                marketplaceSlug,
                listingSlug,
                null,
                reviewed -> load()));
    }

    /**
     * Same as the listing review but scoped to one version by its id; the Admin section only
     * builds this button for versions with a non-blank id.
     */
    private void openVersionReview(MarketplaceModels.Version version) {
        ScreenManager.getInstance().setScreen(new MarketplaceReviewScreen(
                this,
                marketplaceSlug,
                listingSlug,
                version.id,
                reviewed -> load()));
    }

    /**
     * Sends a fixed-text report against the listing's id; a user who is not logged in is warned
     * and nothing is sent.
     */
    private void reportListing() {
        if (!BeldaVex.getInstance().isAuthenticated()) {
            new Notification("Login Required", "Login to report.", Notification.Type.WARN);
            return;
        }
        BeldaVex.getInstance().getApi()
                .reportMarketplaceTarget("LISTING", listing.id, "Community Report", "Reported from Marketplace")
                .thenAccept(report -> ScreenManager.getInstance().execute(() ->
                        new Notification("Reported", "Report submitted.", Notification.Type.SUCCESS)))
                .exceptionally(error -> {
                    ScreenManager.getInstance().execute(() -> new Notification("Report Failed", "Could not submit report.", Notification.Type.ERROR));
                    return null;
                });
    }

    /**
     * Does nothing when the frame is missing or not ready, so load() can call it before the frame
     * finishes initialising.
     */
    private void showMessage(String message) {
        if (frame == null || !frame.ready()) return;
        frame.showOverviewMessage(message);
    }

    /**
     * These six types are imported as content rather than installed as downloads; any other value,
     * including null, counts as installable.
     */
    private boolean isContentType(String type) {
        return "RESYNC_CONTENT".equals(type)
                || "FLOW".equals(type)
                || "UI".equals(type)
                || "TAB_LIST".equals(type)
                || "SCOREBOARD".equals(type)
                || "CUSTOM_CONTENT".equals(type);
    }

    /**
     * Returns to the screen that opened this one.
     */
    private void closeScreen() {
        ScreenManager.getInstance().setScreen(parent);
    }

    /**
     * frame is null until init() runs, so the null check lets layout updates arrive before then.
     */
    @Override
    public void updatePositions() {
        super.updatePositions();
        if (frame != null) frame.updatePositions();
    }

    /**
     * Blank counts as missing, so "  " returns the fallback just as null does.
     */
    private String safe(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Expects an ISO-8601 instant as accepted by Instant.parse; null or anything unparseable
     * becomes 0L instead of throwing.
     */
    private long parseDate(String value) {
        if (value == null) return 0L;
        try {
            return Instant.parse(value).toEpochMilli();
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Turns an upper snake-case type into title words, for example "TAB_LIST" becomes "Tab List".
     * Empty parts from doubled underscores are skipped, and a null or blank type yields
     * "Marketplace".
     */
    private String formatType(String type) {
        if (type == null || type.isBlank()) return "Marketplace";
        String[] parts = type.toLowerCase(Locale.ROOT).split("_");
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) continue;
            if (!result.isEmpty()) result.append(' ');
            result.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return result.toString();
    }
}
