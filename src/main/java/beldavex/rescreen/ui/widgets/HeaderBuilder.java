/*
 * Collects header buttons into a left group and a right group, hands each one to the UiHost, and
 * lays them out in a bar along one edge of the host. The configuration calls (position, size,
 * visible, addLeft, addRight) return the builder so they can be chained. build() and
 * renderHeaders() place the visible buttons for the current position, and renderHeaders re-runs
 * that layout on every call before it fills the bar and draws its borders. Lookup maps keyed by
 * image path or by image let callers toggle a button later, which restarts its entrance animation.
 * reset() detaches the buttons and restores the default position and size, but it leaves visible
 * as it was.
 */
package beldavex.rescreen.ui.widgets;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.platform.UiHost;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.util.Identifier;

public class HeaderBuilder {
    /**
     * Supplies the width and height used by layout and hit testing, receives each registered
     * widget through addDrawableChild, and gets them back through remove() in clearHeaderWidgets.
     */
    private final UiHost host;

    // 按钮列表
    public final List<AnimatedWidget> leftButtons = new ArrayList<>();
    /**
     * Each list keeps insertion order. The left list is laid out from the start edge (left, or top
     * when vertical). The right list is laid out from the far edge (right, or bottom when
     * vertical), so the first right button added sits nearest that edge.
     */
    public final List<AnimatedWidget> rightButtons = new ArrayList<>();

    // 映射表 - 用于快速查找按钮
    private final Map<String, AnimatedWidget> buttonMapByPath = new HashMap<>();
    /**
     * Each map keeps only the last widget registered under a key. An earlier widget with the same
     * path or image stays in its list and on the host, but it can no longer be found here.
     */
    private final Map<BufferedImage, AnimatedWidget> buttonMapByImage = new HashMap<>();

    // 头部状态
    public Position position = Position.TOP;
    /**
     * Thickness of the bar in pixels: its height for TOP and BOTTOM, its width for LEFT and RIGHT.
     * It is not validated, and reset() sets it back to 30.
     */
    public int headerSize = 30;
    /**
     * When false, build and renderHeaders return early and isInHeaderArea reports false, but the
     * buttons stay registered with the host.
     */
    public boolean visible = true;

    // 头部位置枚举
    public enum Position {
        TOP,
        BOTTOM,
        LEFT,
        RIGHT
    }

    public HeaderBuilder(UiHost host){
        this.host = host;
    }

    /**
     * Rotates clockwise (TOP, RIGHT, BOTTOM, LEFT, then TOP again) without relaying out; the new
     * edge takes effect on the next build or renderHeaders call.
     */
    public void nextPosition() {
        switch (position) {
            case TOP -> position = Position.RIGHT;
            case BOTTOM -> position = Position.LEFT;
            case LEFT -> position = Position.TOP;
            case RIGHT -> position = Position.BOTTOM;
        }
    }

    /**
     * 设置头部位置
     */
    public HeaderBuilder position(Position pos) {
        this.position = pos;
        return this;
    }

    /**
     * 设置头部大小
     */
    public HeaderBuilder size(int size) {
        this.headerSize = size;
        return this;
    }

    /**
     * 设置头部可见性
     */
    public HeaderBuilder visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /**
     * 统一注册按钮
     * 注册流程：设置动画参数、焦点处理、列表管理、映射表、host 托管
     */
    private void registerButton(AnimatedWidget widget, boolean left, String imagePath) {
        // 初始化动画效果 - 居中弹出
        widget.setEntranceCorner(AnimatedWidget.EntranceCorner.CENTER);
        // Every registered widget gets these same entrance settings, which overwrite any values
        // already set on a custom widget passed to addLeft or addRight.
        widget.entranceAnimationStrength = 0.6f;
        widget.hintDelay = 0.4f;

        // Clears focus inside the focus-changed callback, so a header button drops focus as soon
        // as it gains it.
        widget.addOnFocusedChanged((eventWidget, focused) -> {
            if (focused) {
                widget.setFocused(false);
            }
        });

        // 添加到对应的按钮列表
        if (left) {
            leftButtons.add(widget);
        } else {
            rightButtons.add(widget);
        }

        // 如果是标准样式的按钮（带图标），添加到映射表
        if (imagePath != null) {
            // Only the String-path overloads pass a non-null path, so only those buttons can be
            // found by getButtonByImagePath or toggled by setButtonVisible(String).
            buttonMapByPath.put(imagePath, widget);
        }

        // The image is read once, at registration. An image assigned to the button later is not
        // indexed, and widgets other than SquareButtonWidget are never indexed here.
        if (widget instanceof SquareButtonWidget sb && sb.getImage() != null) {
            buttonMapByImage.put(sb.getImage(), widget);
        }

        // 添加到 host 托管列表（统一管理渲染和事件分发）
        host.addDrawableChild(widget);
    }

