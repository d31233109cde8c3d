/*
 * Holds child widgets placed at percentage positions within this widget's bounds, each with an
 * anchor that picks which point of the child sits at that spot, plus a pixel offset. updateLayout
 * moves every child on add, on width, height or position changes, and on each tick. The widget
 * draws no background or border of its own, renders its visible children, and offers input to
 * children from the last added to the first before falling back to its own handlers. Visibility
 * and active state are pushed down to every child.
 */
package beldavex.rescreen.ui.widgets;

import java.util.ArrayList;
import java.util.List;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.ui.core.Widget;

public class PositionedWidget extends AnimatedWidget {

  public enum Anchor {
    TOP_LEFT,
    TOP_CENTER,
    TOP_RIGHT,
    CENTER_LEFT,
    CENTER,
    CENTER_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_CENTER,
    BOTTOM_RIGHT
  }

  /**
   * One child's placement settings, fixed when the child is added.
   */
  private static class PositionedEntry {
    final Widget widget;
    final Anchor anchor;
    final float xPercent;
    final float yPercent;
    final int xOffset;
    final int yOffset;

    PositionedEntry(
        Widget widget, Anchor anchor, float xPercent, float yPercent, int xOffset, int yOffset) {
      this.widget = widget;
      this.anchor = anchor;
      this.xPercent = xPercent;
      this.yPercent = yPercent;
      this.xOffset = xOffset;
      this.yOffset = yOffset;
    }
  }

  private final List<PositionedEntry> entries = new ArrayList<>();

  /**
   * Each add call goes straight to the wrapped instance, which starts at 0,0 with size 100x100
   * until resized.
   */
  public static class Builder
      extends AnimatedWidget.Builder<PositionedWidget, PositionedWidget.Builder> {

    public Builder() {
      super(new PositionedWidget(0, 0, 100, 100));
    }

    public Builder addWidget(Widget widget, Anchor anchor, float xPercent, float yPercent) {
      this.widget.addWidget(widget, anchor, xPercent, yPercent, 0, 0);
      return self();
    }

    public Builder addWidget(
        Widget widget,
        Anchor anchor,
        float xPercent,
        float yPercent,
        int xOffset,
        int yOffset) {
      this.widget.addWidget(widget, anchor, xPercent, yPercent, xOffset, yOffset);
      return self();
    }

    @Override
    protected Builder self() {
      return this;
    }
  }

  public PositionedWidget(int x, int y, int width, int height) {
    super(x, y, width, height, "");
    this.animateElevation = false;
    this.enableHoverColors = false;
  }

  public void addWidget(Widget widget, Anchor anchor, float xPercent, float yPercent) {
    addWidget(widget, anchor, xPercent, yPercent, 0, 0);
  }

  public void addWidget(
      Widget widget, Anchor anchor, float xPercent, float yPercent, int xOffset, int yOffset) {
    // Laying out at once places the new child before the next tick; every entry is repositioned,
    // not only the new one.
    entries.add(new PositionedEntry(widget, anchor, xPercent, yPercent, xOffset, yOffset));
    updateLayout();
  }

  private void updateLayout() {
    for (PositionedEntry entry : entries) {
      int parentX = getX();
      int parentY = getY();
      int parentWidth = getWidth();
      int parentHeight = getHeight();

      int childWidth = entry.widget.getWidth();
      int childHeight = entry.widget.getHeight();

      // The percentages are of the parent's size, e.g. parent x 10, width 200, xPercent 50 and
      // offset 0 give 110. CENTER with a 40-pixel-wide child then subtracts 20, giving 90.
      float newX = parentX + parentWidth * entry.xPercent / 100f + entry.xOffset;
      float newY = parentY + parentHeight * entry.yPercent / 100f + entry.yOffset;

      // TOP_LEFT takes the default branch, so the child's top-left corner sits on the computed
      // point.
      switch (entry.anchor) {
        case TOP_CENTER -> newX -= childWidth / 2f;
        case TOP_RIGHT -> newX -= childWidth;
        case CENTER_LEFT -> newY -= childHeight / 2f;
        case CENTER -> {
          newX -= childWidth / 2f;
          newY -= childHeight / 2f;
        }
        case CENTER_RIGHT -> {
          newX -= childWidth;
          newY -= childHeight / 2f;
        }
        case BOTTOM_LEFT -> newY -= childHeight;
        case BOTTOM_CENTER -> {
          newX -= childWidth / 2f;
          newY -= childHeight;
        }
        case BOTTOM_RIGHT -> {
          newX -= childWidth;
          newY -= childHeight;
        }
        default -> {}
      }

      // Positions are rounded to the nearest pixel, so halves from odd child sizes round rather
      // than truncate.
      entry.widget.setPosition(Math.round(newX), Math.round(newY));
    }
  }

