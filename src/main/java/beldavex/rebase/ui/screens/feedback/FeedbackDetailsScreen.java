/*
 * Shows one feedback post as a scrollable discussion, with a side panel of post details and, for
 * admins, moderation actions. init builds the header, the main container and the side panel, then
 * fills in the status badge, the side panel and the thread, in that order. In the thread, the
 * opening post comes first, then comments fetched asynchronously, then a reply box added after
 * them. API calls return futures, and their results reach widgets only through
 * ScreenManager.execute. commentWidgets maps comment ids to widgets and is shared by loading,
 * posting and deleting.
 */
package beldavex.rebase.ui.screens.feedback;

import java.util.HashMap;
import java.util.Map;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.models.FeedbackModels;
import beldavex.rebase.ui.widgets.editor.TextAreaWidget;
import beldavex.rebase.ui.widgets.feedback.FeedbackCommentWidget;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.SidePanel;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.MarkdownWidget;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.util.ImageUtils;
import beldavex.rescreen.util.Notification;

public class FeedbackDetailsScreen extends ReScreen {

    private final Screen parent;
    private final FeedbackModels.Post post;
    private final FeedbackModels.Category category;

    private Container mainContent;
    private SidePanel metaPanel;

    private TextAreaWidget replyInput;
    private AnimatedButton commentBtn;
    /**
     * Stops postComment from sending a second request while one is in flight; it is cleared on
     * both success and failure.
     */
    private boolean isCommenting = false;
    /**
     * Holds only fetched comments; the opening post widget has no delete action and is never put
     * here.
     */
    private final Map<String, FeedbackCommentWidget> commentWidgets = new HashMap<>();
    /**
     * Kept so updateStatus can rename and re-icon the badge after the server accepts a new status.
     */
    private MountableButtonWidget statusBadge;

    public FeedbackDetailsScreen(Screen parent, FeedbackModels.Post post, FeedbackModels.Category category) {
        this.parent = parent;
        this.post = post;
        this.category = category;
    }

    @Override public String getDesktopAppId() { return "feedback"; }
    @Override public String getDesktopAppTitle() { return "Feedback"; }
    @Override public String getDesktopAppIconPath() { return "report.png"; }

    @Override public void init() {
        super.init();

        header().addRight("close.png", this::closeScreen, "Back");
        header().addLeft(new MarkdownWidget("## " + post.title, 0, 0, width - 60, 36));
        header().build();

        // Matches the 36 px header; the content area also leaves a 5 px bottom margin, so a height
        // of 400 gives contentHeight 359.
        int topOffset = 36;
        int contentHeight = height - topOffset - 5;

        mainContent = createContainer("discussion", 5, topOffset, width - 10, contentHeight);
        mainContent.layout(new ManagedLayout())
                .padding(10)
                .columns(1)
                .scrolling(true);
        setActiveContainer(mainContent);

        metaPanel = createSidePanel("meta_sidebar");
        // The side panel spans the same vertical range as the main content.
        metaPanel.width(180).y(topOffset).height(contentHeight).show();
        metaPanel.container().layout(new ManagedLayout()).padding(8).columns(1).scrolling(true);

        // The badge must be added before loadComments so it sits above the opening post in the
        // column.
        populateHeader();
        populateMeta();
        loadComments();
    }

    private void populateHeader() {
        // A status equal to "closed", ignoring case, gets check.png and any other status gets
        // report.png; updateStatus applies the same rule.
        statusBadge = new MountableButtonWidget.Builder(post.status.toUpperCase())
            .iconPath("closed".equalsIgnoreCase(post.status) ? "check.png" : "report.png")
            .description("Opened by " + post.user.getDisplayName())
            .build();
        statusBadge.setHeight(26);
        // Made inactive so the badge acts as a read-only label.
        statusBadge.setActive(false);
        mainContent.addWidget(statusBadge);
    }

