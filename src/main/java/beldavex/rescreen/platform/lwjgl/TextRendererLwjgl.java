package beldavex.rescreen.platform.lwjgl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;

import beldavex.rescreen.lang.Translation;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.platform.ITextRenderer;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.text.EmojiManager;
import beldavex.rescreen.text.StyledText;
import beldavex.rescreen.util.SimpleJsonParser;

/**
 * Implements the platform text renderer and owns every GL texture its providers create. Bitmap
 * fonts upload textures while the constructor runs, so construction needs a current GL context on
 * the calling thread.
 */
public class TextRendererLwjgl implements ITextRenderer {

    /**
     * Style applied to a whole string: draw prefixes §l, §o or both, while width only checks
     * whether the style is bold.
     */
    public enum FontStyle { REGULAR, BOLD, ITALIC, BOLD_ITALIC }

    /**
     * U+FFFD, the replacement character. The constructor uses the first provider glyph for it as
     * the glyph drawn for any codepoint no provider covers.
     */
    public static final int DEFAULT_CHAR = 65533;
    /**
     * Shared instance created lazily by getTr; being public and non-final, it can also be assigned
     * directly.
     */
    public static TextRendererLwjgl tr;

    /**
     * A drawable character: getAdvance gives how many pixels the pen moves, and render draws at a
     * pen position while the text GL state is active.
     */
    private interface Glyph {
        int getAdvance(boolean bold);
        void render(float x, float y, boolean bold, boolean italic);
    }

    /**
     * Looks up glyphs by codepoint and returns null when it has none, so the caller can try the
     * next provider; close releases what it owns and does nothing by default.
     */
    private interface GlyphProvider extends AutoCloseable {
        Glyph getGlyph(int codepoint);
        @Override
        default void close() {}
    }

    /**
     * Codepoint to resolved glyph for the default chain. Unresolved codepoints are stored as
     * missingGlyph, so the chain is scanned only once per codepoint.
     */
    private final Map<Integer, Glyph> glyphCache = new HashMap<>();
    /**
     * Default chain in lookup order: the default font first, then the uniform font.
     */
    private final List<GlyphProvider> providers = new ArrayList<>();
    private final Glyph missingGlyph;

    /**
     * Line height in pixels, used only to place the strikethrough and underline bars.
     */
    public int fontHeight = 9;

    /**
     * Font object to the provider loaded from its JSON; fonts that fail to load get no entry, see
     * resolveFontProvider.
     */
    private final Map<Object, GlyphProvider> customFontProviders = new HashMap<>();

    /**
     * For each custom provider instance, codepoint to glyph, including glyphs that came from the
     * default chain as a fallback.
     */
    private final Map<Object, Map<Integer, Glyph>> customGlyphCaches = new HashMap<>();

    /**
     * Nesting depth of beginBatch calls; while it is above zero, render and renderWithProviders
     * skip their own GL state setup and teardown.
     */
    private int batchDepth = 0;

    private static final int[] OBFUSCATION_POOL = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".chars().toArray();

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    /**
     * Parses '&' legacy codes, including hex colors written as &x followed by six &-prefixed
     * digits.
     */
    private static final LegacyComponentSerializer LEGACY_TEXT = LegacyComponentSerializer.builder()
            .character('&')
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();
    /**
     * Same format with the section sign, which is the only form render parses.
     */
    private static final LegacyComponentSerializer SECTION_TEXT = LegacyComponentSerializer.builder()
            .character(LegacyComponentSerializer.SECTION_CHAR)
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();
    private final java.util.Random obfuscationRandom = new java.util.Random();

    public TextRendererLwjgl() {
        EmojiManager.load();
        // Both fonts are read and their textures uploaded here; a missing resource makes
        // getResource throw and construction fails.
        providers.add(loadProvider(fromJSON(getResource("assets/minecraft/font/default.json"))));
        providers.add(loadProvider(fromJSON(getResource("assets/minecraft/font/uniform.json"))));

        // Queried only after both providers exist. If neither provider has U+FFFD, an 8-pixel
        // SpaceGlyph is used instead.
        this.missingGlyph = providers.stream()
                .map(p -> p.getGlyph(DEFAULT_CHAR))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(new SpaceGlyph(8));
    }

    /**
     * Batches multiple text draw calls so the text GL state is set up once
     * for the whole batch instead of once per draw call.
     * Without a batch every draw sets up and restores its own state.
     */
    public void beginBatch() {
        // Only the outermost call sets up state; for example begin, begin, end, end sets up once
        // and tears down once.
        if (batchDepth++ == 0) beginTextState();
    }

    /** End a batch started with {@link #beginBatch()}. */
    public void endBatch() {
        // An unmatched end is ignored, so the depth never drops below zero.
        if (batchDepth <= 0) return;
        if (--batchDepth == 0) endTextState();
    }

    /**
     * Creates the shared renderer on the first call, which must run with a current GL context
     * because construction uploads textures.
     */
    public static TextRendererLwjgl getTr() {
        if (tr == null) {
            tr = new TextRendererLwjgl();
        }
        return tr;
    }

    @Override
    public void draw(String text, int x, int y, int color, boolean shadow) {
        draw(text, x, y, color, shadow, FontStyle.REGULAR);
    }

    @Override
    public void draw(IDrawContext ctx, String text, int x, int y, int color, boolean shadow) {
        // The draw context is not used; drawing goes straight to GL.
        draw(text, x, y, color, shadow, FontStyle.REGULAR);
    }

    public void draw(String text, int x, int y, int color, boolean shadow, FontStyle style) {
        String processedText = EmojiManager.translate(text);
        String formattedText = processedText;
        // Style codes are prefixed to the text. A color code later in the text clears them again,
        // because render resets formatting on every color code.
        if (style == FontStyle.BOLD) formattedText = "§l" + processedText;
        if (style == FontStyle.ITALIC) formattedText = "§o" + processedText;
        if (style == FontStyle.BOLD_ITALIC) formattedText = "§l§o" + processedText;

        render(formattedText, x, y, color, shadow);
    }

    @Override
    public void drawRichText(String text, int x, int y, int color, boolean shadow) {
        // Converts MiniMessage or legacy markup into section codes first, then renders it like
        // plain formatted text.
        render(richText(text), x, y, color, shadow);
    }

    private String richText(String text) {
        // Section signs become ampersands, so both legacy syntaxes go through one parser; null
        // becomes empty.
        String normalized = text == null ? "" : text.replace(LegacyComponentSerializer.SECTION_CHAR, LegacyComponentSerializer.AMPERSAND_CHAR);
        // Only text that holds both angle brackets is tried as MiniMessage, and any parse
        // exception falls through to the legacy '&' parser.
        if (normalized.indexOf('<') >= 0 && normalized.indexOf('>') >= 0) {
            try {
                // The parsed result is serialized back to section codes, the only syntax render
                // understands.
                return SECTION_TEXT.serialize(MINI_MESSAGE.deserialize(normalized));
            } catch (Exception ignored) {
            }
        }
        return SECTION_TEXT.serialize(LEGACY_TEXT.deserialize(normalized));
    }

