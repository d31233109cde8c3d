/*
 * Draws a fixed 42px-high clickable row summarizing one feedback post: an avatar, the title, a
 * meta line with the author, relative creation time and optional rating, and the status text at
 * the right edge. The avatar downloads asynchronously and is recentred on each tick so it follows
 * the row's position. A left click runs the supplied callback.
 */
package beldavex.rebase.ui.widgets.feedback;

import java.time.Instant;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.models.FeedbackModels;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.util.ImageUtils;
import beldavex.rescreen.util.TimeUtils;

public class FeedbackListItemWidget extends AnimatedWidget {

    private final FeedbackModels.Post post;
    private final Runnable onClick;
    private final IconButton avatarWidget;

    public FeedbackListItemWidget(int width, FeedbackModels.Post post, Runnable onClick) {
        super(0, 0, width, 42, "");
        this.setCursorHoverReactive(true);
        // Requires post.user to be non-null; the inherited message joins title, author, status and
        // content with " | ".
        this.message = post.title + " | " + post.user.getDisplayName() + " | " + post.status + " | " + post.content;
        this.post = post;
        this.onClick = onClick;
        this.animateElevation = false;

        // Avatar Widget initialization
        this.avatarWidget = new IconButton.Builder()
                .size(32, 32)
                .iconSize(30)
                .animateElevation(false)
                .pos(getX() + 5, getY() + (getHeight() - 32) / 2)
                .build();

        // Load Avatar
        if (post.user.id != null && post.user.avatarUrl != null) {
            // An empty URL still triggers a load; the resulting image, even null, is passed to
            // setIcon on the screen thread.
            BeldaVex.loadAvatar(post.user.id, post.user.avatarUrl)
                    .thenAcceptAsync(img -> ScreenManager.getInstance().execute(
                            () -> avatarWidget.setIcon(img)
                    ));
        } else {
            // Without an id or URL the placeholder image is used; if it fails to load, the avatar
            // simply has no icon.
            try {
                avatarWidget.setIcon(ImageUtils.loadIcon("steve.png"));
            } catch (Exception e) {}
        }
    }

    private boolean isClosed() {
        // A status of closed or resolved counts, compared without regard to case.
        return "closed".equalsIgnoreCase(post.status) || "resolved".equalsIgnoreCase(post.status);
    }

    @Override
    public void tick() {
        super.tick();
        // The 32px avatar is centred vertically: (42 - 32) / 2 = 5, so it sits at (+5, +5).
        avatarWidget.setPosition(getX() + 5, getY() + (getHeight() - 32) / 2);
        avatarWidget.tick();
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        int padding = 10;
        int avatarSize = 24;

        avatarWidget.render(ctx, mouseX, mouseY, 0f);

        // textX is x + 10 + 24 + 10 = x + 44, just past the avatar, which ends at x + 37.
        int textX = getX() + padding + avatarSize + padding;
        int titleY = getY() + 14;

        int titleColor = ThemeManager.getColor(ThemeColor.text);

        ctx.drawText(post.title, textX, titleY, titleColor, true);

        // The meta line goes 13px below the title, which is 9px text plus a 4px gap, so y + 27.
        int metaY = titleY + 9 + 4;
        String timeString = "";
        try {
            // A null or unparseable createdAt leaves the time empty instead of failing the draw.
            timeString = TimeUtils.timeSense(Instant.parse(post.createdAt).toEpochMilli());
        } catch (Exception ignored) {}

        String meta = "By " + post.user.getDisplayName() + " • " + timeString;
        if (post.rating != null && !post.rating.isEmpty()) {
            meta += " • " + post.rating;
        }
        int metaColor = ThemeManager.getColor(ThemeColor.textDark);
        ctx.drawText(meta, textX, metaY, metaColor, false);

        String statusText = post.status;
        // The status is right-aligned with a 10px margin and drawn 4px inside its slot; statusY is
        // (42 - 14) / 2 = 14, so the text lands at y + 17.
        int statusW = TextRenderer.tr.getWidth(statusText) + 8;
        int statusX = getX() + getWidth() - statusW - 10;
        int statusY = getY() + (getHeight() - 14) / 2;
        ctx.drawText(statusText, statusX + 4, statusY + 3, metaColor, false);
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        // Only the primary button (0) triggers the callback.
        if (button == 0 && onClick != null) {
            onClick.run();
        }
    }
}
