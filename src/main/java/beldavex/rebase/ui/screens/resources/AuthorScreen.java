/*
 * Shows one author's profile header above a scrolling three-column grid of their projects, and
 * marks each project already installed in the given instance. init builds the header and the grid,
 * then loadProjects fetches the instance's installed resources asynchronously and hands them to
 * populateProjects on the screen thread through ScreenManager.execute. Each project widget can
 * open a ResourceOverviewScreen, start a quick download or run an update. Quick download and
 * update pass refreshInstalledState as their completion callback, and the widget gets it directly
 * too, so the grid is rebuilt with current install states. The nested header widget lays out its
 * children on every tick and draws them with no background or border.
 */
package beldavex.rebase.ui.screens.resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import beldavex.rebase.Rebase;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.resource.InstanceResource;
import beldavex.rebase.resource.ResourceType;
import beldavex.rebase.resource.provider.Author;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.OnlineResource;
import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.ui.widgets.resources.OnlineResourceWidget;
import beldavex.rescreen.Main;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.ImageWidget;
import beldavex.rescreen.ui.widgets.MarkdownWidget;

/**
 * A ReScreen that displays detailed information about a specific author (or project provider account).
 * It includes a dedicated header and a grid of all associated projects.
 */
public class AuthorScreen extends ReScreen {

    /**
     * Screen restored by closeScreen.
     */
    private final Screen parent;
    private final Author author;
    private final IResourceProvider provider;
    private final Instance instance;
    /**
     * Only forwarded to the ResourceOverviewScreen opened for a project.
     */
    private final boolean isServerContext;
    /**
     * Stays null until init creates it, and populateProjects returns early while it is null.
     */
    private Container projectsContainer;

    /**
     * Constructs the AuthorScreen.
     */
    public AuthorScreen(Screen parent, Author author, IResourceProvider provider, Instance instance, boolean isServerContext) {
        this.parent = parent;
        this.author = author;
        this.provider = provider;
        this.instance = instance;
        this.isServerContext = isServerContext;
    }

    @Override
    public String getDesktopAppId() {
        return "resource-browser";
    }

    @Override
    public String getDesktopAppTitle() {
        return "Resource Browser";
    }

    @Override
    public String getDesktopAppIconPath() {
        return "download.png";
    }

    @Override
    public void init() {
        super.init();
        // A null author closes the screen before any header or grid is built, so the code below
        // never dereferences it.
        if (author == null) {
            closeScreen();
            return;
        }

        Main.setTitle("Rebase | Author - " + author.getDisplayName());

        headerBuilder.addRight("close.png", this::closeScreen, "Close");
        headerBuilder.build();

        // Header Widget (Avatar + Info)
        int headerY = 40;
        int headerHeight = 120;
        AuthorHeaderWidget headerWidget = new AuthorHeaderWidget(0, headerY, this.width, headerHeight, author);
        addDrawableChild(headerWidget);

        // Projects Grid
        int containerY = headerY + headerHeight + 5;
        // On a 600-pixel-high screen this gives 600 - 165 - 5 = 430; below a height of 220 the
        // floor of 50 applies.
        int containerHeight = Math.max(50, this.height - containerY - 5);
        projectsContainer = createContainer("projects", 5, containerY, this.width - 10, containerHeight);
        projectsContainer.layout(new ManagedLayout())
                .columns(3)
                .padding(5)
                .scrolling(true);
        addDrawableChild(projectsContainer);

        // Runs after projectsContainer is assigned, because populateProjects does nothing while
        // the container is null.
        loadProjects();
    }

    /**
     * Returns silently when the author or its project list is null; with an instance it asks for
     * the installed resources first, and without one it fills the grid at once with nothing marked
     * installed.
     */
    private void loadProjects() {
        if (author == null || author.projects == null) {
            return;
        }

        if (instance != null) {
            Rebase.get().getResourceManager().getResources(instance)
                    .thenAcceptAsync(installedResources -> {
                        // Ensure we have a valid list to avoid null pointer exceptions during stream processing
                        List<InstanceResource> safeList = installedResources != null ? installedResources : Collections.emptyList();
                        // populateProjects changes widgets, so it is posted to the screen thread
                        // instead of running on the async callback thread.
                        ScreenManager.getInstance().execute(() -> populateProjects(author.projects, safeList));
                    })
                    .exceptionally(e -> {
                        Rebase.get().log("Failed to load installed resources for author screen: " + e.getMessage());
                        ScreenManager.getInstance().execute(() -> populateProjects(author.projects, Collections.emptyList()));
                        return null;
                    });
        } else {
            populateProjects(author.projects, Collections.emptyList());
        }
    }

