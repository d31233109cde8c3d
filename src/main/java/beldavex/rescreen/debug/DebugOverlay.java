/*
 * Draws a debug overlay on top of the screen when debug mode is on, using lines gathered from
 * global providers, the current screen and the debug log. Left lines stack down from the top-left
 * corner, right lines are right-aligned from the top-right, and up to the last 20 log lines sit at
 * the bottom-left. Every line gets its own background strip sized to its text width. The matrix
 * push at the start is matched by the pop at the end, so nothing the overlay changes leaks into
 * later drawing.
 */
package beldavex.rescreen.debug;

import java.util.ArrayList;
import java.util.List;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;

public class DebugOverlay {
    
    public static void render(IDrawContext context, int width, int height) {
        // When debug mode is off, it returns before pushing, so there is no pop to balance.
        if (!DebugManager.getInstance().isEnabled()) return;
        
        context.getMatrices().push();
        // Moving 1000 units along z puts the overlay in front of whatever was drawn earlier.
        context.getMatrices().translate(0, 0, 1000);
        
        List<String> leftLines = new ArrayList<>();
        List<String> rightLines = new ArrayList<>();
        
        // Collect global info
        for (IDebugInfoProvider provider : DebugManager.getInstance().getGlobalProviders()) {
            leftLines.addAll(provider.getLeftLines());
            rightLines.addAll(provider.getRightLines());
        }
        
        // Collect screen specific info
        Screen currentScreen = ScreenManager.getInstance().getCurrentScreen();
        if (currentScreen != null) {
            // The empty string is a spacer, drawn later as a 4-pixel gap.
            leftLines.add("");
            leftLines.add("Screen: " + currentScreen.getClass().getSimpleName()); // Simplified name
            
            if (currentScreen instanceof IDebugInfoProvider) {
                IDebugInfoProvider screenProvider = (IDebugInfoProvider) currentScreen;
                leftLines.addAll(screenProvider.getLeftLines());
                
                List<String> screenRight = screenProvider.getRightLines();
                // The section header is added only when the screen gives right-hand lines, so an
                // empty context adds no orphan header.
                if (!screenRight.isEmpty()) {
                    rightLines.add("");
                    rightLines.add("--- Screen Context ---");
                    rightLines.addAll(screenRight);
                }
            }
        }
        
        int textColor = 0xFFFFFFFF;
        int bgColor = 0x90000000;
        int padding = 2;
        int lineHeight = 9;
        
        // Render Left Side
        int y = padding;
        for (String line : leftLines) {
            // Null entries are skipped and take no space; empty entries only move y down by 4
            // instead of the full line height of 9.
            if (line == null) continue;
            if (line.isEmpty()) {
                y += 4;
                continue;
            }
            
            int w = TextRenderer.tr.getWidth(line);
            
            // Draw BG
             context.fill(padding - 1, y - 1, padding + w + padding, y + lineHeight - 1, bgColor);
            context.drawText(line, padding + 1, y, textColor, false);
            y += lineHeight;
        }
        
        // Render Right Side
        y = padding;
        for (String line : rightLines) {
            if (line == null) continue;
            if (line.isEmpty()) {
                y += 4;
                continue;
            }
            
            int w = TextRenderer.tr.getWidth(line);
            // The line is right-aligned with a margin. For example, width 320 and w 50 give x =
            // 266, with text drawn at 268 and the background running to 319.
            int x = width - w - padding - 2;
            
            // Draw BG
            context.fill(x, y - 1, width - 1, y + lineHeight - 1, bgColor);
            context.drawText(line, x + 2, y, textColor, false);
            y += lineHeight;
        }
        
        // Render Logs (Bottom Left)
        List<String> logs = DebugManager.getInstance().getLogs();
        int maxLogLines = 20;
        // The block is placed so its last line ends just above the bottom padding. For example, 25
        // logs with height 240 show indices 5 to 24, starting at logY = 240 - 180 - 2 = 58.
        int logY = height - (Math.min(logs.size(), maxLogLines) * lineHeight) - padding;
        
        if (!logs.isEmpty()) {
            for (int i = Math.max(0, logs.size() - maxLogLines); i < logs.size(); i++) {
                String log = logs.get(i);
                int w = TextRenderer.tr.getWidth(log);
                
                // Background per line to ensure readability
                context.fill(padding - 1, logY - 1, padding + w + padding, logY + lineHeight - 1, bgColor);
                context.drawText(log, padding + 1, logY, textColor, false);
                logY += lineHeight;
            }
        }
        
        context.getMatrices().pop();
    }
}