    private void populateMeta() {
        Container c = metaPanel.container();
        // Clearing first means a rerun rebuilds the panel instead of appending duplicate popups.
        c.clearWidgets();

        PopupWidget.Builder infoBuilder = new PopupWidget.Builder("Details")
                .enableCollapseOnClose(true)
                .setExpandWithDropdowns(true);

        MountableButtonWidget catWidget = new MountableButtonWidget.Builder("Category").description(category.name).iconPath("folder.png").build(); catWidget.setActive(false); catWidget.setHeight(26);
        infoBuilder.addRow("", true, 26, catWidget);

        // The rating row appears only for a non-empty rating, and its label falls back to "Rating"
        // when the category has no ratingLabel.
        if (post.rating != null && !post.rating.isEmpty()) {
            MountableButtonWidget rateWidget = new MountableButtonWidget.Builder(category.ratingLabel != null ? category.ratingLabel : "Rating").description(post.rating).iconPath("create.png").build(); rateWidget.setActive(false); rateWidget.setHeight(26);
            infoBuilder.addRow("", true, 26, rateWidget);
        }
        PopupWidget infoPopup = infoBuilder.build();
        // The details popup starts expanded, while the admin popup below starts collapsed.
        infoPopup.collapse(false);
        c.addWidget(infoPopup);

        if (BeldaVex.getInstance().isAdmin()) {
            PopupWidget.Builder actionsBuilder = new PopupWidget.Builder("Admin Actions")
                    .enableCollapseOnClose(true)
                    .setExpandWithDropdowns(true);

            // The dropdown appears only when the category defines status options; it starts on the
            // current status and each new choice calls updateStatus.
            if (category.getStatusOptions() != null && !category.getStatusOptions().isEmpty()) {
                DropDownWidget<String> statusDrop = new DropDownWidget.Builder<>(category.getStatusOptions())
                        .selectedItem(post.status)
                        .onSelectionChanged(this::updateStatus)
                        .size(180, 20)
                        .build();
                actionsBuilder.addWidget("Change Status", statusDrop, 20);
            }

            actionsBuilder.addRow("", true, 20, new AnimatedButton.Builder().label("Delete Post").accentType(ThemeManager.getAccent("danger")).onClick(this::deletePost).build());
            actionsBuilder.addRow("", true, 20, new AnimatedButton.Builder().label("Ban User").accentType(ThemeManager.getAccent("danger")).onClick(this::banUser).build());

            PopupWidget actionsPopup = actionsBuilder.build();
            actionsPopup.collapse(true);
            c.addWidget(actionsPopup);
        }
    }

    private void updateStatus(String newStatus) {
        BeldaVex.getInstance().getApi().updatePostStatus(post.id, newStatus).thenRun(() -> {
            // The model is updated once the server confirms, so later rebuilds of the panel show
            // the new status; on failure both model and badge stay as they were.
            post.status = newStatus;
            ScreenManager.getInstance().execute(() -> {
                new Notification("Status Updated", "Post marked as " + newStatus, Notification.Type.SUCCESS);
                if (statusBadge != null) {
                    statusBadge.setName(newStatus.toUpperCase());
                    statusBadge.icon = ImageUtils.loadIcon("closed".equalsIgnoreCase(newStatus) ? "check.png" : "report.png");
                }
            });
        }).exceptionally(e -> {
            ScreenManager.getInstance().execute(() -> new Notification("Error", "Failed to update status. Are you admin?", Notification.Type.ERROR));
            return null;
        });
    }

    private void deletePost() {
        BeldaVex.getInstance().getApi().deletePost(post.id).thenRun(() -> {
            ScreenManager.getInstance().execute(() -> {
                new Notification("Deleted", "Post deleted.", Notification.Type.SUCCESS);
                // After a successful delete the post no longer exists, so the screen closes
                // itself.
                closeScreen();
            });
        });
    }

    private void banUser() {
        // Bans the post's author, not a commenter, with a fixed reason string.
        BeldaVex.getInstance().getApi().banUser(post.user.id, "Violation of rules").thenRun(() -> {
            ScreenManager.getInstance().execute(() -> new Notification("Banned", "User banned.", Notification.Type.SUCCESS));
        });
    }

    private void deleteComment(String commentId) {
        BeldaVex.getInstance().getApi().deleteComment(commentId).thenRun(() -> {
            ScreenManager.getInstance().execute(() -> {
                new Notification("Deleted", "Comment deleted.", Notification.Type.SUCCESS);
                // Removing from the map first means a repeated delete for the same id finds no
                // widget and removes nothing from the container.
                FeedbackCommentWidget widget = commentWidgets.remove(commentId);
                if (widget != null) mainContent.removeWidget(widget);
            });
        });
    }

