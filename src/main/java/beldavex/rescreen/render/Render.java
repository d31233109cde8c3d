/*
 * Draws bordered frames and a vertical scrollbar through IDrawContext fills, and drives changes of
 * GUI scale. ScrollBar keeps state per caller-chosen id in a static map: handleMousePressed starts
 * a drag, handleMouseDragged turns mouse movement into a pending offset, and handleMouseReleased
 * ends every drag. render eases the drawn thumb toward the pending offset while dragging, and
 * toward the caller's offset otherwise. A press on the thumb only counts after render has run,
 * because the press reads the hover flag that render sets. Ctrl-scroll and ctrl-plus/minus only
 * change the target scale; animatedScaling moves the applied scale toward it by deltaTime on each
 * call and stores the scale once it settles.
 */
package beldavex.rescreen.render;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

import beldavex.rescreen.Main;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.util.Sound;
import beldavex.rescreen.util.SoundUtils;

public class Render {
    
    /**
     * Shared ScreenManager through which the applied GUI scale is read and set.
     */
    public static ScreenManager screenManager = ScreenManager.getInstance();

    // draws a 1 pixel border inside the frame
    public static void drawInnerBorder(IDrawContext context, int x, int y, int w, int h, int color) {
        // Four 1-pixel strips lie on the rectangle's own edges. For example, x=10 and w=20 put the
        // right strip at 29..30, inside the frame.
        context.fill(x, y, x + w, y + 1, color);
        context.fill(x, y + h - 1, x + w, y + h, color);
        context.fill(x, y, x + 1, y + h, color);
        context.fill(x + w - 1, y, x + w, y + h, color);
    }

    // draws a 1 pixel border outside the frame plus a shaded strip below it
    public static void drawOuterBorder(IDrawContext context, int x, int y, int w, int h, int color) {
        // The top and side strips are 1 pixel wide and sit just outside the frame; the bottom
        // strip in the theme's outer border colour is 3 pixels tall (y+h to y+h+3).
        context.fill(x - 1, y - 1, x + w + 1, y, ThemeManager.getColor(ThemeColor.globalOuterBorder));
        context.fill(x - 1, y + h, x + w + 1, y + h + 3, ThemeManager.getColor(ThemeColor.globalOuterBorder));
        context.fill(x - 1, y, x, y + h, ThemeManager.getColor(ThemeColor.globalOuterBorder));
        context.fill(x + w, y, x + w + 1, y + h, ThemeManager.getColor(ThemeColor.globalOuterBorder));
        // The given colour covers the top two rows of that bottom strip, which leaves one row of
        // border colour below it. The translucent black fill that follows must come second so that
        // it darkens this band.
        context.fill(x, y + h, x + w, y + h + 2, color);
        context.fill(x, y + h, x + w, y + h + 2, 0x40000000); // outer shadow
    }

    public static class ScrollBar {
        /**
         * dragStartY and initialOffset anchor a drag, and pendingOffset is the offset the drag
         * asks for. animatedOffset is the thumb position actually drawn; lineHovered is written by
         * render and read by handleMousePressed.
         */
        private static class ScrollBarState {
            boolean dragging = false;
            int dragStartY = 0;
            float initialOffset = 0;
            boolean lineHovered = false;
            float pendingOffset = 0;
            float animatedOffset = 0;
        }
        
        /**
         * Keyed by id, so several scrollbars on screen keep separate drag and animation state.
         */
        private static final Map<String, ScrollBarState> states = new HashMap<>();
        private static final String DEFAULT_ID = "default";
        
        private static ScrollBarState getState(String id) {
            ScrollBarState state = states.computeIfAbsent(id, k -> new ScrollBarState());
            pruneStates();
            return state;
        }

        private static void pruneStates() {
            // Past 64 ids, every state that is not dragging is dropped, which resets its eased
            // position and hover flag. This can include the state just created, although the
            // reference returned to the current caller still works for that call.
            if (states.size() > 64) {
                states.entrySet().removeIf(e -> !e.getValue().dragging);
            }
        }

