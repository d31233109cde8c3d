/*
 * Renders one feedback comment as a bordered card: a header strip holding the avatar button, a "|
 * commented <relative time>" line and right-aligned role and OP badges, above a markdown body. The
 * constructor builds the avatar with a placeholder image and later swaps in a downloaded avatar on
 * the screen thread. On each tick, the avatar and body are moved to follow the card's position,
 * and the card's height is resized to fit the markdown layout. Clicking the avatar opens a delete
 * menu, but only for an admin or the comment's own author, and only when a delete callback was
 * given.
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
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.ContextMenuWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.MarkdownWidget;
import beldavex.rescreen.util.TimeUtils;

public class FeedbackCommentWidget extends AnimatedWidget {

    private final FeedbackModels.UserSummary user;
    private final String content;
    private final String timestamp;
    private final IconButton avatarWidget;
    private final MarkdownWidget contentWidget;

    /**
     * Height of the header strip; the divider line sits here and the markdown body starts 2px
     * above it.
     */
    private final int headerHeight = 25;
    private final boolean isOpAuthor;
    private final Runnable onDelete;
    private final ReScreen parentScreen;

    /**
     * Height starts at 0 and is taken from the markdown layout; a null onDelete means the delete
     * menu never opens.
     */
    public FeedbackCommentWidget(ReScreen parent, int width, FeedbackModels.UserSummary user, String content, String timestamp, boolean isOpAuthor, Runnable onDelete) {
        super(0, 0, width, 0, "");

        this.parentScreen = parent;
        this.user = user;
        this.content = content;
        this.timestamp = timestamp;
        this.isOpAuthor = isOpAuthor;
        this.onDelete = onDelete;

        this.animateElevation = false;
        this.enableHoverColors = false;

        String name = user.getDisplayName();
        this.avatarWidget = new IconButton.Builder()
                .size(18, 18)
                .label(name)
                .flat(true)
                .imagePath("steve.png")
                .animateElevation(false)
                .scissorText(false)
                .onClick(this::onAvatarClick)
                .build();

        // A download is started only when there is an id and a non-empty URL, so otherwise the
        // placeholder stays; setIcon runs inside ScreenManager.execute, and a null image also
        // keeps the placeholder.
        if (user.id != null && user.avatarUrl != null && !user.avatarUrl.isEmpty()) {
            BeldaVex.loadAvatar(user.id, user.avatarUrl).thenAcceptAsync(img -> ScreenManager.getInstance().execute(() -> {
                if (img != null) {
                    avatarWidget.setIcon(img);
                }
            }));
        }

        // The 12px narrower width leaves a 6px margin on each side, matching the body's x offset
        // of 6 in tick.
        this.contentWidget = new MarkdownWidget(content, 0, 0, width - 12, 0);

        recalculateHeight();
    }

    /**
     * Card height is header plus markdown height plus 2px padding; for example, a 40px body gives
     * 25 + 42 = 67.
     */
    private void recalculateHeight() {
        if (contentWidget != null) {
            // 2px padding bottom
            int h = contentWidget.getHeight() + 2;
            setHeight(headerHeight + h);
        }
    }

    private void onAvatarClick() {
        boolean isAdmin = BeldaVex.getInstance().isAdmin();
        // A null current user id never counts as the owner; the menu opens at the avatar's
        // top-left corner.
        boolean isOwner = BeldaVex.getInstance().getUserId() != null && BeldaVex.getInstance().getUserId().equals(user.id);

        if ((isAdmin || isOwner) && onDelete != null) {
            ContextMenuWidget.Builder builder = new ContextMenuWidget.Builder(parentScreen);
            builder.addHeaderButton("delete.png", onDelete, "Delete This Comment", ThemeManager.getAccent("danger"));
            parentScreen.showContextMenu(avatarWidget.getX(), avatarWidget.getY(), builder);
        }
    }

    @Override
    public void setWidth(int width) {
        super.setWidth(width);
        if (contentWidget != null) {
            // The markdown width must follow the card width so its wrapping, and therefore the
            // card height, are recomputed.
            contentWidget.setWidth(width - 12);
            recalculateHeight();
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (avatarWidget != null) {
            // Children use absolute coordinates, so they are repositioned every tick: the avatar
            // at (+4, +4) and the body at (+6, headerHeight - 2).
            avatarWidget.setPosition(getX() + 4, getY() + 4);
            avatarWidget.tick();
        }
        if (contentWidget != null) {
            contentWidget.setPosition(getX() + 6, getY() + headerHeight - 2);
            contentWidget.tick();
            // Keep the height in sync with the markdown layout
            int expectedHeight = headerHeight + contentWidget.getHeight() + 4;
            if (getHeight() != expectedHeight) {
                setHeight(expectedHeight);
            }
        }
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        int headerBg = ThemeManager.getColor(ThemeColor.inClickableBackground);
        int borderColor = ThemeManager.getColor(ThemeColor.innerBorder);
        int bg = ThemeManager.getColor(ThemeColor.innerBackground);

        // Backgrounds are filled first so that the outer border and the 1px divider at
        // headerHeight are drawn over them.
        ctx.fill(getX(), getY() + headerHeight, getX() + getWidth(), getY() + getHeight(), bg);
        ctx.fill(getX(), getY(), getX() + getWidth(), getY() + headerHeight, headerBg);

        ctx.fillBorder(getX(), getY(), getWidth() + getX(), getHeight() + getY(), 1, borderColor);
        ctx.fill(getX(), getY() + headerHeight, getX() + getWidth(), getY() + headerHeight + 1, borderColor);

        if (avatarWidget != null) {
            avatarWidget.render(ctx, mouseX, mouseY, 0f);
        }

        String timeStr = "";
        // A null or unparseable timestamp throws and is swallowed, leaving the time empty, so the
        // text reads "| commented ".
        try {
            timeStr = TimeUtils.timeSense(Instant.parse(timestamp).toEpochMilli());
        } catch (Exception ignored) {}

        // The text starts at x + 26; textY centres the 9px-high text, giving (25 - 9) / 2 + 1 =
        // 9px below the top.
        int textStartX = getX() + 6 + 16 + 4;
        int textY = getY() + (headerHeight - 9) / 2 + 1;

        int textColor = ThemeManager.getColor(ThemeColor.text);
        int metaColor = ThemeManager.getColor(ThemeColor.textDark);

        int nameWidth = TextRenderer.tr.getWidth(user.getDisplayName());
        // The meta text is offset by the display-name width plus 2px, so it follows the name shown
        // as the avatar button's label.
        ctx.drawText("| commented " + timeStr, (textStartX + nameWidth + 2), textY, metaColor, false);

        // Badges are placed right to left from 6px inside the right edge; badgeY is (25 - 12) / 2
        // = 6.
        int badgeX = getX() + getWidth() - 6;
        int badgeH = 12;
        int badgeY = getY() + (headerHeight - badgeH) / 2;

        // Role is hidden when null, empty or "user" in any case; for example, "ADMIN" 30px wide
        // gives a 36px slot, with text drawn 3px in, then a 6px gap before the OP badge.
        if (user.role != null && !user.role.isEmpty() && !user.role.equalsIgnoreCase("user")) {
            String badge = user.role.toUpperCase();
            int badgeW = TextRenderer.tr.getWidth(badge) + 6;
            badgeX -= badgeW;
            ctx.drawText(badge, badgeX + 3, badgeY + 2, metaColor, false);
            badgeX -= 6;
        }

        if (isOpAuthor) {
            String badge = "OP";
            int badgeW = TextRenderer.tr.getWidth(badge) + 6;
            badgeX -= badgeW;
            ctx.drawText(badge, badgeX + 3, badgeY + 2, metaColor, false);
        }

        if (contentWidget != null) {
            contentWidget.render(ctx, mouseX, mouseY, 0f);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // An avatar hit is always reported as handled; clicks on the body return the markdown
        // widget's own result.
        if (avatarWidget != null && avatarWidget.isMouseOver(mouseX, mouseY)) {
            avatarWidget.mouseClicked(mouseX, mouseY, button);
            return true;
        }
        if (contentWidget != null && contentWidget.isMouseOver(mouseX, mouseY)) {
            return contentWidget.mouseClicked(mouseX, mouseY, button);
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