    private void loadComments() {
        // The opening post uses the same widget as comments, flagged as the author's and given no
        // delete callback.
        FeedbackCommentWidget opWidget = new FeedbackCommentWidget(this, mainContent.getEffectiveWidth(), post.user, post.content, post.createdAt, true, null);
        mainContent.addWidget(opWidget);

        BeldaVex.getInstance().getApi().getComments(post.id).thenAccept(comments -> {
            ScreenManager.getInstance().execute(() -> {
                for (FeedbackModels.Comment c : comments) {
                    // A comment counts as the author's when its user id equals the post author's
                    // id.
                    boolean isOp = c.user.id.equals(post.user.id);
                    FeedbackCommentWidget cw = new FeedbackCommentWidget(this, mainContent.getEffectiveWidth(), c.user, c.content, c.createdAt, isOp, () -> deleteComment(c.id));
                    commentWidgets.put(c.id, cw);
                    mainContent.addWidget(cw);
                }
                // Added only after the comments arrive, so the separator, input and button are
                // always the last three widgets, which postComment's insert index relies on.
                addReplyBox();
            });
        });
    }

    private void addReplyBox() {
        mainContent.addWidget(new MarkdownWidget("---", 0, 0, 0, 20));
        replyInput = new TextAreaWidget.Builder()
            .placeholder("Leave a comment...")
            .wordWrap(true)
            .markdownImagePreview(true)
            .markdownImageUploadTarget("feedback", "feedback-image")
            .maxLength(10000)
            .animateElevation(false)
            .enableHoverColors(false)
            .build();
        // Sized to the container's usable width with a fixed 100 px height.
        replyInput.setSize(mainContent.getEffectiveWidth(), 100);
        mainContent.addWidget(replyInput);

        commentBtn = new AnimatedButton.Builder().label("Comment").accentType(ThemeManager.getAccent("nice")).onClick(this::postComment).build();
        mainContent.addWidget(commentBtn);
    }

    private void postComment() {
        if (isCommenting) return;
        String txt = replyInput.getText();
        // Only an exactly empty string is rejected; text made only of whitespace is sent.
        if (txt.isEmpty()) return;

        isCommenting = true;
        commentBtn.active = false;
        commentBtn.setMessage("Posting...");

        BeldaVex.getInstance().getApi().createComment(post.id, txt)
            .thenRun(() -> {
                // Rather than trusting a reply body, the full list is fetched again, and comments
                // already on screen are skipped, so any comment not yet shown is added, including
                // ones from other users.
                BeldaVex.getInstance().getApi().getComments(post.id).thenAccept(comments -> {
                    ScreenManager.getInstance().execute(() -> {
                        new Notification("Success", "Comment posted.", Notification.Type.SUCCESS);

                        for (FeedbackModels.Comment c : comments) {
                            if (commentWidgets.containsKey(c.id)) continue;

                            boolean isOp = c.user.id.equals(post.user.id);
                            FeedbackCommentWidget cw = new FeedbackCommentWidget(this, mainContent.getEffectiveWidth(), c.user, c.content, c.createdAt, isOp, () -> deleteComment(c.id));

                            // Insert above the separator, reply input and comment button
                            int insertIndex = mainContent.getWidgets().size() - 3;
                            // With badge, opening post, two comments and the three reply widgets,
                            // size is 7 and the index is 4, right after the second comment; each
                            // insert grows the size, so further new comments keep server order.
                            mainContent.insertWidget(cw, insertIndex);
                            commentWidgets.put(c.id, cw);
                        }

                        // Clearing the input and re-enabling the button happen only after the
                        // thread is refreshed, so the user cannot resend while it loads.
                        replyInput.setText(""); isCommenting = false; commentBtn.active = true; commentBtn.setMessage("Comment");
                    });
                });
            }).exceptionally(e -> {
                ScreenManager.getInstance().execute(() -> {
                    new Notification("Error", "Failed to post. " + e.getMessage(), Notification.Type.ERROR);
                    // On failure the typed text stays in the input so it can be resent.
                    isCommenting = false; commentBtn.active = true; commentBtn.setMessage("Comment");
                });
                return null;
            });
    }

    private void closeScreen() {
        // Also called once a delete completes, outside the window's input, where going back would not find this window
        if (isDesktopWindow()) close();
        else ScreenManager.getInstance().setScreen(parent);
    }
}
