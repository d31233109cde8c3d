/*
 * Renders one resource of any type T as a clickable row, reading all of its data through a
 * ResourceAdapter and sending toggle, update and open actions back through it. The row has two
 * mounted children, an update button and a toggle, which are laid out from the right edge on every
 * draw. In NORMAL mode it shows a 26-pixel icon, a hover gradient tinted with the icon's dominant
 * colour, the name and a details line. In COMPACT_UPDATE mode the row is 18 pixels high, the
 * update button is hidden, and the toggle records whether this resource is included in an update.
 * Every tick calls refreshFromResource, so the adapter is queried again on each frame.
 */
package beldavex.rebase.ui.widgets.resources;

import java.awt.image.BufferedImage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.ui.widgets.ToggleWidget;
import beldavex.rescreen.util.ImageUtils;

/**
 * A reusable, adapter-driven resource widget.
 */
public class ResourceWidget<T> extends MountableButtonWidget {
    /**
     * The widget keeps no copy of the resource's data, so each draw and refresh calls these
     * methods on the current resource.
     */
    public interface ResourceAdapter<T> {
        String name(T resource);
        String description(T resource);
        String version(T resource);
        String author(T resource);
        BufferedImage icon(T resource);

        boolean enabled(T resource);
        boolean updateAvailable(T resource);

        /**
         * The current mode is passed so the adapter can tell an enable or disable from an
         * include-in-update choice.
         */
        void toggle(T resource, ToggleWidget toggle, RenderingMode mode);
        void update(T resource);
        void open(T resource, int button);
    }

    public enum RenderingMode {
        NORMAL, COMPACT_UPDATE
    }

    protected T resource;
    protected final ResourceAdapter<T> adapter;
    protected final ToggleWidget toggleButton;
    protected final SquareButtonWidget updateButton;
    protected int imageColor;
    private RenderingMode renderingMode = RenderingMode.NORMAL;
    /**
     * Starts true, is written by the toggle only while in COMPACT_UPDATE, and is pushed back into
     * the toggle whenever that mode is entered.
     */
    public boolean includedInUpdate = true;

    public ResourceWidget(T resource, ResourceAdapter<T> adapter) {
        super(adapter.name(resource), null, null, new CopyOnWriteArrayList<>(), null);
        this.resource = resource;
        this.adapter = adapter;

        this.animateElevation = false;
        setCursorHoverReactive(true);

        // The dominant colour is worked out here and again on every refresh, because the icon can
        // change.
        this.imageColor = ImageUtils.getDominantColor(adapter.icon(resource));

        AtomicReference<ToggleWidget> toggleButtonRef = new AtomicReference<>();
        this.toggleButton = new ToggleWidget.Builder()
                .animateElevation(false)
                .entranceAnimation(false)
                .toggled(adapter.enabled(resource))
                .onChange(() -> {
                    ToggleWidget toggle = toggleButtonRef.get();
                    if (toggle == null) {
                        return;
                    }
                    if (renderingMode == RenderingMode.COMPACT_UPDATE) {
                        includedInUpdate = toggle.getValue();
                    }
                    // This uses this.resource rather than the constructor argument, so the action
                    // follows any later setResource call.
                    adapter.toggle(this.resource, toggle, renderingMode);
                })
                .build();
        toggleButtonRef.set(toggleButton);

        this.updateButton = new SquareButtonWidget.Builder()
                .imagePath("download.png")
                .onClick(() -> adapter.update(this.resource))
                .hint("Update Available")
                .accentType(ThemeManager.getAccent("nice"))
                .size(18, 18)
                .visible(adapter.updateAvailable(resource))
                .entranceAnimation(false)
                .build();

        // Mount order matters, because renderActionButtons walks the list from the end: the toggle
        // ends up rightmost, with the update button to its left.
        addMountedWidget(updateButton);
        addMountedWidget(toggleButton);
    }

    public void setRenderingMode(RenderingMode mode) {
        this.renderingMode = mode;
        if (mode == RenderingMode.COMPACT_UPDATE) {
            setHeight(18);
            toggleButton.setValue(includedInUpdate);
            toggleButton.setSize(16, 8);
            updateButton.setVisible(false);
        } else {
            // Going back to NORMAL re-reads the enabled state and update visibility from the
            // adapter, replacing the includedInUpdate value shown in compact mode.
            refreshFromResource();
        }
    }

    public RenderingMode getRenderingMode() {
        return renderingMode;
    }

    public T getResource() {
        return resource;
    }

    public void setResource(T resource) {
        this.resource = resource;
        setMessage(adapter.name(resource));
        refreshFromResource();
    }

    public void refresh() {
        refreshFromResource();
    }

    @Override
    public void tick() {
        super.tick();
        refreshFromResource();
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        if (renderingMode == RenderingMode.COMPACT_UPDATE) {
            drawCompactUpdateContent(ctx, mouseX, mouseY);
        } else {
            drawNormalContent(ctx, mouseX, mouseY);
        }
        renderActionButtons(ctx, mouseX, mouseY);
    }