    /**
     * The image is indexed through getImage, but the button gets no path entry.
     */
    public HeaderBuilder addLeft(BufferedImage image, Runnable action, String hint) {
        SquareButtonWidget button = new SquareButtonWidget.Builder()
                .image(image)
                .hint(hint)
                .onClick(action)
                .build();
        registerButton(button, true, null);
        return this;
    }

    /**
     * 通过图片路径添加左按钮
     */
    public HeaderBuilder addLeft(String imagePath, Runnable action, String hint) {
        SquareButtonWidget button = new SquareButtonWidget.Builder()
                .identifier(Identifier.icon(imagePath))
                .hint(hint)
                .onClick(action)
                .build();
        registerButton(button, true, imagePath);
        return this;
    }

    /**
     * 添加自定义左按钮（通过构建器）
     */
    public HeaderBuilder addLeft(SquareButtonWidget button) {
        registerButton(button, true, null);
        return this;
    }

    /**
     * 添加任意 AnimatedWidget 到左侧
     */
    public HeaderBuilder addLeft(AnimatedWidget widget) {
        registerButton(widget, true, null);
        return this;
    }

    public HeaderBuilder addRight(BufferedImage image, Runnable action, String hint) {
        SquareButtonWidget button = new SquareButtonWidget.Builder()
                .image(image)
                .hint(hint)
                .onClick(action)
                .build();
        registerButton(button, false, null);
        return this;
    }

    /**
     * 通过图片路径添加右按钮
     */
    public HeaderBuilder addRight(String imagePath, Runnable action, String hint) {
        SquareButtonWidget button = new SquareButtonWidget.Builder()
                .identifier(Identifier.icon(imagePath))
                .hint(hint)
                .onClick(action)
                .build();
        registerButton(button, false, imagePath);
        return this;
    }

    /**
     * 添加自定义右按钮（通过构建器）
     */
    public HeaderBuilder addRight(SquareButtonWidget button) {
        registerButton(button, false, null);
        return this;
    }

    /**
     * 添加任意 AnimatedWidget 到右侧
     */
    public HeaderBuilder addRight(AnimatedWidget widget) {
        registerButton(widget, false, null);
        return this;
    }

    /**
     * Returns null when no button was registered with this image.
     */
    public AnimatedWidget getButtonByImage(BufferedImage image) {
        return buttonMapByImage.get(image);
    }

    public AnimatedWidget getButtonByImagePath(String imagePath) {
        return buttonMapByPath.get(imagePath);
    }

    /**
     * Acts only when the value actually changes, so calling it every frame with the same value
     * does not keep restarting the entrance animation. An unknown path is ignored. Hidden buttons
     * are skipped on the next layout pass, and the buttons after them close the gap.
     */
    public void setButtonVisible(String imagePath, boolean visible) {
        AnimatedWidget button = getButtonByImagePath(imagePath);
        if (button != null && button.visible != visible) {
            button.visible = visible;
            button.resetEntranceAnimation();
        }
    }

    public void setButtonVisible(BufferedImage image, boolean visible) {
        AnimatedWidget button = getButtonByImage(image);
        if (button != null && button.visible != visible) {
            button.visible = visible;
            button.resetEntranceAnimation();
        }
    }

    /**
     * 重置构建器状态
     */
    public void reset() {
        // Must run before the lists are cleared, because it walks them to detach each widget from
        // the host; clearing the lists first would leave the buttons attached.
        clearHeaderWidgets();
        leftButtons.clear();
        rightButtons.clear();
        buttonMapByPath.clear();
        buttonMapByImage.clear();
        position = Position.TOP;
        headerSize = 30;
    }

    /**
     * 构建头部
     */
    public void build() {
        if (!visible) return;

        updateButtonPositions();
    }

    /**
     * 清理头部组件
     * 从 host 托管列表中移除所有按钮
     */
    public void clearHeaderWidgets() {
        for (AnimatedWidget btn : leftButtons) {
            host.remove(btn);
        }
        for (AnimatedWidget btn : rightButtons) {
            host.remove(btn);
        }
    }

    /**
     * 更新按钮位置
     */
    public void updateButtonPositions() {
        switch (position) {
            case TOP -> updateTopPositions();
            case BOTTOM -> updateBottomPositions();
            case LEFT -> updateLeftPositions();
            case RIGHT -> updateRightPositions();
        }
    }