  @Override
  public void setWidth(int width) {
    super.setWidth(width);
    updateLayout();
  }

  @Override
  public void setHeight(int height) {
    super.setHeight(height);
    updateLayout();
  }

  @Override
  public void setPosition(int x, int y) {
    super.setPosition(x, y);
    updateLayout();
  }

  @Override
  public void tick() {
    super.tick();
    // Re-laying out every tick picks up changes in child size, which trigger no layout on their
    // own. Only AnimatedWidget children are ticked.
    updateLayout();
    for (PositionedEntry entry : entries) {
      if (entry.widget instanceof AnimatedWidget) {
        ((AnimatedWidget) entry.widget).tick();
      }
    }
  }

  @Override
  protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
    for (PositionedEntry entry : entries) {
      if (entry.widget.isVisible()) {
        // Children get a delta of 0 instead of the frame time.
        entry.widget.render(ctx, mouseX, mouseY, 0f);
      }
    }
  }

  @Override
  protected void drawBackground(IDrawContext ctx) {
  }

  @Override
  protected void drawBorder(IDrawContext ctx) {
  }

  @Override
  public void renderHintOverlay(IDrawContext context) {
    super.renderHintOverlay(context);
    for (PositionedEntry entry : entries) {
      // Only AnimatedWidget children can draw hints here.
      if (entry.widget instanceof AnimatedWidget animated && entry.widget.isVisible()) {
        animated.renderHintOverlay(context);
      }
    }
  }

  @Override
  public boolean mouseClicked(double mouseX, double mouseY, int button) {
    // An inactive container passes no input to its children.
    if (!visible || !active) return false;
    // The last-added child gets first chance, without a pointer check; the first child that
    // accepts ends the search.
    for (int i = entries.size() - 1; i >= 0; i--) {
      if (entries.get(i).widget.mouseClicked(mouseX, mouseY, button)) return true;
    }
    return super.mouseClicked(mouseX, mouseY, button);
  }

  @Override
  public boolean mouseReleased(double mouseX, double mouseY, int button) {
    if (!visible || !active) return false;
    for (int i = entries.size() - 1; i >= 0; i--) {
      if (entries.get(i).widget.mouseReleased(mouseX, mouseY, button)) return true;
    }
    return super.mouseReleased(mouseX, mouseY, button);
  }

  @Override
  public boolean mouseDragged(
      double mouseX, double mouseY, int button, double deltaX, double deltaY) {
    if (!visible || !active) return false;
    for (int i = entries.size() - 1; i >= 0; i--) {
      if (entries.get(i).widget.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) return true;
    }
    return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
  }

  @Override
  public boolean mouseScrolled(int mouseX, int mouseY, double verticalAmount) {
    if (!visible || !active) return false;
    for (int i = entries.size() - 1; i >= 0; i--) {
      if (entries.get(i).widget.mouseScrolled(mouseX, mouseY, verticalAmount)) return true;
    }
    return super.mouseScrolled(mouseX, mouseY, verticalAmount);
  }

  @Override
  public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
    if (!visible || !active) return false;
    for (int i = entries.size() - 1; i >= 0; i--) {
      if (entries.get(i).widget.keyPressed(keyCode, scanCode, modifiers)) return true;
    }
    return super.keyPressed(keyCode, scanCode, modifiers);
  }

  @Override
  public boolean charTyped(char chr, int modifiers) {
    if (!visible || !active) return false;
    for (int i = entries.size() - 1; i >= 0; i--) {
      if (entries.get(i).widget.charTyped(chr, modifiers)) return true;
    }
    return super.charTyped(chr, modifiers);
  }

  @Override
  public void setVisible(boolean visible) {
    super.setVisible(visible);
    // Each child's own visibility is overwritten with the container's.
    for (PositionedEntry entry : entries) {
      entry.widget.setVisible(visible);
    }
  }

  @Override
  public void setActive(boolean active) {
    super.setActive(active);
    for (PositionedEntry entry : entries) {
      entry.widget.setActive(active);
    }
  }
}
