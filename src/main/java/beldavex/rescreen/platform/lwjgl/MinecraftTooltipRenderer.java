/*
 * Draws hover tooltips as a dark box with a gradient border, each line split into coloured text
 * and sprite segments. drawItemTooltip turns the given item into a render item, builds a tooltip
 * from it, and passes that to drawTooltip; unusable items get the fallback tooltip unchanged.
 * drawTooltip flattens each line's component tree into segments, measures them, places the box
 * near the cursor, and then draws. During drawing it clears scissor clipping, disables depth
 * testing and depth writes, and lifts the matrix by 900 on z. All of that state is restored in a
 * finally block.
 */
package beldavex.rescreen.platform.lwjgl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.lwjgl.opengl.GL11;

import beldavex.rescreen.game.MinecraftGameItem;
import beldavex.rescreen.game.MinecraftGameItems;
import beldavex.rescreen.game.tooltip.MinecraftTextComponent;
import beldavex.rescreen.game.tooltip.MinecraftTooltip;
import beldavex.rescreen.game.tooltip.MinecraftTooltipLine;
import beldavex.rescreen.game.tooltip.MinecraftTooltipSprite;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.platform.ITextRenderer;

final class MinecraftTooltipRenderer {
  private static final int BACKGROUND = 0xf0100010;
  private static final int BORDER_TOP = 0x505000ff;
  private static final int BORDER_BOTTOM = 0x5028007f;
  private static final int DEFAULT_TEXT = 0xffffffff;
  private static final int LORE_TEXT = 0xffaaaaaa;
  private static final int MAX_WIDTH = 240;
  private static final int SINGLE_LINE_HEIGHT = 9;
  private static final int TOP_LINE_HEIGHT = 11;
  private static final int LINE_HEIGHT = 10;
  private static final int MOUSE_OFFSET_X = 12;
  private static final int MOUSE_OFFSET_Y = -12;
  private static final int HORIZONTAL_FLIP_OFFSET = 24;
  private static final int LEFT_EDGE_PADDING = 4;
  private static final int BOTTOM_EDGE_PADDING = 3;

  private final ITextRenderer textRenderer;
  private final MinecraftItemRenderer itemRenderer;
  private final MinecraftItemTooltipBuilder tooltipBuilder;

  /**
   * The tooltip builder belongs to this renderer and is created from the asset source passed in.
   */
  MinecraftTooltipRenderer(
      ITextRenderer textRenderer,
      MinecraftItemRenderer itemRenderer,
      MinecraftAssetSource assetSource) {
    this.textRenderer = textRenderer;
    this.itemRenderer = itemRenderer;
    tooltipBuilder = new MinecraftItemTooltipBuilder(assetSource);
  }

  void drawTooltip(
      IDrawContext context,
      MinecraftTooltip tooltip,
      int mouseX,
      int mouseY,
      int screenWidth,
      int screenHeight) {
    // A null or empty tooltip draws nothing and leaves GL and context state untouched.
    if (tooltip == null || tooltip.isEmpty()) return;
    List<List<Segment>> lines = new ArrayList<>();
    int width = 0;
    for (int index = 0; index < tooltip.lines().size(); index++) {
      MinecraftTooltipLine line = tooltip.lines().get(index);
      // Only the title line (index 0) starts non-italic in the default colour; later lines start
      // italic in the lore colour, and components can override both.
      var segments = flatten(line.component(), index == 0 ? DEFAULT_TEXT : LORE_TEXT, false, index > 0);
      lines.add(segments);
      width = Math.max(width, measure(segments));
    }
    if (lines.isEmpty()) return;
    // Width is measured uncapped and then clamped to 240; drawSegments trims any text past that
    // edge.
    width = Math.min(width, MAX_WIDTH);
    // For example, three lines give a height of 11 + 2 * 10 = 31, and a single line gives 9.
    int height = lines.size() == 1
        ? SINGLE_LINE_HEIGHT
        : TOP_LINE_HEIGHT + ((lines.size() - 1) * LINE_HEIGHT);
    int x = tooltipX(mouseX, width, screenWidth);
    int y = tooltipY(mouseY, height, screenHeight);
    context.pushScissorState();
    context.clearScissor();
    context.getMatrices().push();
    // The current depth-test and depth-write state is saved so the finally block can restore
    // exactly what the caller had.
    boolean depthEnabled = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
    boolean depthWritable = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
    GL11.glDisable(GL11.GL_DEPTH_TEST);
    GL11.glDepthMask(false);
    try {
      // Drawing happens inside the matrix push, so the z lift only affects this tooltip.
      context.getMatrices().translate(0f, 0f, 900f);
      drawBox(context, x, y, width, height);
      int textY = y;
      for (int index = 0; index < lines.size(); index++) {
        drawSegments(context, lines.get(index), x, textY, width, index == 0 ? DEFAULT_TEXT : LORE_TEXT);
        // The title line is followed by a slightly larger gap than the lore lines.
        textY += index == 0 ? 12 : LINE_HEIGHT;
      }
    } finally {
      if (depthEnabled) GL11.glEnable(GL11.GL_DEPTH_TEST);
      GL11.glDepthMask(depthWritable);
      context.getMatrices().pop();
      context.popScissorState();
    }
  }