    /**
     * Example with headerSize 30, 20x20 buttons and a host 400 wide: y = (30-20)/2 = 5. Left
     * buttons go at x 5, 30, 55, and right buttons at x 375, 350, and so on.
     */
    private void updateTopPositions() {
        // 顶部：左侧按钮 + 右侧按钮
        int gap = 5;
        int leftX = 5;
        // 左侧按钮（从左到右）
        for (AnimatedWidget button : leftButtons) {
            if (button.visible) {
                button.setPosition(leftX, (headerSize - button.getHeight()) / 2);
                leftX += button.getWidth() + gap;
            }
        }
        // 右侧按钮（从右到左）
        int rightX = host.getWidth() - 5;
        for (AnimatedWidget button : rightButtons) {
            if (button.visible) {
                rightX -= button.getWidth();
                button.setPosition(rightX, (headerSize - button.getHeight()) / 2);
                rightX -= gap;
            }
        }
    }

    private void updateBottomPositions() {
        int gap = 5;
        int leftX = 5;
        int y = host.getHeight() - headerSize;

        // 左侧按钮（从左到右）
        for (AnimatedWidget button : leftButtons) {
            if (button.visible) {
                // Same horizontal packing as TOP, shifted into the bottom strip. Example with host
                // height 300, headerSize 30 and a 20-tall button: y = 300-30+5 = 275.
                button.setPosition(leftX, host.getHeight() - headerSize + (headerSize - button.getHeight()) / 2);
                leftX += button.getWidth() + gap;
            }
        }
        // 右侧按钮（从右到左）
        int rightX = host.getWidth() - 5;
        for (int i = 0; i < rightButtons.size(); i++) {
            AnimatedWidget button = rightButtons.get(i);
            if (button.visible) {
                rightX -= button.getWidth();
                button.setPosition(rightX, host.getHeight() - headerSize + (headerSize - button.getHeight()) / 2);
                rightX -= gap;
            }
        }
    }

    private void updateLeftPositions() {
        int gap = 5;
        int topY = 5;

        // 上侧按钮（从上到下）
        for (AnimatedWidget button : leftButtons) {
            if (button.visible) {
                // Centers each button across the bar's width. Left-list buttons stack down from y
                // 5 and right-list buttons stack up from host height minus 5, each separated by
                // the 5-pixel gap.
                button.setPosition((headerSize - button.getWidth()) / 2, topY);
                topY += button.getHeight() + gap;
            }
        }
        // 下侧按钮（从下到上）
        int bottomY = host.getHeight() - 5;
        for (int i = 0; i < rightButtons.size(); i++) {
            AnimatedWidget button = rightButtons.get(i);
            if (button.visible) {
                bottomY -= button.getHeight();
                button.setPosition((headerSize - button.getWidth()) / 2, bottomY);
                bottomY -= gap;
            }
        }
    }

    private void updateRightPositions() {
        // The x is not centered on each button's width. With a host 400 wide and headerSize 30,
        // every button sits at x 375.
        int x = host.getWidth() - headerSize + 5;
        int topY = 5;

        // 上侧按钮（从上到下）
        for (AnimatedWidget button : leftButtons) {
            if (button.visible) {
                button.setPosition(x, topY);
                // Buttons in the top group are stacked with no gap between them.
                topY += button.getHeight();
            }
        }
        // 下侧按钮（从下到上）
        int bottomY = host.getHeight() - 5;
        for (int i = 0; i < rightButtons.size(); i++) {
            AnimatedWidget button = rightButtons.get(i);
            if (button.visible) {
                bottomY -= button.getHeight();
                button.setPosition(x, bottomY);
                // Buttons in the bottom group are separated by a fixed 23 pixels, whatever the gap
                // or the button sizes.
                bottomY -= (22 + 1);
            }
        }
    }


    /**
     * 渲染头部背景和边框
     */
    public void renderHeaders(IDrawContext context) {
        // Layout runs before painting on every call, so visibility or position changes made since
        // the last frame show up without an explicit build().
        if (!visible) return;

        // 更新按钮位置（按钮可能会显示/隐藏）
        updateButtonPositions();

        // Colors are looked up on every call, so a theme change applies on the next frame.
        int innerBackgroundColor = ThemeManager.getColor(ThemeColor.innerBackground);
        int innerBorderColor = ThemeManager.getColor(ThemeColor.innerBorder);

        switch (position) {
            case TOP -> renderTopHeader(context, innerBackgroundColor, innerBorderColor);
            case BOTTOM -> renderBottomHeader(context, innerBackgroundColor, innerBorderColor);
            case LEFT -> renderLeftHeader(context, innerBackgroundColor, innerBorderColor);
            case RIGHT -> renderRightHeader(context, innerBackgroundColor, innerBorderColor);
        }
    }