    /**
     * Saves the affected GL state and configures alpha-blended texturing modulated by the current
     * color. Each call must be paired with endTextState, because the attribute push has to be
     * popped.
     */
    private void beginTextState() {
        // A single pushed attrib block restores blend/texture/scissor state on pop.
        GL11.glPushAttrib(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_CURRENT_BIT | GL11.GL_ENABLE_BIT | GL11.GL_TEXTURE_BIT | GL11.GL_SCISSOR_BIT);
        GL11.glEnable(GL11.GL_BLEND);
        // Color channels use standard alpha blending, while destination alpha becomes src + dst ×
        // (1 − src alpha).
        GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        // MODULATE multiplies texels by glColor, so white glyph texels take the text color, and
        // emoji keep their colors under white.
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
        // Discard (nearly) fully transparent texels.
        GL11.glEnable(GL11.GL_ALPHA_TEST);
        GL11.glAlphaFunc(GL11.GL_GREATER, 0.01f);
    }

    private void endTextState() {
        GL11.glDisable(GL11.GL_ALPHA_TEST);
        GL11.glPopAttrib();
    }

    /**
     * Draws one line from left to right. Format codes change state and take no width; every other
     * code point is drawn and moves the pen by its advance.
     */
    private void render(String text, float x, float y, int color, boolean shadow) {
        // Null or empty text draws nothing and touches no GL state.
        if (text == null || text.isEmpty()) return;

        // Inside a batch, beginBatch has already set up the state.
        boolean batched = batchDepth > 0;
        if (!batched) beginTextState();

        // The pen position is kept in whole pixels; the fractional part of x is dropped.
        int currentX = (int) x;
        int currentColor = color;
        boolean bold = false, italic = false, strikethrough = false, underline = false, obfuscated = false;

        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);

            // A trailing section sign, or one followed by a character none of the branches below
            // matches, falls through and is drawn as an ordinary glyph.
            if (cp == '§' && i + 1 < text.length()) {
                char formatChar = Character.toLowerCase(text.charAt(i + 1));
                if ((formatChar >= '0' && formatChar <= '9') || (formatChar >= 'a' && formatChar <= 'f')) {
                    currentColor = getMinecraftColor(formatChar, color);
                    bold = italic = strikethrough = underline = obfuscated = false;
                    i += 2; continue;
                } else if (formatChar == 'x') {
                    // §x + 6 × (§ + hex) = 14 chars
                    if (i + 13 < text.length()) {
                        // The check i + 13 < length guarantees that all 14 characters exist before
                        // they are read. For example, §x§f§f§0§0§8§0 builds 0xFF0080 and sets the
                        // color to 0xFFFF0080, which is always fully opaque.
                        int hex = 0;
                        int p = i + 2;
                        boolean ok = true;
                        for (int k = 0; k < 6; k++) {
                            if (text.charAt(p) != '§') { ok = false; break; }
                            char hc = text.charAt(p + 1);
                            // Character.digit accepts hex digits in both upper and lower case.
                            int val = Character.digit(hc, 16);
                            if (val < 0) { ok = false; break; }
                            hex = (hex << 4) | val;
                            p += 2;
                        }
                        if (ok) {
                            currentColor = 0xFF000000 | hex;
                            bold = italic = strikethrough = underline = obfuscated = false;
                            i = p; // skip the entire sequence
                            continue;
                        }
                    }
                    // malformed hex – skip the format code
                    i += 2;
                    continue;
                } else if (formatChar == 'l') { bold = true; i += 2; continue; }
                else if (formatChar == 'o' || formatChar == 'i') { italic = true; i += 2; continue; }
                else if (formatChar == 'm') { strikethrough = true; i += 2; continue; }
                else if (formatChar == 'n') { underline = true; i += 2; continue; }
                else if (formatChar == 'k') { obfuscated = true; i += 2; continue; }
                else if (formatChar == 'r') {
                    // Reset returns to the color passed into the call, not to white.
                    currentColor = color; bold = italic = strikethrough = underline = obfuscated = false;
                    i += 2; continue;
                }
            }

            // Never null, because unknown codepoints resolve to missingGlyph.
            Glyph glyph = getGlyph(cp);

            if (obfuscated) {
                int ocp = obfuscateCodepoint(glyph, bold);
                if (ocp != -1) {
                    glyph = getGlyph(ocp);
                }
            }

            int charWidth = glyph.getAdvance(bold);

            if (shadow) {
                // The shadow keeps a quarter of each channel and the original alpha. Masking with
                // 0xFCFCFC clears the low two bits, so the shift cannot carry between channels;
                // for example 0xFFFFFFFF gives 0xFF3F3F3F.
                int shadowColor = (currentColor & 0xFCFCFC) >> 2 | (currentColor & 0xFF000000);
                // The shadow is drawn first, one pixel down and right, so the glyph covers it.
                renderGlyph(glyph, currentX + 1, y + 1, shadowColor, bold, italic);
            }

            renderGlyph(glyph, currentX, y, currentColor, bold, italic);

            // With fontHeight 9, strikethrough covers y+4.5 to y+5.5 and underline covers y+8 to
            // y+9. Both span the full advance, including the spacing pixel.
            if (strikethrough)
                drawDecoration(currentX, y + fontHeight / 2.0f, currentX + charWidth, y + fontHeight / 2.0f + 1, currentColor);
            if (underline)
                drawDecoration(currentX, y + fontHeight - 1, currentX + charWidth, y + fontHeight, currentColor);

