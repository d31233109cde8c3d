/*
 * Draws a button row with an optional icon at the left, a title, an optional suffix shown after "
 * | " whose colour follows hover, and, on rows taller than 22 pixels, a description line under the
 * title. Mounted child widgets are placed right to left along the right edge on every draw. A
 * click goes first to any visible mounted widget under the pointer; one that accepts the click and
 * can take focus becomes focusedMountedWidget, which then gets all key and char input until focus
 * is cleared. Clicks elsewhere on the row go to the base class handling. The Builder collects
 * settings and copies its widget list into a CopyOnWriteArrayList.
 */
package beldavex.rescreen.ui.widgets;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.util.ImageUtils;

public class MountableButtonWidget extends AnimatedWidget {

  public String name;
  public String hiddenText;
  public String description;
  /**
   * Draw and input code iterates this list while callers may add or remove entries; a
   * CopyOnWriteArrayList iterates a snapshot, so those changes do not disturb a loop that is
   * already running.
   */
  public CopyOnWriteArrayList<AnimatedWidget> mountedWidgets;
  public Runnable onClick;
  public int xOffset = 0;
  public int titleColor;

  /**
   * At most one mounted widget holds focus at a time; null means key and char input goes to this
   * widget itself, and isFocused reports false while it is set.
   */
  private Widget focusedMountedWidget;

  public BufferedImage icon;
  public int iconPadding = 2;
  /**
   * Recomputed by adjustIconSizeForHeight in the constructor and on every height change, so the
   * default of 26 matters only until then; the default height of 30 also gives 26.
   */
  public int iconSize =
      26;