    /**
     * fill takes two corners (x1, y1, x2, y2), while the border helpers take x, y, width and
     * height; that is why they get headerSize rather than an end coordinate.
     */
    private void renderTopHeader(IDrawContext context, int bgColor, int borderColor) {
        // 渲染顶部背景
        context.fill(0, 0, host.getWidth(), headerSize, bgColor);

        // 渲染边框
        drawInnerBorder(context, 0, 0, host.getWidth(), headerSize, borderColor);
        drawOuterBorder(context, 0, 0, host.getWidth(), headerSize, bgColor);
    }

    private void renderBottomHeader(IDrawContext context, int bgColor, int borderColor) {
        // 渲染底部背景
        int y = host.getHeight() - headerSize;
        // The fill runs from the bar's top edge down to the host's bottom edge, so the area equals
        // the headerSize-tall strip.
        context.fill(0, y, host.getWidth(), host.getHeight(), bgColor);

        // 渲染边框
        drawInnerBorder(context, 0, y, host.getWidth(), headerSize, borderColor);
        drawOuterBorder(context, 0, y, host.getWidth(), headerSize, bgColor);
    }

    private void renderLeftHeader(IDrawContext context, int bgColor, int borderColor) {
        // 渲染左侧背景
        context.fill(0, 0, headerSize, host.getHeight(), bgColor);

        // 渲染边框
        drawInnerBorder(context, 0, 0, headerSize, host.getHeight(), borderColor);
        drawOuterBorder(context, 0, 0, headerSize, host.getHeight(), bgColor);
    }

    private void renderRightHeader(IDrawContext context, int bgColor, int borderColor) {
        // 渲染右侧背景
        int x = host.getWidth() - headerSize;
        context.fill(x, 0, host.getWidth(), host.getHeight(), bgColor);

        // 渲染边框
        drawInnerBorder(context, x, 0, headerSize, host.getHeight(), borderColor);
        drawOuterBorder(context, x, 0, headerSize, host.getHeight(), bgColor);
    }

    /**
     * 检查指定坐标是否在头部区域内
     */
    public boolean isInHeaderArea(double mouseX, double mouseY) {
        // Both bounds are inclusive, so with TOP and headerSize 30 a point at y = 30 still counts.
        // Only the axis across the bar is checked.
        if (!visible) return false;

        return switch (position) {
            case TOP -> mouseY >= 0 && mouseY <= headerSize;
            case BOTTOM -> mouseY >= host.getHeight() - headerSize && mouseY <= host.getHeight();
            case LEFT -> mouseX >= 0 && mouseX <= headerSize;
            case RIGHT -> mouseX >= host.getWidth() - headerSize && mouseX <= host.getWidth();
        };
    }

    /**
     * Draws four 1-pixel strips along the inside edges of the given area. For an area at 0,0 sized
     * 400x30, the bottom strip spans y 29 to 30 and the right strip spans x 399 to 400.
     */
    private void drawInnerBorder(IDrawContext context, int x, int y, int width, int height, int borderColor) {
        // 上边框
        context.fill(x, y, x + width, y + 1, borderColor);
        // 下边框
        context.fill(x, y + height - 1, x + width, y + height, borderColor);
        // 左边框
        context.fill(x, y, x + 1, y + height, borderColor);
        // 右边框
        context.fill(x + width - 1, y, x + width, y + height, borderColor);
    }

    /**
     * Draws 1-pixel strips just outside the area, each running one pixel past both ends so the
     * corners meet; the color is always globalOuterBorder from the theme.
     */
    private void drawOuterBorder(IDrawContext context, int x, int y, int width, int height, int bgColor) {
        int outerBorderColor = ThemeManager.getColor(ThemeColor.globalOuterBorder);
        // 上边框
        context.fill(x - 1, y - 1, x + width + 1, y, outerBorderColor);
        // 下边框
        context.fill(x - 1, y + height, x + width + 1, y + height + 1, outerBorderColor);
        // 左边框
        context.fill(x - 1, y - 1, x, y + height + 1, outerBorderColor);
        // 右边框
        context.fill(x + width, y - 1, x + width + 1, y + height + 1, outerBorderColor);
    }
}