    /**
     * Clears the grid before adding anything, so each refresh replaces the widgets instead of
     * duplicating them; null entries in the project list are skipped.
     */
    private void populateProjects(List<OnlineResource> projects, List<InstanceResource> installedList) {
        if (projectsContainer == null) return;

        projectsContainer.clearWidgets();

        if (projects == null) {
            return;
        }

        for (OnlineResource res : projects) {
            if (res == null) {
                continue;
            }
            
            // Check if this project is installed in the current instance context
            InstanceResource installed = null;
            if (installedList != null) {
                // A project counts as installed when a resource's project id equals its id; the
                // first match wins, and resources with a null project id never match.
                installed = installedList.stream()
                        .filter(ir -> ir != null && ir.getProjectId() != null && ir.getProjectId().equals(res.id))
                        .findFirst()
                        .orElse(null);
            }
            
            // installed is reassigned above, so the lambda cannot capture it; this copy fixes the
            // update target to the install state seen when the grid was built.
            InstanceResource finalInstalled = installed;

            OnlineResourceWidget widget = new OnlineResourceWidget(
                    res,
                    this::openResourcePage,
                    instance,
                    provider,
                    installed,
                    this::refreshInstalledState,
                    () -> quickDownload(res),
                    // Pass lambda to capture the 'finalInstalled' variable for updates
                    () -> quickUpdate(finalInstalled)
            );
            projectsContainer.addWidget(widget);
        }
    }

    private void openResourcePage(OnlineResource resource) {
        // This screen is passed as the parent, so closing the overview returns here.
        ScreenManager.getInstance().setScreen(new ResourceOverviewScreen(this, provider, resource, instance, null, isServerContext, null));
    }

    /**
     * Does nothing without an instance; a project type that getTypeFromString cannot map falls
     * back to MOD.
     */
    private void quickDownload(OnlineResource resource) {
        if (instance == null) {
            return;
        }

        ResourceType type = ResourceType.getTypeFromString(resource.projectType);
        if (type == null) {
            type = ResourceType.MOD;
        }

        Rebase.get().getUpdateManager().quickDownload(
                instance,
                provider,
                resource,
                this::refreshInstalledState,
                type
        );
    }

    /**
     * Ignored unless there is an instance, an installed resource and a pending update, which is
     * passed as the update target.
     */
    private void quickUpdate(InstanceResource installedResource) {
        if (instance == null || installedResource == null || installedResource.availableUpdate == null) {
            return;
        }
        
        Rebase.get().getUpdateManager().performUpdate(
                instance,
                installedResource,
                installedResource.availableUpdate,
                null,
                this::refreshInstalledState,
                false,
                3
        );
    }

    /**
     * Reloads the installed list and rebuilds the grid; without an instance nothing can be
     * installed, so there is nothing to refresh.
     */
    private void refreshInstalledState() {
        if (instance == null) return;
        loadProjects();
    }

    private void closeScreen() {
        ScreenManager.getInstance().setScreen(parent);
    }

    /**
     * Counts under 1000 are printed as they are; larger ones are scaled by the power of 1000 found
     * from the logarithm and given the matching suffix, worked through in formatCountStatic.
     */
    private String formatCount(long count) {
        if (count < 1000) return String.valueOf(count);
        int exp = (int) (Math.log(count) / Math.log(1000));
        return String.format("%.1f%c", count / Math.pow(1000, exp), "kMGTPE".charAt(exp - 1));
    }

    /**
     * A custom widget that handles layout and drawing of the Author/Provider account header.
     */
    private static class AuthorHeaderWidget extends AnimatedWidget {

        private final ImageWidget avatarWidget;
        private final MarkdownWidget nameWidget;
        private final MarkdownWidget roleWidget;
        private final MarkdownWidget bioWidget;

        // Using IconButton for statistics
        private final List<IconButton> statsButtons = new ArrayList<>();

        /**
         * Sets both the avatar's size and the horizontal offset of the text column in tick.
         */
        private final int avatarSize = 100;