  /**
   * The box normally starts 12 pixels right of the cursor. If it would overflow the right edge, it
   * moves to the cursor's left side, but never past x = 4. Example: mouseX 300, width 100,
   * screenWidth 400 gives 312, and 412 > 400 moves it to max(188, 4) = 188.
   */
  private int tooltipX(int mouseX, int width, int screenWidth) {
    int x = mouseX + MOUSE_OFFSET_X;
    if (x + width > screenWidth) x = Math.max(x - HORIZONTAL_FLIP_OFFSET - width, LEFT_EDGE_PADDING);
    return x;
  }

  /**
   * The box starts 12 pixels above the cursor and is pushed up to keep 3 pixels clear of the
   * bottom. Example: mouseY 200, height 31, screenHeight 220 gives 188, and 188 + 31 + 3 = 222 >
   * 220 moves it to 186. Nothing clamps the top edge.
   */
  private int tooltipY(int mouseY, int height, int screenHeight) {
    int y = mouseY + MOUSE_OFFSET_Y;
    if (y + height + BOTTOM_EDGE_PADDING > screenHeight) y = screenHeight - height - BOTTOM_EDGE_PADDING;
    return y;
  }

  void drawItemTooltip(
      IDrawContext context,
      Object item,
      MinecraftTooltip fallback,
      int mouseX,
      int mouseY,
      int screenWidth,
      int screenHeight) {
    MinecraftRenderItem renderItem = adaptItem(item);
    // Items that adaptItem cannot convert, or that convert to an empty item, fall back to the
    // supplied tooltip.
    if (renderItem == null || renderItem.isEmpty()) {
      drawTooltip(context, fallback, mouseX, mouseY, screenWidth, screenHeight);
      return;
    }
    drawTooltip(
        context,
        tooltipBuilder.build(renderItem, fallback),
        mouseX,
        mouseY,
        screenWidth,
        screenHeight);
  }

  /**
   * The box extends 3 pixels past the text area on every side. Its 1-pixel outer strips stop short
   * of the corners, so the corner pixels stay uncovered.
   */
  private void drawBox(IDrawContext context, int x, int y, int width, int height) {
    int left = x - 3;
    int top = y - 3;
    int right = x + width + 3;
    int bottom = y + height + 3;
    context.fill(left, top - 1, right, top, BACKGROUND);
    context.fill(left, bottom, right, bottom + 1, BACKGROUND);
    context.fill(left, top, right, bottom, BACKGROUND);
    context.fill(left - 1, top, left, bottom, BACKGROUND);
    context.fill(right, top, right + 1, bottom, BACKGROUND);
    // The side borders are vertical gradients inset one pixel from the top and bottom, so they
    // meet the solid top and bottom rows without overlapping them.
    context.fillGradient(left, top + 1, left + 1, bottom - 1, BORDER_TOP, BORDER_BOTTOM);
    context.fillGradient(right - 1, top + 1, right, bottom - 1, BORDER_TOP, BORDER_BOTTOM);
    context.fill(left, top, right, top + 1, BORDER_TOP);
    context.fill(left, bottom - 1, right, bottom, BORDER_BOTTOM);
  }

  /**
   * Walks the component tree depth-first. Colour, bold and italic are inherited from the parent
   * unless the component sets them. The output order is the sprite, then the text (falling back to
   * fallback, then translate), then each extra in order.
   */
  private List<Segment> flatten(
      MinecraftTextComponent component,
      int color,
      boolean bold,
      boolean italic) {
    if (component == null) return List.of();
    int nextColor = component.color() != null ? component.color() : color;
    boolean nextBold = component.bold() != null ? component.bold() : bold;
    boolean nextItalic = component.italic() != null ? component.italic() : italic;
    List<Segment> segments = new ArrayList<>();
    MinecraftTooltipSprite sprite = component.sprite();
    if (sprite != null) {
      segments.add(new Segment(null, nextColor, nextBold, nextItalic, sprite));
    }
    String text = component.text();
    if (text == null) {
      text = component.fallback() != null ? component.fallback() : component.translate();
    }
    if (text != null && !text.isEmpty()) {
      addFormattedText(segments, text, nextColor, nextBold, nextItalic);
    }
    for (var extra : component.extra()) {
      segments.addAll(flatten(extra, nextColor, nextBold, nextItalic));
    }
    return segments;
  }