        // scrollbar renderer
        public static void render(IDrawContext context, Screen parent, int mouseX, int mouseY, int totalHeight, float scrollOffset) {
            render(DEFAULT_ID, context, parent, mouseX, mouseY, totalHeight, scrollOffset);
        }
        
        public static void render(String id, IDrawContext context, Screen parent, int mouseX, int mouseY, int totalHeight, float scrollOffset) {
            // Default layout is a 2-pixel track 3 pixels from the right edge, running from y=60 to
            // 5 pixels above the bottom. A 400×300 screen gives x=397, y=60, height 235.
            int explorerY = 60;
            int explorerHeight = parent.getHeight() - 65;
            int screenWidth = parent.getWidth();
            render(id, context, parent, mouseX, mouseY, totalHeight, scrollOffset, screenWidth - 3, explorerY, 2, explorerHeight);
        }

        // custom dimensions scrollbar renderer
        public static void render(IDrawContext context, Screen parent, int mouseX, int mouseY, int totalHeight, float scrollOffset, 
                                          int scrollbarX, int scrollbarY, int scrollbarWidth, int scrollbarHeight) {
            render(DEFAULT_ID, context, parent, mouseX, mouseY, totalHeight, scrollOffset, scrollbarX, scrollbarY, scrollbarWidth, scrollbarHeight);
        }
        
        /**
         * Renders scrollbar with a custom ID
         */
        public static void render(String id, IDrawContext context, Screen parent, int mouseX, int mouseY, int totalHeight, float scrollOffset, 
                                  int scrollbarX, int scrollbarY, int scrollbarWidth, int scrollbarHeight) {
            // When the content fits, nothing is drawn and no state is created.
            if (totalHeight <= scrollbarHeight) return;
            
            ScrollBarState state = getState(id);
            
            int lineWidth = 4; // width of scrollbar
            // The thumb is as tall as the visible fraction of the track, with a minimum of 10. A
            // 200-pixel track over 800 of content gives 200*200/800 = 50.
            int lineHeight = Math.max(10, (int)((scrollbarHeight * (float) scrollbarHeight) / totalHeight)); // height scrollbar
            
            // While dragging, the thumb follows the drag's pendingOffset; otherwise it follows the
            // caller's scrollOffset.
            float targetOffset = state.dragging ? state.pendingOffset : scrollOffset;
            
            if (Config.animationsEnabled) {
                // Each call covers the fraction speed*deltaTime of the remaining distance. At a
                // fraction of 0.5, moving from 0 toward 100 gives 50, then 75.
                state.animatedOffset += (targetOffset - state.animatedOffset) * Config.globalScrollSpeed * Config.deltaTime;
            } else {
                state.animatedOffset = targetOffset;
            }
            
            // pre-render values
            float effectiveOffset = state.animatedOffset;
            // The ratio is 0 at the top and 1 at the largest offset, totalHeight -
            // scrollbarHeight. With offset 300, content 800 and track 200, the ratio is 0.5, so
            // the thumb sits at scrollbarY + (200-50)*0.5 = scrollbarY+75.
            float scrollRatio = effectiveOffset / (float)(totalHeight - scrollbarHeight);
            int lineY = scrollbarY + (int)((scrollbarHeight - lineHeight) * scrollRatio);
            // Centres the 4-pixel thumb on a track that may be narrower; a width of 2 gives lineX
            // = scrollbarX-1. The track is then filled in two colours, split at the thumb's
            // midpoint.
            int lineX = scrollbarX - (lineWidth - scrollbarWidth) / 2;
            
            // top part of scrollbar
            context.fill(scrollbarX, scrollbarY, 
                         scrollbarX + scrollbarWidth, lineY + lineHeight/2, 
                         ThemeManager.getElementBackgroundColor(3000+"topScroll".hashCode(), true, state.dragging, true, null));
            
            // bottom part of scrollbar
            context.fill(scrollbarX, lineY + lineHeight/2, 
                         scrollbarX + scrollbarWidth, scrollbarY + scrollbarHeight, 
                         ThemeManager.getElementBackgroundColor(3000+"bottomScroll".hashCode(), state.dragging, false, true, null));
            
            // outline for scrollbar
            Render.drawOuterBorder(context,
                scrollbarX, scrollbarY, 
                scrollbarWidth, scrollbarHeight,
                ThemeManager.getColor(ThemeColor.elementBackground));
            
            // middle part
            state.lineHovered = mouseX >= lineX && mouseX <= lineX + lineWidth && 
                                    mouseY >= lineY && mouseY <= lineY + lineHeight;
                                    
            // The hover test just above uses the thumb's wider x range, not the track's.
            int lineColor = ThemeManager.getElementBackgroundColor(3000+"scrollLine".hashCode(), state.lineHovered, state.dragging, true, null);
            
            // Clips the thumb to the track so that an eased position outside the range never draws
            // past it.
            int clampedLineY = Math.max(lineY, scrollbarY);
            int clampedLineHeight = Math.min(lineY + lineHeight, scrollbarY + scrollbarHeight) - clampedLineY;
            
            // If nothing of the thumb is left inside the track, both the thumb and its border are
            // skipped.
            if (clampedLineHeight > 0) {
                context.fill(lineX, clampedLineY, lineX + lineWidth, clampedLineY + clampedLineHeight, lineColor);
                
                // middle part border
                Render.drawInnerBorder(context, lineX, clampedLineY, lineWidth, clampedLineHeight,
                    ThemeManager.getElementBorderColor(3000+"scrollLineBr".hashCode(),
                        state.lineHovered, state.dragging, true, null));
            }  
        }