        /**
         * Children are created at position zero and placed by tick; role and bio stay null when
         * empty, and tick and drawContent check for that.
         */
        public AuthorHeaderWidget(int x, int y, int width, int height, Author author) {
            super(x, y, width, height, "");

            this.animateElevation = false;
            this.enableHoverColors = false;

            // Initialize Avatar
            this.avatarWidget = new ImageWidget(null, 0, 0, avatarSize, avatarSize);

            // Start loading avatar immediately
            if (author.id != null && author.avatarUrl != null && !author.avatarUrl.isEmpty()) {
                // Without an id or a non-empty URL the avatar keeps its null image; the loaded
                // image is set on the screen thread.
                BeldaVex.loadAvatar(author.id, author.avatarUrl)
                        .thenAcceptAsync(img -> ScreenManager.getInstance().execute(() -> avatarWidget.setImage(img)));
            }

            // Initialize Text Components
            this.nameWidget = new MarkdownWidget("# " + author.getDisplayName(), 0, 0, 0, 30);

            // Role (Optional)
            if (author.role != null && !author.role.isEmpty()) {
                this.roleWidget = new MarkdownWidget("**Role:** " + author.role, 0, 0, 0, 20);
            } else {
                this.roleWidget = null;
            }

            // Stats - Using IconButton for individual pill styling and autoWidth
            int buttonHeight = 20;
            
            // Inactive pills used only for display; the order they are added is the order tick
            // stacks them from top to bottom.
            IconButton projectsBtn = new IconButton.Builder()
                    .label(author.projectCount + " Projects")
                    .imagePath("snippets.png")
                    .autoWidthOnTextChange(true)
                    .active(false) // Display-only
                    .build();
            projectsBtn.setHeight(buttonHeight);
            statsButtons.add(projectsBtn);
            
            IconButton downloadsBtn = new IconButton.Builder()
                    .label(formatCountStatic(author.totalDownloads) + " Downloads")
                    .imagePath("download.png")
                    .autoWidthOnTextChange(true)
                    .active(false)
                    .build();
            downloadsBtn.setHeight(buttonHeight);
            statsButtons.add(downloadsBtn);
            
            IconButton followsBtn = new IconButton.Builder()
                    .label(formatCountStatic(author.totalFollows) + " Follows")
                    .imagePath("heart.png")
                    .autoWidthOnTextChange(true)
                    .active(false)
                    .build();
            followsBtn.setHeight(buttonHeight);
            statsButtons.add(followsBtn);

            // Bio
            if (author.bio != null && !author.bio.isEmpty()) {
                this.bioWidget = new MarkdownWidget(author.bio, 0, 0, 0, 30);
            } else {
                this.bioWidget = null;
            }
        }

        /**
         * Layout is recomputed on every tick, so a change in the header's width reflows the text
         * column.
         */
        @Override
        public void tick() {
            super.tick();

            // Layout of the child widgets happens here
            int padding = 5;
            // The avatar sits 10 pixels in from the header's left edge.
            int currentX = getX() + padding + 5;
            int currentY = getY();

            // Position Avatar (Fixed Size)
            avatarWidget.setPosition(currentX, currentY);
            avatarWidget.tick(); // Maintain any internal widget animations

            // Position Text Content
            int textXOffset = currentX + avatarSize + 15;
            // Width minus the 10-pixel inset, the 100-pixel avatar, the 15-pixel gap and 5 of
            // right padding: an 800-wide header leaves 670.
            int textWidth = getWidth() - (textXOffset - getX()) - padding;
            int contentY = currentY;

            // Name
            nameWidget.setPosition(textXOffset, contentY - 8); // compensate top padding in markdown
            nameWidget.setWidth(textWidth);
            nameWidget.tick();
            contentY += 18; // Enforce spacing for User Name

            // Role
            if (roleWidget != null) {
                roleWidget.setPosition(textXOffset, contentY - 8); // compensate top padding in markdown
                roleWidget.setWidth(textWidth);
                roleWidget.tick();
                contentY += 18; // Enforce spacing for Role
            }

            // Bio
            if (bioWidget != null) {
                bioWidget.setPosition(textXOffset, contentY - 8); // compensate top padding in markdown
                bioWidget.setWidth(textWidth);
                bioWidget.tick();
            }

            // The bio does not advance contentY, so the stats start 20 pixels below the last name
            // or role line whether or not a bio is shown.
            contentY += 20; // Enforce spacing for Stats
            
            // Stats Position
            int gap = 1; // Reduced gap for density
            
            // Pills stack vertically, each 20 high plus the 1-pixel gap, so the three take 62
            // pixels.
            for (IconButton btn : statsButtons) {
                btn.setPosition(textXOffset, contentY);
                btn.tick(); // Ensure IconButton AnimationState updates
                contentY += btn.getHeight() + gap;
            }
        }

        /**
         * Draws children at the positions set by the latest tick; stats are drawn before the bio,
         * so the bio paints over any overlap.
         */
        @Override
        protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
            // Draw Avatar (Positioned in tick)
            avatarWidget.render(ctx, mouseX, mouseY, 0);

            // Draw Text (Positioned in tick)
            nameWidget.render(ctx, mouseX, mouseY, 0);

            if (roleWidget != null) {
                roleWidget.render(ctx, mouseX, mouseY, 0);
            }

            // Stats (Positioned in tick)
            for (IconButton btn : statsButtons) {
                btn.render(ctx, mouseX, mouseY, 0);
            }

            // Bio (Positioned in tick)
            if (bioWidget != null) {
                bioWidget.render(ctx, mouseX, mouseY, 0);
            }
        }

        @Override
        protected void drawBackground(IDrawContext ctx) {
            // No background.
        }

        @Override
        protected void drawBorder(IDrawContext ctx) {
            // No border.
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Reports every click as unhandled.
            return false; // Header does not consume clicks
        }

        // Static copy of formatCount for use in this static nested class
        private static String formatCountStatic(long count) {
            if (count < 1000) return String.valueOf(count);
            int exp = (int) (Math.log(count) / Math.log(1000));
            return String.format("%.1f%c", count / Math.pow(1000, exp), "kMGTPE".charAt(exp - 1));
        }
    }
}