            currentX += charWidth;
            // Advances by one or two chars, so a surrogate pair counts as a single code point.
            i += Character.charCount(cp);
        }

        if (!batched) endTextState();
    }

    /**
     * Draws {@link StyledText} with its own font. Glyphs are looked up in that
     * font's provider first; if it has none for a codepoint, the default
     * provider chain is used as a fallback.
     *
     * <p>Any other object is drawn as its plain string value.
     */
	@Override
    public void drawStyled(IDrawContext ctx, Object text, int x, int y, int color, boolean shadow) {
		if (text instanceof StyledText st) {
			// The StyledText's own color is used and the color argument is ignored; a zero alpha
			// byte skips drawing entirely.
			if ((st.color >> 24 & 0xFF) == 0) return; // fully transparent
			
			// Null when the font is null or failed to load; only the default chain is used then.
			GlyphProvider fontProvider = resolveFontProvider(st.font);
			String processed = EmojiManager.translate(st.text);
			renderWithProviders(processed, x, y, st.color, shadow, fontProvider);
		} else {
			draw(ctx, String.valueOf(text), x, y, color, shadow);
		}
	}

    /**
     * Same scan as render, except that glyph lookups go to the given provider first and fall back
     * to the default chain.
     */
    private void renderWithProviders(String text, float x, float y, int color, boolean shadow, GlyphProvider primaryProvider) {
        if (text == null || text.isEmpty()) return;

        boolean batched = batchDepth > 0;
        if (!batched) beginTextState();

        int currentX = (int) x;
        int currentColor = color;
        boolean bold = false, italic = false, strikethrough = false, underline = false, obfuscated = false;

        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);

            if (cp == '§' && i + 1 < text.length()) {
                char formatChar = Character.toLowerCase(text.charAt(i + 1));
                if ((formatChar >= '0' && formatChar <= '9') || (formatChar >= 'a' && formatChar <= 'f')) {
                    currentColor = getMinecraftColor(formatChar, color);
                    bold = italic = strikethrough = underline = obfuscated = false;
                    i += 2; continue;
                } else if (formatChar == 'x') {
                    // §x + 6 × (§ + hex) = 14 chars
                    if (i + 13 < text.length()) {
                        int hex = 0;
                        int p = i + 2;
                        // hex is set to -1 as a failure flag. Valid results are at most 0xFFFFFF,
                        // so they stay non-negative.
                        for (int k = 0; k < 6; k++) {
                            if (text.charAt(p) != '§') { hex = -1; break; }
                            char hc = text.charAt(p + 1);
                            int val = Character.digit(hc, 16);
                            if (val < 0) { hex = -1; break; }
                            hex = (hex << 4) | val;
                            p += 2;
                        }
                        if (hex >= 0) {
                            currentColor = 0xFF000000 | hex;
                            bold = italic = strikethrough = underline = obfuscated = false;
                            i = p; // skip the entire sequence
                            continue;
                        }
                    }
                    // malformed hex – skip the format code
                    i += 2;
                    continue;
                } else if (formatChar == 'l') { bold = true; i += 2; continue; }
                else if (formatChar == 'o' || formatChar == 'i') { italic = true; i += 2; continue; }
                else if (formatChar == 'm') { strikethrough = true; i += 2; continue; }
                else if (formatChar == 'n') { underline = true; i += 2; continue; }
                else if (formatChar == 'k') { obfuscated = true; i += 2; continue; }
                else if (formatChar == 'r') {
                    currentColor = color; bold = italic = strikethrough = underline = obfuscated = false;
                    i += 2; continue;
                }
            }

            int renderCp = cp;
            Glyph glyph = getGlyphFromProviders(cp, primaryProvider);

            if (obfuscated) {
                int ocp = obfuscateCodepointForProviders(glyph, bold, primaryProvider);
                if (ocp != -1) {
                    renderCp = ocp;
                    glyph = getGlyphFromProviders(renderCp, primaryProvider);
                }
            }

            int charWidth = glyph.getAdvance(bold);

            if (shadow) {
                int shadowColor = (currentColor & 0xFCFCFC) >> 2 | (currentColor & 0xFF000000);
                renderGlyph(glyph, currentX + 1, y + 1, shadowColor, bold, italic);
            }

            renderGlyph(glyph, currentX, y, currentColor, bold, italic);

            if (strikethrough)
                drawDecoration(currentX, y + fontHeight / 2.0f, currentX + charWidth, y + fontHeight / 2.0f + 1, currentColor);
            if (underline)
                drawDecoration(currentX, y + fontHeight - 1, currentX + charWidth, y + fontHeight, currentColor);

            currentX += charWidth;
            i += Character.charCount(cp);
        }

        if (!batched) endTextState();
    }

    /**
     * Tries up to 20 random pool characters and returns the first whose advance matches the
     * original at the same boldness. For example, an advance of 6 accepts any pool character with
     * a 5-pixel-wide glyph. Returns -1 when no attempt matches.
     */
    private int obfuscateCodepoint(Glyph original, boolean bold) {
        int targetAdvance = original.getAdvance(bold);

        for (int attempts = 0; attempts < 20; attempts++) {
            int idx = obfuscationRandom.nextInt(OBFUSCATION_POOL.length);
            int cp = OBFUSCATION_POOL[idx];

            Glyph g = getGlyph(cp);
            if (g != null && g != missingGlyph && g.getAdvance(bold) == targetAdvance) {
                return cp;
            }
        }
        return -1; // signals that we should keep the original glyph
    }

    private int obfuscateCodepointForProviders(Glyph original, boolean bold, GlyphProvider primary) {
        int targetAdvance = original.getAdvance(bold);

        for (int attempts = 0; attempts < 20; attempts++) {
            int idx = obfuscationRandom.nextInt(OBFUSCATION_POOL.length);
            int cp = OBFUSCATION_POOL[idx];

            Glyph g = getGlyphFromProviders(cp, primary);
            if (g != null && g != missingGlyph && g.getAdvance(bold) == targetAdvance) {
                return cp;
            }
        }
        return -1;
    }

    /**
     * Draws a solid quad in the given ARGB color. Texturing is switched off so the bound glyph
     * texture does not affect the quad, then switched back on because the text state expects it.
     */
    private void drawDecoration(float x1, float y1, float x2, float y2, int color) {
        float r = ((color >> 16) & 0xFF) / 255.0f;
        float g = ((color >> 8) & 0xFF) / 255.0f;
        float b = (color & 0xFF) / 255.0f;
        float a = ((color >> 24) & 0xFF) / 255.0f;

        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glColor4f(r, g, b, a);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2f(x1, y1);
        GL11.glVertex2f(x2, y1);
        GL11.glVertex2f(x2, y2);
        GL11.glVertex2f(x1, y2);
        GL11.glEnd();
        GL11.glEnable(GL11.GL_TEXTURE_2D);
    }

    /**
     * Sets the current GL color from ARGB, which MODULATE multiplies into the glyph's texels, then
     * lets the glyph emit its own quads.
     */
    private void renderGlyph(Glyph glyph, float x, float y, int color, boolean bold, boolean italic) {
        float r = ((color >> 16) & 0xFF) / 255.0f;
        float g = ((color >> 8) & 0xFF) / 255.0f;
        float b = (color & 0xFF) / 255.0f;
        float a = ((color >> 24) & 0xFF) / 255.0f;
        GL11.glColor4f(r, g, b, a);

        glyph.render(x, y, bold, italic);
    }

    @Override
    public int getWidth(String text) {
        // Measures the text as regular weight; italic never changes width.
        return getWidthInternal(text, false);
    }
    @Override
    public int getWidth(String text, TextRenderer.FontStyle fontStyle) {
        // Only boldness affects width, so BOLD and BOLD_ITALIC start the scan bold.
        return getWidthInternal(text, fontStyle == TextRenderer.FontStyle.BOLD || fontStyle == TextRenderer.FontStyle.BOLD_ITALIC);
    }
    public int getWidth(String text, FontStyle style) {
        return getWidthInternal(text, style == FontStyle.BOLD || style == FontStyle.BOLD_ITALIC);
    }

    /**
     * @return the width of the string, measured with the given font
     */
	@Override
    public int getWidth(String text, Object font) {
        // Resolve translation keys before measuring
        String translatedText = Translation.translatable(text);
        // Translation keys are resolved first; null or empty text measures 0.
        if (translatedText == null || translatedText.isEmpty()) return 0;

        String processed = EmojiManager.translate(translatedText);
        GlyphProvider primary = resolveFontProvider(font);

        int width = 0;
        boolean bold = false;

        // Mirrors the scan in renderWithProviders without drawing, and format codes add no width.
        for (int i = 0; i < processed.length(); ) {
            int cp = processed.codePointAt(i);

            if (cp == '§' && i + 1 < processed.length()) {
                char f = Character.toLowerCase(processed.charAt(i + 1));
                if ((f >= '0' && f <= '9') || (f >= 'a' && f <= 'f')) { bold = false; i += 2; continue; }
                // A §x sequence is skipped as 14 characters whenever that many remain, without
                // checking its digits.
                if (f == 'x' && i + 13 < processed.length()) { i += 14; bold = false; continue; }
                if (f == 'l') { bold = true; i += 2; continue; }
                if (f == 'k') { i += 2; continue; } // ignore
                if (f == 'r') { bold = false; i += 2; continue; }
                i += 2; continue;
            }

            Glyph g = getGlyphFromProviders(cp, primary);
            width += g.getAdvance(bold);
            i += Character.charCount(cp);
        }
        return width;
    }

    /**
     * Sums glyph advances from the default chain, tracking only bold because no other format
     * changes advances. For example, with 5-pixel-wide glyphs "§lab" measures 7 + 7 = 14, while
     * "ab" measures 12.
     */
    private int getWidthInternal(String text, boolean initialBold) {
        // If text looks like a translation key, replace with translated value
        String translatedText = Translation.translatable(text);
        if (translatedText == null || translatedText.isEmpty()) {
            return 0;
        }

        String processed = EmojiManager.translate(translatedText);
        int width = 0;
        boolean bold = initialBold;

        for (int i = 0; i < processed.length(); ) {
            int cp = processed.codePointAt(i);
            if (cp == '§' && i + 1 < processed.length()) {
                char f = Character.toLowerCase(processed.charAt(i + 1));
                // colour codes
                if ((f >= '0' && f <= '9') || (f >= 'a' && f <= 'f')) { bold = false; i += 2; continue; }
                // §x hex colour
                if (f == 'x' && i + 13 < processed.length()) { i += 14; bold = false; continue; }
                // bold code
                if (f == 'l') { bold = true; i += 2; continue; }
                // obfuscated code – no width
                if (f == 'k') { i += 2; continue; }
                // reset
                if (f == 'r') { bold = false; i += 2; continue; }
                // strip any other format code
                i += 2; continue;
            }
            // Uses the default chain only; widths in a custom font come from getWidth(String,
            // Object).
            Glyph g = getGlyph(cp);
            width += g.getAdvance(bold);
            i += Character.charCount(cp);
        }
        return width;
    }

    /**
     * Returns the longest prefix of the translated text whose regular-weight width fits, keeping
     * every format code it passes. For example, with width 10 and two 5-pixel-wide glyphs (advance
     * 6 each), the first glyph fits at 6 and the second would reach 12, so one glyph is kept.
     */
    @Override
    public String trimToWidth(String text, int width) {
        // Also allow translation‑key awareness
        String translatedText = Translation.translatable(text);
        if (translatedText == null || translatedText.isEmpty()) {
            return "";
        }

        String processed = EmojiManager.translate(translatedText);
        // Quick check on the translated/processed string
        if (getWidthInternal(processed, false) <= width) return processed;

        // Bold state is tracked, so codes inside the text still change the advances being counted.
        StringBuilder sb = new StringBuilder();
        int currentWidth = 0;
        boolean bold = false;

        for (int i = 0; i < processed.length(); ) {
            int cp = processed.codePointAt(i);
            if (cp == '§' && i + 1 < processed.length()) {
                char f = Character.toLowerCase(processed.charAt(i+1));
                // adjust bold state
                if (f == 'l') bold = true;
                else if ((f >= '0' && f <= '9') || (f >= 'a' && f <= 'f') || f == 'r' || f == 'x') bold = false;
                // append format code without width change
                if (f == 'x' && i + 13 < processed.length()) {
                    // A full §x sequence is copied whole, so the hex color survives in the trimmed
                    // result.
                    sb.append(processed, i, i + 14);
                    i += 14;
                } else {
                    // Any other code is copied as its two characters, including a §x too short to
                    // hold a full color.
                    sb.append('§').append(processed.charAt(i + 1));
                    i += 2;
                }
                continue;
            }

            Glyph g = getGlyph(cp);
            int charWidth = g.getAdvance(bold);
            // Stops at the first glyph that would overflow, even if later glyphs are narrower.
            if (currentWidth + charWidth > width) {
                // A trailing space is dropped from the cut text.
                if (!sb.isEmpty() && sb.charAt(sb.length() - 1) == ' ') {
                    sb.deleteCharAt(sb.length() - 1);
                }
                return sb.toString();
            }
            sb.appendCodePoint(cp);
            currentWidth += charWidth;
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    /**
     * The first provider in the default chain that has a glyph wins. The result, missingGlyph
     * included, is cached per codepoint.
     */
    private Glyph getGlyph(int codepoint) {
        return glyphCache.computeIfAbsent(codepoint, cp -> {
            for (GlyphProvider provider : providers) {
                Glyph glyph = provider.getGlyph(cp);
                if (glyph != null) return glyph;
            }
            return missingGlyph;
        });
    }

    /**
     * A null primary means the default font; otherwise results are cached per provider instance.
     */
    private Glyph getGlyphFromProviders(int codepoint, GlyphProvider primary) {
        if (primary == null) {
            return getGlyph(codepoint);   // fall back to default chain (still cached)
        }
        // Per‑glyph cache for the custom provider
        Map<Integer, Glyph> cache = customGlyphCaches.computeIfAbsent(primary, k -> new HashMap<>());
        Glyph cached = cache.get(codepoint);
        if (cached != null) return cached;

        Glyph glyph = primary.getGlyph(codepoint);
        // The fallback queries the default providers directly rather than glyphCache, and the
        // result is cached only in this custom provider's map.
        if (glyph == null) {
            // If the custom font doesn’t have it, try the default providers
            for (GlyphProvider provider : providers) {
                glyph = provider.getGlyph(codepoint);
                if (glyph != null) break;
            }
        }
        if (glyph == null) glyph = missingGlyph;           // never null

        cache.put(codepoint, glyph);
        return glyph;
    }
    /**
     * Maps a lowercased color code character to an opaque ARGB color; any other character returns
     * defaultColor.
     */
    private static int getMinecraftColor(char c, int defaultColor) {
        return switch (c) {
            case '0' -> 0xFF000000;
            case '1' -> 0xFF0000AA;
            case '2' -> 0xFF00AA00;
            case '3' -> 0xFF00AAAA;
            case '4' -> 0xFFAA0000;
            case '5' -> 0xFFAA00AA;
            case '6' -> 0xFFFFAA00;
            case '7' -> 0xFFAAAAAA;
            case '8' -> 0xFF555555;
            case '9' -> 0xFF5555FF;
            case 'a' -> 0xFF55FF55;
            case 'b' -> 0xFF55FFFF;
            case 'c' -> 0xFFFF5555;
            case 'd' -> 0xFFFF55FF;
            case 'e' -> 0xFFFFFF55;
            case 'f' -> 0xFFFFFFFF;
            default -> defaultColor;
        };
    }

    /**
     * Tries the path as an absolute resource of this class, then through the class loader without
     * the leading slash. Throws RuntimeException if both fail, and the caller must close the
     * returned stream.
     */
    private static InputStream getResource(String path) {
        // For example, "assets/x.json" becomes "/assets/x.json", because Class.getResourceAsStream
        // treats a path without a slash as relative to this class's package.
        String absolutePath = path.startsWith("/") ? path : "/" + path;
        InputStream stream = TextRendererLwjgl.class.getResourceAsStream(absolutePath);
        if (stream == null) {
            // The class loader expects paths without a leading slash
            stream = TextRendererLwjgl.class.getClassLoader().getResourceAsStream(path.startsWith("/") ? path.substring(1) : path);
        }
        if (stream == null) {
            throw new RuntimeException("Failed to load resource: '" + path + "'. Make sure it's in the classpath.");
        }
        return stream;
    }

	/**
	 * Parses a simplified JSON structure directly from an InputStream.
	 * @param inputStream The stream to read the JSON from. Must not be null.
	 * @return A map representing the parsed JSON.
	 * @throws NullPointerException if inputStream is null.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> fromJSON(InputStream inputStream) {
		Objects.requireNonNull(inputStream, "InputStream for fromJSON must not be null");
		// The \A delimiter makes the whole stream one token, and an empty stream yields "".
		// Closing the scanner also closes the stream.
		try (Scanner scanner = new Scanner(inputStream, StandardCharsets.UTF_8).useDelimiter("\\A")) {
			String jsonString = scanner.hasNext() ? scanner.next() : "";
			return new SimpleJsonParser(jsonString).parse();
		}
	}

    /**
     * Builds a ProviderSet from a font JSON's "providers" list, so lookup order within the font
     * follows the sorted list.
     */
    @SuppressWarnings("unchecked")
    private static GlyphProvider loadProvider(Map<String, Object> json) {
        List<Map<String, Object>> providersJson = (List<Map<String, Object>>) json.get("providers");

        if (providersJson != null) {
            // Sorts the list in place: emoji bitmaps first, then other bitmaps, then all other
            // types. List.sort is stable, so entries of equal rank keep their JSON order.
            providersJson.sort((p1, p2) -> {
                String type1 = (String) p1.get("type");
                String type2 = (String) p2.get("type");
                String file1 = (String) p1.getOrDefault("file", "");
                String file2 = (String) p2.getOrDefault("file", "");

                boolean isEmoji1 = "bitmap".equals(type1) && file1.contains("emoji");
                boolean isEmoji2 = "bitmap".equals(type2) && file2.contains("emoji");

                if (isEmoji1 && !isEmoji2) return -1;
                if (!isEmoji1 && isEmoji2) return 1;

                boolean isBitmap1 = "bitmap".equals(type1);
                boolean isBitmap2 = "bitmap".equals(type2);
                if (isBitmap1 && !isBitmap2) return -1;
                if (!isBitmap1 && isBitmap2) return 1;

                return 0;
            });
        }

        List<GlyphProvider> subProviders = new ArrayList<>();
        for (Map<String, Object> providerData : providersJson) {
            String type = (String) providerData.get("type");
            // Types other than these four add no provider.
            switch (type) {
                case "bitmap" -> subProviders.add(new BitmapGlyphProvider(providerData));
                case "space" -> subProviders.add(new SpaceGlyphProvider(providerData));
                case "unihex" -> subProviders.add(new UnifontProvider(providerData));
                // A reference id "ns:path" loads assets/ns/font/path.json recursively and nests
                // its provider set. The id must contain a colon, or idParts[1] does not exist.
                case "reference" -> {
                    String id = (String) providerData.get("id");
                    String[] idParts = id.split(":", 2);
                    String namespace = idParts[0];
                    String idPath = idParts[1];
                    String resourcePath = "assets/" + namespace + "/font/" + idPath + ".json";
                    subProviders.add(loadProvider(fromJSON(getResource(resourcePath))));
                }
            }
        }
        return new ProviderSet(subProviders);
    }

    /**
     * Loads and caches the provider for a font id such as "namespace:name".
     *
     * @return the cached provider, or null if the font could not be loaded
     */
    private GlyphProvider resolveFontProvider(Object font) {
        if (font == null) return null;
        // When the lambda returns null, computeIfAbsent stores nothing, so a font that failed to
        // load is tried again on every call.
        return customFontProviders.computeIfAbsent(font, key -> {
            String id = String.valueOf(key);
            String path;
            if (id.contains(":")) {
                String[] parts = id.split(":", 2);
                // For example, "mymod:fancy" maps to assets/mymod/font/fancy.json.
                path = "assets/" + parts[0] + "/font/" + parts[1] + ".json";
            } else {
                // Without a colon, the id is a classpath path: "fonts/custom" becomes
                // "/fonts/custom.json".
                path = id.endsWith(".json") ? id : id + ".json";
                if (!path.startsWith("/")) path = "/" + path;
            }
            try {
                return loadProvider(fromJSON(getResource(path)));
            } catch (RuntimeException ignored) {
                return null;
            }
        });
    }

    /**
     * Combines providers into one: returns the first non-null glyph in list order and closes all
     * members together.
     */
    private static class ProviderSet implements GlyphProvider {
        private final List<GlyphProvider> providers;
        public ProviderSet(List<GlyphProvider> providers) { this.providers = providers; }
        @Override public Glyph getGlyph(int codepoint) {
            for (GlyphProvider p : providers) {
                Glyph g = p.getGlyph(codepoint);
                if (g != null) return g;
            }
            return null;
        }
        @Override public void close() { providers.forEach(GlyphProvider::close); }
    }

    /**
     * Cuts glyphs from a PNG sheet laid out as the grid given by the "chars" rows. It uploads one
     * texture per glyph, trimmed to its inked columns, and owns those textures until close.
     */
    private static class BitmapGlyphProvider implements GlyphProvider {
        private final Map<Integer, RenderableGlyph> glyphs = new HashMap<>();
        private final List<Integer> textureIds = new ArrayList<>();

        @SuppressWarnings("unchecked")
        public BitmapGlyphProvider(Map<String, Object> json) {
            // "file" is required. A path containing "emoji" keeps its colors and alpha; other
            // sheets are recolored to white.
            String resourceLocation = (String) json.get("file");
            boolean isEmoji = resourceLocation.contains("emoji");

            int colonIndex = resourceLocation.indexOf(':');
            String file;
            // Without a namespace, "font/ascii.png" resolves to
            // assets/minecraft/textures/font/ascii.png; with one, "ns:font/x" resolves to
            // assets/ns/textures/font/x.png.
            if (colonIndex == -1) {
                file = "assets/minecraft/textures/" + resourceLocation;
            } else {
                String namespace = resourceLocation.substring(0, colonIndex);
                String path = resourceLocation.substring(colonIndex + 1);
                file = "assets/" + namespace + "/textures/" + path;
            }
            if (!file.endsWith(".png")) {
                file = file + ".png";
            }

            // === DYNAMIC HEIGHT & GRID SIZE ===
            int ascent = ((Number) json.get("ascent")).intValue();
            // height limits how many rows of each cell are scanned and copied, and defaults to 8.
            int height = json.containsKey("height") ? ((Number) json.get("height")).intValue() : 8;
            List<String> chars = (List<String>) json.get("chars");

            try (InputStream stream = getResource(file)) {
                BufferedImage image = ImageIO.read(stream);
                int imgWidth = image.getWidth();
                int imgHeight = image.getHeight();

                // Grid columns = longest char string length
                int gridWidth = chars.stream().mapToInt(s -> s.codePointCount(0, s.length())).max().orElse(1);
                int gridHeight = chars.size();
                // An empty chars list yields no glyphs.
                if (gridHeight == 0) return;

                // Fixed cell size based on image dimensions
                int regionWidth = imgWidth / gridWidth;
                int regionHeight = imgHeight / gridHeight;

                for (int row = 0; row < chars.size(); row++) {
                    String rowChars = chars.get(row);
                    int chIndex = 0, colIndex = 0;
                    while (chIndex < rowChars.length()) {
                        int cp = rowChars.codePointAt(chIndex);
                        // Code point 0 marks an empty cell: it produces no glyph but still takes a
                        // column.
                        if (cp == 0) {
                            chIndex += Character.charCount(cp);
                            colIndex++;
                            continue;
                        }

                        int regionX = colIndex * regionWidth;
                        int regionY = row * regionHeight;

                        // Scan only the top N rows for alpha (N = height)
                        int top = 0, bottom = Math.min(height, regionHeight) - 1;
                        int left = -1, right = -1;

                        // Find leftmost non-transparent column in top rows
                        for (int x = 0; x < regionWidth; x++) {
                            boolean found = false;
                            for (int y = top; y <= bottom; y++) {
                                int argb = image.getRGB(regionX + x, regionY + y);
                                int a = (argb >> 24) & 0xFF;
                                if (a != 0) {
                                    left = x;
                                    found = true;
                                    break;
                                }
                            }
                            if (found) break;
                        }

                        // Find rightmost non-transparent column in top rows
                        for (int x = regionWidth - 1; x >= 0; x--) {
                            boolean found = false;
                            for (int y = top; y <= bottom; y++) {
                                int argb = image.getRGB(regionX + x, regionY + y);
                                int a = (argb >> 24) & 0xFF;
                                if (a != 0) {
                                    right = x;
                                    found = true;
                                    break;
                                }
                            }
                            if (found) break;
                        }

                        // Only the columns between left and right are kept, so the glyph's width
                        // and advance follow its ink. For example, ink in columns 1 to 5 of an
                        // 8-wide cell gives width 5 and advance 6.
                        if (left != -1 && right != -1) {
                            // Glyph exists and has content
                            int charWidth = Math.max(1, right - left + 1);
                            int charHeight = Math.min(height, regionHeight);

                            // Rows are copied from the top of the cell down to charHeight; rows
                            // are not trimmed the way columns are.
                            ByteBuffer rgba = BufferUtils.createByteBuffer(charWidth * charHeight * 4);
                            for (int sy = 0; sy < charHeight; sy++) {
                                for (int sx = 0; sx < charWidth; sx++) {
                                    int argb = image.getRGB(regionX + left + sx, regionY + sy);
                                    int a = (argb >> 24) & 0xFF;
                                    int r = (argb >> 16) & 0xFF;
                                    int g = (argb >> 8) & 0xFF;
                                    int b = argb & 0xFF;

                                    // Plain glyphs become white, with alpha forced to 0 or 255 at
                                    // a threshold of 128, so the GL color alone decides their
                                    // color.
                                    if (!isEmoji) {
                                        a = a >= 128 ? 255 : 0;
                                        r = g = b = 255;
                                    }

                                    rgba.put((byte) r).put((byte) g).put((byte) b).put((byte) a);
                                }
                            }
                            // flip sets the limit to the bytes written and the position to zero,
                            // so the upload reads from the start.
                            rgba.flip();

                            int tid = GlUtil.uploadRgbaTexture(charWidth, charHeight, rgba);
                            textureIds.add(tid);
                            // The UV coordinates span the whole texture because each glyph has its
                            // own texture.
                            glyphs.put(cp, new RenderableGlyph(tid, 0f, 0f, 1f, 1f, charWidth, charHeight, ascent));
                        } else if (!Character.isWhitespace(cp)) {
                            // Ghost glyph fallback
                            int tid = transparentAlphaTexture1x(height);
                            // The texture is tracked so close deletes it. The resulting 1-pixel
                            // glyph advances 2, and it shadows any later provider that has the
                            // same character.
                            textureIds.add(tid);
                            glyphs.put(cp, new RenderableGlyph(tid, 0f, 0f, 1f, 1f, 1, height, ascent));
                        }
                        // else: whitespace → no glyph
                        chIndex += Character.charCount(cp);
                        colIndex++;
                    }
                }
            } catch (IOException e) {
                // IO failures while reading the sheet abort provider creation, and with it the
                // whole font load.
                throw new RuntimeException("Failed to load bitmap font", e);
            }
        }

        // 1×height transparent alpha texture
        private int transparentAlphaTexture1x(int height) {
			ByteBuffer buf = BufferUtils.createByteBuffer(height * 4); // RGBA, all zero
			// putInt(0) writes one 4-byte transparent RGBA pixel per row of the 1-pixel-wide
			// image.
			for (int i = 0; i < height; i++) {
				buf.putInt(0); // 1×height, all-transparent black
			}
			buf.flip();
			return GlUtil.uploadRgbaTexture(1, height, buf);
		}

        @Override
        public Glyph getGlyph(int codepoint) { return glyphs.get(codepoint); }
        @Override
        public void close() {
            // Deletes every texture this provider created, which needs a current GL context; the
            // glyphs are removed with them.
            for (int id : textureIds) GL11.glDeleteTextures(id);
            textureIds.clear();
            glyphs.clear();
        }
    }

    /**
     * Creates invisible glyphs from the "advances" map: the first code point of each key gets that
     * key's value as its advance, so {" ": 4} makes the space 4 pixels wide. Empty keys are
     * ignored.
     */
    private static class SpaceGlyphProvider implements GlyphProvider {
        private final Map<Integer, Glyph> glyphs = new HashMap<>();

        @SuppressWarnings("unchecked")
        public SpaceGlyphProvider(Map<String, Object> json) {
            Map<String, Object> advances = (Map<String, Object>) json.get("advances");
            advances.forEach((key, value) -> {
                if (key != null && !key.isEmpty()) {
                    int cp = key.codePointAt(0);
                    // The advance is rounded when read, so 2.5 becomes 3 through Math.round.
                    glyphs.put(cp, new SpaceGlyph(((Number) value).floatValue()));
                }
            });
        }

        @Override
        public Glyph getGlyph(int codepoint) { return glyphs.get(codepoint); }
    }

    /**
     * Serves glyphs from .hex entries inside a zip, where each line maps a hex codepoint to a hex
     * bitmap. Textures are built lazily the first time a codepoint is requested.
     */
    private static class UnifontProvider implements GlyphProvider {
        private final Map<Integer, Glyph> cache = new HashMap<>();
        private final Map<Integer, String> hexData = new HashMap<>();
        /**
         * Shared across instances: a path recorded here is not read again by any later instance.
         */
        private static final Set<String> loadedFiles = new HashSet<>();
        private final int uniHeight;
        private final int uniAscent;

        @SuppressWarnings("unchecked")
        public UnifontProvider(Map<String, Object> json) {
            // A "minecraft:" prefix maps to the assets/minecraft/ folder, and ".zip" is appended
            // if missing.
            String hexFile = ((String) json.get("hex_file")).replace("minecraft:", "assets/minecraft/");
            if (!hexFile.endsWith(".zip")) hexFile += ".zip";

            // === READ UNIFONT HEIGHT & ASCENT ===
            uniHeight = json.containsKey("height") ? ((Number) json.get("height")).intValue() : 16;
            // Height defaults to 16 rows and ascent to 12, which puts the glyph top 5 pixels above
            // y in RenderableGlyph.render.
            uniAscent = json.containsKey("ascent") ? ((Number) json.get("ascent")).intValue() : 12;

            loadHexData(hexFile);
        }

        @Override
        public Glyph getGlyph(int codepoint) {
            // computeIfAbsent stores nothing for a null result. Codepoints absent from the hex
            // data are looked up again on each call, while present ones build their texture once.
            return cache.computeIfAbsent(codepoint, this::createGlyph);
        }

        // === CREATE GLYPH TRIMMED TO ITS INKED COLUMNS ===
        private Glyph createGlyph(int codepoint) {
            String hexString = hexData.get(codepoint);
            if (hexString == null) return null; // caller falls back to other providers

            // 32 hex digits mean 8 pixels per row, read 2 digits per row; otherwise rows are 16
            // pixels wide, read 4 digits per row.
            int fullWidth = hexString.length() == 32 ? 8 : 16;
            int height = uniHeight;

            // Parse into a temporary alpha buffer
            byte[] rowBytes = new byte[fullWidth * height];
            int idx = 0;
            // Bits are read most significant first, so bit 7 is the leftmost pixel, and set bits
            // become alpha 0xFF.
            for (int row = 0; row < height; row++) {
                if (fullWidth == 8) {
                    int startIdx = row * 2;
                    int byteVal = Integer.parseInt(hexString.substring(startIdx, startIdx + 2), 16);
                    for (int bit = 7; bit >= 0; bit--) {
                        boolean pixel = ((byteVal >> bit) & 1) != 0;
                        rowBytes[idx++] = pixel ? (byte)0xFF : 0;
                    }
                } else {
                    int startIdx = row * 4;
                    // Rows past the end of the data are left blank.
                    if (startIdx + 3 < hexString.length()) {
                        int leftByte = Integer.parseInt(hexString.substring(startIdx, startIdx + 2), 16);
                        int rightByte = Integer.parseInt(hexString.substring(startIdx + 2, startIdx + 4), 16);
                        for (int bit = 7; bit >= 0; bit--) {
                            boolean pixel = ((leftByte >> bit) & 1) != 0;
                            rowBytes[idx++] = pixel ? (byte)0xFF : 0;
                        }
                        for (int bit = 7; bit >= 0; bit--) {
                            boolean pixel = ((rightByte >> bit) & 1) != 0;
                            rowBytes[idx++] = pixel ? (byte)0xFF : 0;
                        }
                    } else {
                        for (int k = 0; k < 16; k++) rowBytes[idx++] = 0;
                    }
                }
            }

            // Finds the first and last columns with any set pixel across all rows, so the glyph
            // can be trimmed horizontally.
            int left = -1, right = -1;
            for (int x = 0; x < fullWidth; x++) {
                boolean found = false;
                for (int y = 0; y < height; y++) {
                    if (rowBytes[y * fullWidth + x] != 0) {
                        left = x;
                        found = true;
                        break;
                    }
                }
                if (found) break;
            }
            for (int x = fullWidth - 1; x >= 0; x--) {
                boolean found = false;
                for (int y = 0; y < height; y++) {
                    if (rowBytes[y * fullWidth + x] != 0) {
                        right = x;
                        found = true;
                        break;
                    }
                }
                if (found) break;
            }

            // For example, ink in columns 2 to 6 of an 8-wide row gives a 5-wide texture and an
            // advance of 6.
            if (left != -1 && right != -1) {
                int width = Math.max(1, right - left + 1);
                ByteBuffer buffer = BufferUtils.createByteBuffer(width * height * 4);
                for (int y = 0; y < height; y++) {
                    for (int x = left; x <= right; x++) {
                        byte val = rowBytes[y * fullWidth + x];
                        // The color is white and the bit becomes alpha, so the text color tints
                        // the glyph.
                        buffer.put((byte)0xFF).put((byte)0xFF).put((byte)0xFF).put(val);
                    }
                }
                buffer.flip();
                int textureId = GlUtil.uploadRgbaTexture(width, height, buffer);
                return new RenderableGlyph(textureId, 0f, 0f, 1f, 1f, width, height, uniAscent);
            } else {
                // Ghost glyph
                int width = 1;
                // A blank glyph gets a 1-pixel transparent texture, so it still advances 2. A
                // freshly created buffer already has position zero and its full length as limit,
                // so it is uploaded without a flip.
                ByteBuffer empty = BufferUtils.createByteBuffer(width * height * 4);
                int textureId = GlUtil.uploadRgbaTexture(width, height, empty);
                return new RenderableGlyph(textureId, 0f, 0f, 1f, 1f, width, height, uniAscent);
            }
        }

        /**
         * Reads every .hex entry in the zip fully into a string and parses it. The path is marked
         * as loaded before reading, so a failed read is not retried.
         */
        private void loadHexData(String path) {
            if (loadedFiles.contains(path)) return;
            loadedFiles.add(path);

            try (ZipInputStream zis = new ZipInputStream(getResource(path))) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    if (!entry.isDirectory() && entry.getName().endsWith(".hex")) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int len;
                        // The loop ends at the end of the current entry, after which getNextEntry
                        // moves on to the next one.
                        while ((len = zis.read(buffer)) > 0) {
                            bos.write(buffer, 0, len);
                        }
                        String content = bos.toString(StandardCharsets.UTF_8);
                        parseHexContent(content, entry.getName());
                    }
                }
            } catch (IOException e) {
                // IO errors are only logged; the provider keeps whatever was parsed before the
                // error.
                System.err.println("Could not load Unifont data from " + path + ": " + e.getMessage());
            }
            System.out.println("Total loaded hex entries: " + hexData.size());
        }

        private void parseHexContent(String content, String fileName) {
            // Lines are trimmed, so a trailing carriage return from CRLF line endings does not
            // break parsing.
            String[] lines = content.split("\n");
            int parsed = 0;
            for (String line : lines) {
                String ln = line.trim();
                if (ln.isEmpty() || ln.startsWith("#")) continue;
                int colonIndex = ln.indexOf(':');
                // Lines without a colon are skipped. For example, "0041:" followed by 32 hex
                // digits defines an 8-pixel-wide glyph for 'A'.
                if (colonIndex != -1) {
                    String codepointStr = ln.substring(0, colonIndex).trim();
                    String hexString = ln.substring(colonIndex + 1).trim();
                    // Accept 32 hex chars (8×16 half-width) or 64 (16×16 full-width)
                    if (hexString.length() == 32 || hexString.length() == 64) {
                        try {
                            int codepoint = Integer.parseInt(codepointStr, 16);
                            // The first definition of a codepoint wins, across all .hex entries in
                            // zip order.
                            if (!hexData.containsKey(codepoint)) {
                                hexData.put(codepoint, hexString);
                                parsed++;
                            }
                        } catch (NumberFormatException ignored) {}
                    }
                }
            }
            System.out.println("Parsed " + parsed + " new entries from " + fileName);
        }


        @Override
        public void close() {
            // Only glyphs already created own textures; the hex strings are cleared as well.
            cache.values().forEach(glyph -> {
                if (glyph instanceof RenderableGlyph) {
                    GL11.glDeleteTextures(((RenderableGlyph) glyph).textureId);
                }
            });
            cache.clear();
            hexData.clear();
        }
    }

    /**
     * Invisible glyph that only moves the pen; bold does not widen it.
     */
    private static class SpaceGlyph implements Glyph {
        private final float advance;
        public SpaceGlyph(float advance) { this.advance = advance; }
        @Override public int getAdvance(boolean bold) { return Math.round(advance); }
        @Override public void render(float x, float y, boolean bold, boolean italic) { /* Do nothing */ }
    }

    /**
     * A textured quad of width × height pixels, positioned by its ascent; its advance adds a
     * 1-pixel gap, or 2 pixels when bold.
     */
    private static class RenderableGlyph implements Glyph {
        final int textureId;
        final float u0, v0, u1, v1;
        final int width, height, ascent;
        public RenderableGlyph(int textureId, float u0, float v0, float u1, float v1, int width, int height, int ascent) {
            this.textureId = textureId; this.u0 = u0; this.v0 = v0; this.u1 = u1; this.v1 = v1;
            this.width = width; this.height = height; this.ascent = ascent;
        }
        /**
         * For example, a 5-pixel-wide glyph advances 6, or 7 when bold, because bold draws the
         * glyph a second time one pixel to the right.
         */
        @Override
        public int getAdvance(boolean bold) { return width + (bold ? 2 : 1); }

        /**
         * Italic shifts only the top edge one pixel right, which slants the glyph. The vertices
         * must be emitted inside glBegin(GL_QUADS).
         */
        private void drawQuad(float x, float y, boolean italic) {
            float x1Top = x, x2Top = x + width, x2Bot = x + width;
            if (italic) { x1Top += 1f; x2Top += 1f; }
            float y2 = y + height;
            GL11.glTexCoord2f(u0, v0); GL11.glVertex2f(x1Top, y);
            GL11.glTexCoord2f(u1, v0); GL11.glVertex2f(x2Top, y);
            GL11.glTexCoord2f(u1, v1); GL11.glVertex2f(x2Bot, y2);
            GL11.glTexCoord2f(u0, v1); GL11.glVertex2f(x, y2);
        }

        @Override
        public void render(float x, float y, boolean bold, boolean italic) {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
            // Glyphs are aligned so that an ascent of 7 puts the top at y, and an ascent of 12
            // puts it 5 pixels higher.
            float topY = y + 7 - ascent; // Vanilla ascent=7.
            // Snapping to whole pixels maps each texel onto exactly one screen pixel at 1:1 scale.
            float finalX = Math.round(x);
            float finalY = Math.round(topY);
            GL11.glBegin(GL11.GL_QUADS);
            drawQuad(finalX, finalY, italic);
            // Bold repeats the quad one pixel to the right, inside the same begin/end pair.
            if (bold) { drawQuad(finalX + 1f, finalY, italic); }
            GL11.glEnd();
        }
    }

    /**
     * Uploads pixel data as GL_RGBA textures with nearest filtering and edge clamping, leaving the
     * new texture bound.
     */
    private static class GlUtil {
        /**
         * Repacks the image's ARGB ints into RGBA byte order before upload.
         */
        public static int uploadTexture(BufferedImage image) {
            int width = image.getWidth(), height = image.getHeight();
            int[] pixels = new int[width * height];
            image.getRGB(0, 0, width, height, pixels, 0, width);
            ByteBuffer buffer = BufferUtils.createByteBuffer(width * height * 4);
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                buffer.put((byte) ((pixel >> 16) & 0xFF)).put((byte) ((pixel >> 8) & 0xFF))
                        .put((byte) (pixel & 0xFF)).put((byte) ((pixel >> 24) & 0xFF));
            }
            buffer.flip();
            return uploadRgbaTexture(width, height, buffer);
        }

        public static int uploadRgbaTexture(int width, int height, ByteBuffer rgbaBuffer) {
            // Unbinds any pixel unpack buffer, so glTexImage2D reads from the given client buffer
            // instead of treating it as an offset into a buffer object.
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            int textureId = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            // Nearest filtering keeps pixel-art glyph edges sharp when scaled.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            // Byte alignment is set for the upload and restored to GL's default of 4 afterwards.
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgbaBuffer);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
            return textureId;
        }
    }
}