        // starts dragging when the scrollbar is clicked
        public static boolean handleMousePressed(Screen parent, int mouseX, int mouseY, int totalHeight, float scrollOffset) {
            return handleMousePressed(DEFAULT_ID, parent, mouseX, mouseY, totalHeight, scrollOffset);
        }
        
        /**
         * Uses the same default layout as render, so the hit areas line up with what is drawn.
         */
        public static boolean handleMousePressed(String id, Screen parent, int mouseX, int mouseY, int totalHeight, float scrollOffset) {
            int explorerY = 60;
            int explorerHeight = parent.getHeight() - 65;
            int screenWidth = parent.getWidth();
            return handleMousePressed(id, parent, mouseX, mouseY, totalHeight, scrollOffset, screenWidth - 3, explorerY, 2, explorerHeight);
        }
        
        public static boolean handleMousePressed(Screen parent, int mouseX, int mouseY, int totalHeight, float scrollOffset, int scrollbarX, int scrollbarY, int scrollbarWidth, int scrollbarHeight) {
            return handleMousePressed(DEFAULT_ID, parent, mouseX, mouseY, totalHeight, scrollOffset, scrollbarX, scrollbarY, scrollbarWidth, scrollbarHeight);
        }

        public static boolean handleMousePressed(String id, Screen parent, int mouseX, int mouseY, int totalHeight, float scrollOffset, int scrollbarX, int scrollbarY, int scrollbarWidth, int scrollbarHeight) {
            // A press is ignored when render would have drawn no scrollbar.
            if (totalHeight <= scrollbarHeight) {
                return false;
            }

            ScrollBarState state = getState(id);
            
            // Same thumb-height formula as render.
            int lineHeight = Math.max(10, (int)((scrollbarHeight * (float) scrollbarHeight) / totalHeight));
            // A press on the thumb starts a drag from the current offset without jumping.
            if (state.lineHovered) {
                SoundUtils.playSound(Sound.CLICK);
                state.dragging = true;
                state.dragStartY = mouseY;
                state.initialOffset = scrollOffset;
                state.pendingOffset = scrollOffset;
                return true;
            }
            // A press elsewhere on the track centres the thumb on the mouse, then continues as a
            // drag. With track y=60 and height 200, a thumb of 50, mouse at 160 and content 800:
            // newLineY=135, ratio (135-60)/150=0.5, offset 0.5*600=300.
            if (mouseX >= scrollbarX && mouseX <= scrollbarX + scrollbarWidth && 
                mouseY >= scrollbarY && mouseY <= scrollbarY + scrollbarHeight) {
                
                float newLineY = mouseY - lineHeight/2f;
                float newScrollRatio = (newLineY - scrollbarY) / (float)(scrollbarHeight - lineHeight);
                newScrollRatio = Math.max(0, Math.min(newScrollRatio, 1));
                int maxOffset = Math.max(0, totalHeight - scrollbarHeight);
                state.pendingOffset = newScrollRatio * maxOffset;
                state.dragging = true;
                state.dragStartY = mouseY;
                // Later drag deltas are measured from the point the thumb jumped to.
                state.initialOffset = state.pendingOffset;
                SoundUtils.playSound(Sound.CLICK);
                return true;
            }
            
            return false;
        }