  public MountableButtonWidget(
      String name,
      String hiddenText,
      String description,
      CopyOnWriteArrayList<AnimatedWidget> mountedWidgets,
      Runnable onClick) {
    super(0, 0, 100, 30, name);
    this.setCursorHoverReactive(true);
    this.name = name;
    this.onClick = onClick;
    this.hiddenText = hiddenText;
    // Line breaks become " - " so the description fits on its single line; "\r\n" is replaced
    // first so a CRLF pair gives one separator, not two.
    this.description =
        description != null
            ? description.replace("\r\n", " - ").replace("\r", " - ").replace("\n", " - ")
            : null;
    this.mountedWidgets = mountedWidgets;
    this.animateElevation = false;
    // Chosen once here; it follows later changes to the active state only through the setActive
    // override.
    this.titleColor =
        active
            ? ThemeManager.getColor(ThemeColor.text)
            : ThemeManager.getColor(ThemeColor.textDark);

    adjustIconSizeForHeight(getHeight());
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setHiddenText(String hiddenText) {
    this.hiddenText = hiddenText;
  }

  public void setDescription(String description) {
    this.description =
        description != null
            ? description.replace("\r\n", " - ").replace("\r", " - ").replace("\n", " - ")
            : null;
  }

  public void setOnClick(Runnable onClick) {
    this.onClick = onClick;
  }

  public void setIcon(BufferedImage icon) {
    this.icon = icon;
  }

  public void addMountedWidget(AnimatedWidget widget) {
    mountedWidgets.add(widget);
  }

  public void removeMountedWidget(AnimatedWidget widget) {
    mountedWidgets.remove(widget);
  }

  public void clearMountedWidgets() {
    mountedWidgets.clear();
  }

  @Override
  protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {

    int globalDarkTextColor = ThemeManager.getColor(ThemeColor.textDark);

    // Text starts after the padding and xOffset, and moves right past the icon when there is one.
    int currentTextX = getX() + iconPadding + xOffset;

    if (this.icon != null) {
      // Centres the icon vertically, e.g. height 30 and iconSize 26 give iconY = y + 2.
      int iconY = getY() + (getHeight() - iconSize) / 2;
      ctx.drawPixelArt(this.icon, currentTextX, iconY, iconSize, iconSize);
      currentTextX += iconSize + iconPadding;
    }

    // Tall rows put the title at y + 4 and the description at the bottom, using 9 as the text
    // height; shorter rows centre one line and skip the description.
    if (getHeight() > 22) {
      int y1 = getY() + 4;
      int y2 = getY() + getHeight() - 2 - 9;

      // The available width is the width minus the text's indent and a 6-pixel right margin, e.g.
      // width 100, no icon, padding 2 and xOffset 0 leave 92 pixels.
      String trimmedName =
          TextRenderer.trimToWidth(this.name, this.width - currentTextX + getX() - 6);
      int nameWidth = TextRenderer.tr.getWidth(trimmedName);
      ctx.drawText(trimmedName, currentTextX, y1, this.titleColor, Config.shadow);

      if (this.hiddenText != null && !this.hiddenText.isEmpty()) {
        // While hovered the suffix uses the dark text colour, otherwise 0. The value goes through
        // getAnimatedColor with a key built from this widget's hash code and the text's hash code.
        int hiddenTextColor = hovered ? globalDarkTextColor : 0;
        String trimmedHidden =
            TextRenderer.trimToWidth(
                " | " + this.hiddenText, this.width - currentTextX + getX() - 6 - nameWidth - 2);
        ctx.drawText(
            trimmedHidden,
            currentTextX + nameWidth + 2,
            y1,
            ThemeManager.getAnimatedColor(hashCode() + hiddenText.hashCode(), hiddenTextColor, 2.0),
            hovered);
      }

      if (this.description != null && !this.description.isEmpty()) {
        ctx.drawText(
            TextRenderer.trimToWidth(
                this.description, this.width - currentTextX + getX() - 6),
            currentTextX,
            y2,
            this.borderColor,
            Config.shadow);
      }
    } else {

      int textY = getY() + (getHeight() - 9) / 2;

      String trimmedName =
          TextRenderer.trimToWidth(this.name, this.width - currentTextX + getX() - 6);
      int nameWidth = TextRenderer.tr.getWidth(trimmedName);
      ctx.drawText(trimmedName, currentTextX, textY, this.titleColor, Config.shadow);

      if (this.hiddenText != null && !this.hiddenText.isEmpty()) {
        // On short rows the suffix colour switches between the border and background colours
        // instead, and the last argument comes from isMouseOver rather than the hovered flag.
        int hiddenTextColor = hovered ? this.borderColor : this.bgColor;
        String trimmedHidden =
            TextRenderer.trimToWidth(
                " | " + this.hiddenText, this.width - currentTextX + getX() - 6 - nameWidth - 2);
        ctx.drawText(
            trimmedHidden,
            currentTextX + nameWidth + 2,
            textY,
            ThemeManager.getAnimatedColor(hashCode() + hiddenText.hashCode(), hiddenTextColor, 2.0),
            isMouseOver(mouseX, mouseY));
      }
    }

    // Starts 5 pixels in from the right edge and walks the list backwards, so the last widget is
    // the rightmost. With x = 0, width 100 and two 20-pixel widgets, the last sits at 75 and the
    // first at 50.
    int currentX = getX() + getWidth() - 5;

    for (int i = mountedWidgets.size() - 1; i >= 0; i--) {
      AnimatedWidget widget = mountedWidgets.get(i);
      if (!widget.isVisible()) {
        // Skip invisible widgets
        continue;
      }

      currentX -= widget.getWidth();

      // Position is set before each render so mounted widgets follow moves and resizes of the row,
      // each centred vertically.
      widget.setPosition(currentX, getY() + (getHeight() - widget.getHeight()) / 2);

      widget.render(ctx, mouseX, mouseY, Config.deltaTime);

      if (i > 0) {
        currentX -= 5;
      }
    }
  }

  @Override
  public void renderHintOverlay(beldavex.rescreen.platform.IDrawContext context) {
    super.renderHintOverlay(context);

    for (AnimatedWidget widget : mountedWidgets) {
      if (widget.isVisible()) {
        widget.renderHintOverlay(context);
      }
    }
  }

  @Override
  public boolean mouseClicked(double mouseX, double mouseY, int button) {
    // ClickableWhenInactive lets an inactive button still take clicks.
    if (!visible || (!active && !ClickableWhenInactive)) return false;

    // A mounted widget that accepts the click takes focus from the previous holder if it can be
    // focused; otherwise any existing mounted focus is dropped. Either way the click counts as
    // handled.
    for (AnimatedWidget w : mountedWidgets) {
      if (w.isVisible() && w.isMouseOver(mouseX, mouseY)) {
        if (w.mouseClicked(mouseX, mouseY, button)) {
          if (w.canBeFocused()) {
            if (focusedMountedWidget != null && focusedMountedWidget != w) {
              focusedMountedWidget.setFocused(false);
            }
            focusedMountedWidget = w;
            focusedMountedWidget.setFocused(true);
          } else {

            if (focusedMountedWidget != null) {
              focusedMountedWidget.setFocused(false);
              focusedMountedWidget = null;
            }
          }
          return true;
        }
      }
    }

    // Reached only when no mounted widget accepted the click. If the pointer still lies over one,
    // the click is swallowed so the row's own action does not fire.
    if (this.isMouseOver(mouseX, mouseY)) {

      boolean overAnyMounted = false;
      for (AnimatedWidget w : mountedWidgets) {
        if (w.isVisible() && w.isMouseOver(mouseX, mouseY)) {
          overAnyMounted = true;
          break;
        }
      }

      if (!overAnyMounted) {
        if (focusedMountedWidget != null) {
          focusedMountedWidget.setFocused(false);
          focusedMountedWidget = null;
        }
        return super.mouseClicked(mouseX, mouseY, button);
      }
      return true;
    }
    return false;
  }

  @Override
  public void onClick(double x, double y, int button) {
    // The action runs only for button 0 and only while the row is hovered.
    if (onClick != null && button == 0 && this.hovered) {
      onClick.run();
    }
  }

  @Override
  public boolean mouseScrolled(int mouseX, int mouseY, double amount) {
    if (!visible) return false;

    // Scrolls are offered to visible mounted widgets in list order without checking the pointer
    // position; the first to accept ends the search.
    for (AnimatedWidget w : mountedWidgets) {
      if (w.isVisible() && w.mouseScrolled(mouseX, mouseY, amount)) {
        return true;
      }
    }
    return super.mouseScrolled(mouseX, mouseY, amount);
  }

  @Override
  public boolean canBeFocused() {
    // The row counts as focusable only through a visible mounted widget that can take focus.
    for (Widget w : mountedWidgets) {
      if (w.isVisible() && w.canBeFocused()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void setFocused(boolean focused) {
    super.setFocused(focused);
    // Losing focus also takes focus away from the mounted widget, so it stops getting keys.
    if (!focused && focusedMountedWidget != null) {
      focusedMountedWidget.setFocused(false);
      focusedMountedWidget = null;
    }
  }

  @Override
  public boolean keyPressed(int keyCode, int scanCode, int modifiers) {

    if (focusedMountedWidget != null) {
      // Returns the mounted widget's result even when it is false, so the base class never sees
      // keys while a mounted widget has focus.
      return focusedMountedWidget.keyPressed(keyCode, scanCode, modifiers);
    }
    return super.keyPressed(keyCode, scanCode, modifiers);
  }

  @Override
  public boolean charTyped(char chr, int modifiers) {
    // Delegate char input to the focused mounted widget if available
    if (focusedMountedWidget != null) {
      return focusedMountedWidget.charTyped(chr, modifiers);
    }
    return super.charTyped(chr, modifiers);
  }

  @Override
  public void clearFocus() {
    // Only the mounted focus is cleared here; the base class focus state is left as it is.
    if (focusedMountedWidget != null) {
      focusedMountedWidget.setFocused(false);
      focusedMountedWidget = null;
    }
  }

  @Override
  public boolean isFocused() {

    if (focusedMountedWidget != null) {
      return false;
    }
    return super.isFocused();
  }

  @Override
  public void setSize(int width, int height) {
    super.setSize(width, height);

    adjustIconSizeForHeight(height);
  }

  @Override
  public void setHeight(int height) {
    super.setHeight(height);

    adjustIconSizeForHeight(height);
  }

  @Override
  public void setActive(boolean active) {
    this.titleColor =
        active
            ? ThemeManager.getColor(ThemeColor.text)
            : ThemeManager.getColor(ThemeColor.textDark);
    super.setActive(active);
  }

  private void adjustIconSizeForHeight(int height) {
    // Non-positive heights are ignored. Otherwise the size is height minus 4, at least 8 but never
    // above the height: 30 gives 26, 10 gives 8, and 6 gives 6.
    if (height <= 0) return;

    int newSize = Math.max(8, height - 4);
    newSize = Math.min(newSize, height);
    this.iconSize = newSize;
  }

  /**
   * Widgets added here go into a plain list that build copies, so later builder calls do not
   * change a widget already built; icon and padding are set on the widget after construction.
   */
  public static class Builder {
    private final String name;
    private String hiddenText;
    private String description;
    private final List<AnimatedWidget> mountedWidgets = new ArrayList<>();
    private Runnable onClick;
    private BufferedImage icon;
    private int iconPadding = 2;

    public Builder(String name) {
      this.name = name;
    }

    public Builder hiddenText(String text) {
      this.hiddenText = text;
      return this;
    }

    public Builder description(String text) {
      this.description = text;
      return this;
    }

    public Builder addButton(beldavex.rescreen.ui.widgets.SquareButtonWidget button) {
      this.mountedWidgets.add(button);
      return this;
    }

    public Builder addWidget(AnimatedWidget widget) {
      this.mountedWidgets.add(widget);
      return this;
    }

    public Builder onClick(Runnable action) {
      this.onClick = action;
      return this;
    }

    public Builder icon(BufferedImage icon) {
      this.icon = icon;
      return this;
    }

    public Builder iconPath(String path) {
      try {
        // A load failure throws away the exception and leaves any icon set earlier in place.
        this.icon = ImageUtils.loadIcon(path);
      } catch (Exception ignored) {
      }
      return this;
    }

    public Builder iconPadding(int padding) {
      this.iconPadding = padding;
      return this;
    }

    public MountableButtonWidget build() {
      MountableButtonWidget w =
          new MountableButtonWidget(
              name,
              hiddenText,
              description,
              new CopyOnWriteArrayList<>(mountedWidgets),
              onClick);
      w.icon = this.icon;
      w.iconPadding = this.iconPadding;
      return w;
    }
  }
}