  /**
   * Each section sign followed by a character ends the current segment and consumes both
   * characters. Only colour codes change the colour. Example: "§cRed§lX" yields "Red" and then
   * "X", both in the 'c' colour, because 'l' is not a colour code. A section sign as the final
   * character is kept as literal text.
   */
  private void addFormattedText(List<Segment> segments, String text, int color, boolean bold, boolean italic) {
    int currentColor = color;
    StringBuilder builder = new StringBuilder();
    for (int index = 0; index < text.length(); index++) {
      char current = text.charAt(index);
      if (current == '§' && index + 1 < text.length()) {
        if (!builder.isEmpty()) {
          segments.add(new Segment(builder.toString(), currentColor, bold, italic, null));
          builder.setLength(0);
        }
        index++;
        Integer next = formattingColor(text.charAt(index));
        if (next != null) currentColor = next;
      } else {
        builder.append(current);
      }
    }
    if (!builder.isEmpty()) {
      segments.add(new Segment(builder.toString(), currentColor, bold, italic, null));
    }
  }

  /**
   * Sprites count as their declared width, or 16 if none is declared; text counts as its rendered
   * width.
   */
  private int measure(List<Segment> segments) {
    int width = 0;
    for (var segment : segments) {
      if (segment.sprite() != null) {
        width += segment.sprite().width() != null ? segment.sprite().width() : 16;
      } else if (segment.text() != null) {
        width += textRenderer.getWidth(segment.text());
      }
    }
    return width;
  }

  private void drawSegments(
      IDrawContext context,
      List<Segment> segments,
      int x,
      int y,
      int maxWidth,
      int fallbackColor) {
    int cursor = x;
    int maxX = x + maxWidth;
    for (var segment : segments) {
      // Segments that start at or past the right edge are skipped entirely.
      if (cursor >= maxX) return;
      if (segment.sprite() != null) {
        var sprite = segment.sprite();
        int width = sprite.width() != null ? sprite.width() : 16;
        int height = sprite.height() != null ? sprite.height() : 16;
        if (sprite.isItem()) {
          // Item sprites are drawn 4 pixels above the text baseline and advance by the sprite
          // width.
          itemRenderer.drawItem(MinecraftGameItems.of(sprite.id(), 1), cursor, y - 4, 0);
        } else {
          String fallback = sprite.id() != null ? sprite.id() : "";
          textRenderer.draw(context, fallback, cursor, y, fallbackColor, true);
          // Non-item sprites draw their id as text and advance by that text's width rather than
          // the sprite width.
          width = textRenderer.getWidth(fallback);
        }
        cursor += width;
        continue;
      }
      if (segment.text() != null) {
        String text = segment.text();
        int available = maxX - cursor;
        if (textRenderer.getWidth(text) > available) {
          text = textRenderer.trimToWidth(text, available);
        }
        // The width is taken before the italic code is prefixed, so the formatting characters do
        // not advance the cursor.
        int renderedWidth = textRenderer.getWidth(text);
        if (segment.italic()) text = "§o" + text;
        textRenderer.draw(context, text, cursor, y, segment.color(), true);
        cursor += renderedWidth;
      }
    }
  }

  /**
   * Accepts four input kinds: a render item, a game item, an item id string (count 1), or a map.
   * Anything else returns null, which triggers the fallback.
   */
  private MinecraftRenderItem adaptItem(Object item) {
    if (item instanceof MinecraftRenderItem renderItem) return renderItem;
    if (item instanceof MinecraftGameItem gameItem) return gameItem.asRenderItem();
    if (item instanceof String id) return MinecraftGameItems.of(id, 1);
    if (item instanceof Map<?, ?> map) return MinecraftGameItems.fromMap(map);
    return null;
  }

  /**
   * Matching ignores case. Codes outside this table return null, which leaves the current colour
   * unchanged. The code 'r' yields the same value as 'f'.
   */
  private Integer formattingColor(char code) {
    return switch (Character.toLowerCase(code)) {
      case '0' -> 0xff000000;
      case '1' -> 0xff0000aa;
      case '2' -> 0xff00aa00;
      case '3' -> 0xff00aaaa;
      case '4' -> 0xffaa0000;
      case '5' -> 0xffaa00aa;
      case '6' -> 0xffffaa00;
      case '7' -> 0xffaaaaaa;
      case '8' -> 0xff555555;
      case '9' -> 0xff5555ff;
      case 'a' -> 0xff55ff55;
      case 'b' -> 0xff55ffff;
      case 'c' -> 0xffff5555;
      case 'd' -> 0xffff55ff;
      case 'e' -> 0xffffff55;
      case 'f', 'r' -> 0xffffffff;
      default -> null;
    };
  }

  /**
   * A segment holds either text or a sprite; the other field is null.
   */
  private record Segment(
      String text,
      int color,
      boolean bold,
      boolean italic,
      MinecraftTooltipSprite sprite) {
  }
}