        // handles scrollbar box calculation when dragging mouse around
        public static boolean handleMouseDragged(Screen parent, int mouseY, int totalHeight) {
            return handleMouseDragged(DEFAULT_ID, parent, mouseY, totalHeight);
        }
        
        public static boolean handleMouseDragged(String id, Screen parent, int mouseY, int totalHeight) {
            // Must match render's default height, or the drag ratio won't fit the drawn track.
            int explorerHeight = parent.getHeight() - 65;
            return handleMouseDragged(id, parent, mouseY, totalHeight, explorerHeight);
        }
        
        public static boolean handleMouseDragged(Screen parent, int mouseY, int totalHeight, int scrollbarHeight) {
            return handleMouseDragged(DEFAULT_ID, parent, mouseY, totalHeight, scrollbarHeight);
        }
        
        public static boolean handleMouseDragged(String id, Screen parent, int mouseY, int totalHeight, int scrollbarHeight) {
            // For an unknown id, a fresh state is created, and it reports no drag.
            ScrollBarState state = getState(id);
            
            if (!state.dragging) {
                return false;
            }
            
            int lineHeight = Math.max(10, (int)((scrollbarHeight * (float) scrollbarHeight) / totalHeight));
            
            // Measured from the press point rather than the last event, so the offset doesn't
            // drift as events add up. With a 50-pixel thumb in a 200-pixel track, moving 15 pixels
            // gives 15/150 = 0.1, and 0.1*600 adds 60 to the offset.
            float deltaY = mouseY - state.dragStartY;
            float scrollableHeight = scrollbarHeight - lineHeight;
            
            // Guards against dividing by zero when the minimum thumb height of 10 fills the whole
            // track.
            float scrollRatio = scrollableHeight > 0 ? deltaY / scrollableHeight : 0;

            int maxOffset = Math.max(0, totalHeight - scrollbarHeight);
            state.pendingOffset = state.initialOffset + (scrollRatio * maxOffset);

            // Clamped to 0..maxOffset, so dragging past either end holds at that end.
            state.pendingOffset = Math.max(0, Math.min(state.pendingOffset, maxOffset));
            
            return true;
        }

        // stops dragging
        public static boolean handleMouseReleased() {
            boolean wasDragging = false;
            // Ends the drag on every id at once, so a release needs no id.
            for (ScrollBarState state : states.values()) {
                if (state.dragging) {
                    state.dragging = false;
                    wasDragging = true;
                }
            }
            return wasDragging;
        }

        public static float getPendingOffset() {
            return getPendingOffset(DEFAULT_ID);
        }
        
        /**
         * Creates the state when it is absent, so an unknown id yields 0.
         */
        public static float getPendingOffset(String id) {
            return getState(id).pendingOffset;
        }
        
        public static boolean isDragging() {
            return isDragging(DEFAULT_ID);
        }
        
        public static boolean isDragging(String id) {
            // The containsKey check keeps this query from creating state.
            return states.containsKey(id) && getState(id).dragging;
        }
        
        public static void setPendingOffset(float value) {
            setPendingOffset(DEFAULT_ID, value);
        }
        
        public static void setPendingOffset(String id, float value) {
            // Overwrites the offset that a drag reports; render only reads it while dragging.
            getState(id).pendingOffset = value;
        }
    }

