/*
 * Shows the signed-in account as an avatar on the left and a column of markdown text to its right:
 * a heading with the display name, then optional username and email lines. The text is read once
 * from the BeldaVex instance at construction, while the avatar image arrives later from an
 * asynchronous load. tick recomputes each child's position and width from the widget's current
 * bounds, and drawContent renders the children that exist.
 */
package beldavex.rebase.ui.widgets.account;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.MarkdownWidget;

public class BeldaVexAccountHeaderWidget extends AnimatedWidget {
    private final IconButton avatarWidget;
    private final MarkdownWidget nameWidget;
    private final MarkdownWidget usernameWidget;
    private final MarkdownWidget emailWidget;

    private final int avatarSize = 84;

    public BeldaVexAccountHeaderWidget(int x, int y, int width, int height) {
        super(x, y, width, height, "");
        this.animateElevation = false;
        this.enableHoverColors = false;

        this.avatarWidget = new IconButton.Builder()
                .size(avatarSize, avatarSize)
                .iconSize(avatarSize - 2)
                .animateElevation(false)
                .build();

        String displayName = BeldaVex.getInstance().getDisplayName();
        // The heading falls back from display name to username to the literal "Account", so it is
        // never blank.
        if (displayName == null || displayName.isBlank()) displayName = BeldaVex.getInstance().getUsername();
        if (displayName == null || displayName.isBlank()) displayName = "Account";

        String username = BeldaVex.getInstance().getUsername();
        String email = BeldaVex.getInstance().getEmail();

        this.nameWidget = new MarkdownWidget("# " + displayName, 0, 0, 0, 30);
        // The username and email widgets are created only for non-blank values; null marks an
        // absent line, which tick and drawContent both skip.
        this.usernameWidget = (username != null && !username.isBlank()) ? new MarkdownWidget("**Username:** " + username, 0, 0, 0, 18) : null;
        this.emailWidget = (email != null && !email.isBlank()) ? new MarkdownWidget("**Email:** " + email, 0, 0, 0, 18) : null;

        // The avatar starts with no icon; when the load completes, setIcon is queued through
        // ScreenManager.execute instead of being called directly on the completing thread.
        if (BeldaVex.getInstance().getUserId() != null && BeldaVex.getInstance().getAvatarUrl() != null) {
            BeldaVex.loadAvatar(BeldaVex.getInstance().getUserId(), BeldaVex.getInstance().getAvatarUrl())
                    .thenAcceptAsync(img -> ScreenManager.getInstance().execute(() -> avatarWidget.setIcon(img)));
        }
    }

    @Override
    public void tick() {
        super.tick();
        int padding = 8;

        int currentX = getX() + padding;
        int currentY = getY();

        avatarWidget.setPosition(currentX, currentY + 2);
        avatarWidget.tick();

        // Text starts 104 pixels right of the widget's left edge (8 padding + 84 avatar + 12 gap)
        // and keeps 8 pixels free on the right, so a 300-wide header leaves 188 pixels of text
        // width.
        int textX = currentX + avatarSize + 12;
        int textWidth = getWidth() - (textX - getX()) - padding;

        int contentY = currentY + 4;

        nameWidget.setPosition(textX, contentY - 6);
        nameWidget.setWidth(textWidth);
        nameWidget.tick();
        // Lines stack from y+4: the name sits at y-2 and the username at y+20. The email sits at
        // y+33, or at y+20 when there is no username line.
        contentY += 18;

        if (usernameWidget != null) {
            usernameWidget.setPosition(textX, contentY - 2);
            usernameWidget.setWidth(textWidth);
            usernameWidget.tick();
            contentY += 13;
        }

        if (emailWidget != null) {
            emailWidget.setPosition(textX, contentY - 2);
            emailWidget.setWidth(textWidth);
            emailWidget.tick();
        }
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        avatarWidget.render(ctx, mouseX, mouseY, 0);
        nameWidget.render(ctx, mouseX, mouseY, 0);
        if (usernameWidget != null) {
            usernameWidget.render(ctx, mouseX, mouseY, 0);
        }
        if (emailWidget != null) {
            emailWidget.render(ctx, mouseX, mouseY, 0);
        }
    }

    /**
     * These empty overrides make the header paint only its children, with no background or border
     * of its own.
     */
    @Override
    protected void drawBackground(IDrawContext ctx) {
    }

    @Override
    protected void drawBorder(IDrawContext ctx) {
    }
}