    protected void drawCompactUpdateContent(IDrawContext ctx, int mouseX, int mouseY) {
        int iconSize = 16;
        int textX = getX() + iconSize + 5;

        BufferedImage icon = adapter.icon(resource);
        if (icon != null) {
            ctx.drawBufferedImage(icon, getX() + 1, getY() + (getHeight() - iconSize) / 2.0f, iconSize, iconSize);
        }

        String name = adapter.name(resource);
        String desc = adapter.description(resource);
        // The fixed placeholder text and blank strings count as no description, so only the name
        // is drawn.
        boolean hasDesc = desc != null && !desc.equals("No description available.") && !desc.trim().isEmpty();

        // The clip stops text 10 pixels before the toggle, so long names and descriptions never
        // run under it.
        ctx.enableScissor(getX() + 1, getY() + 1, getX() + getWidth() - (toggleButton.getWidth() + 10), getY() + getHeight() - 1);
        ctx.drawText(name, textX, getY() + (getHeight() - 9) / 2 + 1, ThemeManager.getColor(ThemeColor.text), Config.shadow);
        if (hasDesc) {
            int nameWidth = TextRenderer.tr.getWidth(name);
            // The description fades from the background colour to textDark while hovered, so it is
            // effectively hidden until hover; its shadow flag also follows hover.
            int descColor = ThemeManager.getAnimatedColor(hashCode() + desc.hashCode() + 2, hovered ? ThemeManager.getColor(ThemeColor.textDark) : bgColor, 2.0);
            ctx.drawText(" | " + desc, textX + nameWidth + 2, getY() + (getHeight() - 9) / 2 + 1, descColor, hovered);
        }
        ctx.disableScissor();
    }

    protected void drawNormalContent(IDrawContext ctx, int mouseX, int mouseY) {
        int iconSize = 26;
        int textX = getX() + iconSize + 10;
        String name = adapter.name(resource);

        // On hover the gradient grows to a sixth of the width, for example 50 pixels on a
        // 300-pixel row, and shrinks back to 0 afterwards. The hash-based keys keep each row's
        // animations apart.
        int expandedGradientWidth = getWidth() / 6;
        int animatedGradientWidth = ThemeManager.getAnimatedValue(hashCode() + 143, hovered ? expandedGradientWidth : 0, hovered ? 1.0 : 1.5);
        int animatedImageColor = ThemeManager.getAnimatedColor(hashCode() + name.hashCode() + 34, hovered ? imageColor : bgColor, 2.0);
        if (animatedGradientWidth > 1) {
            ctx.fillGradient(getX() + 1, getY() + 1, getX() + animatedGradientWidth, getY() + getHeight() - 1, animatedImageColor, bgColor, true);
        }

        BufferedImage icon = adapter.icon(resource);
        if (icon != null) {
            ctx.drawBufferedImage(icon, getX() + 2, getY() + (getHeight() - iconSize) / 2.0f, iconSize, iconSize);
        }

        ctx.drawText(name, textX, getY() + 6, ThemeManager.getColor(ThemeColor.text), Config.shadow);

        String details = detailsText(resource);
        if (details != null && !details.isEmpty()) {
            // The details line is clipped 50 pixels before the right edge to leave room for the
            // action buttons.
            ctx.enableScissor(getX() + 1, getY() + 1, getX() + getWidth() - 50, getY() + getHeight() - 1);
            ctx.drawText(details, textX, getY() + 18, borderColor, Config.shadow);
            ctx.disableScissor();
        }
    }

    /**
     * With both version and author blank, the description is returned. With only the author blank,
     * version "1.2" gives "v1.2". Otherwise the result is "v1.2 | By: name".
     */
    protected String detailsText(T resource) {
        String version = adapter.version(resource);
        String author = adapter.author(resource);
        if ((version == null || version.isBlank()) && (author == null || author.isBlank())) {
            return adapter.description(resource);
        }
        if (author == null || author.isBlank()) {
            return "v" + version;
        }
        return "v" + version + " | By: " + author;
    }

    protected void renderActionButtons(IDrawContext ctx, int mouseX, int mouseY) {
        // For example, with x = 0, width 200 and a 30-pixel toggle, the toggle sits at 165.
        // currentX then drops by the 5-pixel gap to 160, so an 18-pixel update button lands at
        // 142. Hidden widgets take no space.
        int currentX = getX() + getWidth() - 5;
        for (int i = mountedWidgets.size() - 1; i >= 0; i--) {
            AnimatedWidget widget = mountedWidgets.get(i);
            if (widget.isVisible()) {
                currentX -= widget.getWidth();
                // Each child is centred vertically within the row.
                widget.setPosition(currentX, getY() + (getHeight() - widget.getHeight()) / 2);
                widget.render(ctx, mouseX, mouseY, Config.deltaTime);
                if (i > 0) {
                    currentX -= 5;
                }
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The toggle is hit-tested first and the update button only while visible; all other
        // clicks fall through to the superclass handling.
        if (toggleButton.isMouseOver(mouseX, mouseY)) {
            return toggleButton.mouseClicked(mouseX, mouseY, button);
        }
        if (updateButton.visible && updateButton.isMouseOver(mouseX, mouseY)) {
            return updateButton.mouseClicked(mouseX, mouseY, button);
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        // The mouse button is passed on so the adapter can act differently for each button.
        adapter.open(resource, button);
    }

    protected void refreshFromResource() {
        // In compact mode the toggle shows includedInUpdate, so it is not overwritten with the
        // adapter's enabled state.
        if (renderingMode == RenderingMode.NORMAL) {
            toggleButton.setValue(adapter.enabled(resource));
        }
        // The update button can appear only in NORMAL mode, which keeps it hidden in compact rows
        // even when an update exists.
        updateButton.setVisible(renderingMode == RenderingMode.NORMAL && adapter.updateAvailable(resource));
        imageColor = ImageUtils.getDominantColor(adapter.icon(resource));
    }
}