    public static void animatedScaling() {
        // Without animations, the scale jumps straight to the target and is saved only when the
        // applied scale actually changes.
        if (!Config.animationsEnabled) {
            Config.animScaleFactor = Config.targetScaleFactor;
            Config.globalScaleFactor = Config.animScaleFactor;
            Config.lastRounding = false;
            if (screenManager.getGuiScale() != Config.animScaleFactor) {
                screenManager.setGuiScale(Config.animScaleFactor);
                saveGuiScale();
            }
            return;
        }
        
        // At most the whole way in one frame: a slow frame or a high speed must not overshoot the target
        Config.animScaleFactor += (Config.targetScaleFactor - Config.animScaleFactor) * 
                                  Math.min(1f, Config.scaleAnimationSpeed * Config.deltaTime);
        
        // Easing alone only approaches the target, so a gap under 0.005 snaps to it and the
        // animation ends.
        if (Math.abs(Config.animScaleFactor - Config.targetScaleFactor) < 0.005f) {
            Config.animScaleFactor = Config.targetScaleFactor;
        }

        // While the scale is still moving, each intermediate value is applied, and lastRounding
        // marks that a final settle step is owed.
        if (Config.targetScaleFactor != Config.animScaleFactor) {
            screenManager.setGuiScale(Config.animScaleFactor);
            Config.globalScaleFactor = Config.animScaleFactor;
            Config.lastRounding = true;
        } else if (Config.lastRounding || screenManager.getGuiScale() != Config.animScaleFactor) {
            screenManager.setGuiScale(Config.animScaleFactor);
            Config.globalScaleFactor = Config.animScaleFactor;
            Config.lastRounding = false;
            saveGuiScale();
        }
    }

    /** Stores the settled scale as ui.guiScale, only when it differs from the stored one. */
    private static void saveGuiScale() {
        // Skipped when there is no configManager.
        if (Config.configManager != null && Config.configManager.getGuiScale() != screenManager.getGuiScale()) {
            Config.configManager.setGuiScale(screenManager.getGuiScale());
        }
    }
    
    public static boolean scaleScroll(double vertAmount) {
        // The scroll event carries no modifiers, so the state of the control keys is read straight
        // from GLFW.
        boolean ctrlHeld = GLFW.glfwGetKey(Main.window, GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS || 
                          GLFW.glfwGetKey(Main.window, GLFW.GLFW_KEY_RIGHT_CONTROL) == GLFW.GLFW_PRESS;
        
        if (ctrlHeld) {
            // A positive amount steps up by one and anything else, including 0, steps down by one.
            // The result stays within MIN_GUI_SCALE..MAX_GUI_SCALE.
            Config.targetScaleFactor = Math.clamp(Config.targetScaleFactor + (vertAmount > 0 ? 1 : -1), ScreenManager.MIN_GUI_SCALE, ScreenManager.MAX_GUI_SCALE);
            // globalScaleFactor shows the target at once; animatedScaling overwrites it with eased
            // values while the scale moves.
            Config.globalScaleFactor = Config.targetScaleFactor;
            return true;
        }
        return false;
    }
    
    public static boolean scaleScroll(int keyCode, int modifiers) {
        boolean ctrlHeld = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
        
        if (ctrlHeld) {
            // With control held, '=' or keypad '+' zooms in and '-' or keypad '-' zooms out; other
            // keys fall through to false.
            if (keyCode == GLFW.GLFW_KEY_KP_ADD || keyCode == GLFW.GLFW_KEY_EQUAL) {
                Config.targetScaleFactor = Math.clamp(Config.targetScaleFactor + 1, ScreenManager.MIN_GUI_SCALE, ScreenManager.MAX_GUI_SCALE);
                Config.globalScaleFactor = Config.targetScaleFactor;
                return true;
            } else if (keyCode == GLFW.GLFW_KEY_KP_SUBTRACT || keyCode == GLFW.GLFW_KEY_MINUS) {
                Config.targetScaleFactor = Math.clamp(Config.targetScaleFactor - 1, ScreenManager.MIN_GUI_SCALE, ScreenManager.MAX_GUI_SCALE);
                Config.globalScaleFactor = Config.targetScaleFactor;
                return true;
            }
        }
        return false;
    }
}

