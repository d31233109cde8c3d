/*
 * Builds draggable dividers between a group's columns and rows, and turns a drag on one of them
 * into new size fractions. calculateHandles places handles from the group's current fractions,
 * findHovered marks which ones are under the cursor, and renderHandles fades them in and out. A
 * drag runs beginResize, then applyResize for each pointer move, then endResize. The drag state
 * lives in this manager, so only one handle resizes at a time.
 */
package beldavex.rescreen.ui.rescreen;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.ThemeManager;

public class ResizeHandleManager {

    /**
     * GAP is the pixel gap between cells, HANDLE_HIT_W adds grab area around it, and
     * MIN_CONTAINER_SIZE is the fewest pixels a resize may leave either cell.
     */
    private static final int GAP = 3;
    private static final int HANDLE_HIT_W = 10;
    private static final int MIN_CONTAINER_SIZE = 100;

    public static class ResizeHandle {
        /**
         * True for handles between columns, which move horizontally; index i sits between column
         * (or row) i and i + 1.
         */
        public boolean vertical;
        public int index;
        public int x, y, width, height;
        public int hitX, hitY, hitWidth, hitHeight;
        public ContainerGroupManager.Group group;
        public boolean hovered = false;
        public float hoverAnimation = 0;

        public ResizeHandle() {}
    }

    /**
     * The pointer coordinate and the two fractions taken when the drag began; applyResize measures
     * every move from them.
     */
    private ResizeHandle activeHandle = null;
    private double resizeStartMouse = 0;
    private float resizeStartFracLeft = 0;
    private float resizeStartFracRight = 0;

    public List<ResizeHandle> calculateHandles(ContainerGroupManager.Group group) {
        List<ResizeHandle> handles = new ArrayList<>();

        if (group.cols > 1) {
            // Cells share the width left after the gaps, and each handle sits after the rounded
            // widths before it: a 603 px group with three equal columns has 597 usable px, so
            // handles sit at offsets 199 and 401.
            int usableW = group.getLayoutWidth() - (group.cols - 1) * GAP;
            int acc = 0;

            for (int i = 0; i < group.cols - 1; i++) {
                acc += Math.round(group.colFracs[i] * usableW);
                int sx = group.x + acc + i * GAP;

                ResizeHandle handle = new ResizeHandle();
                handle.vertical = true;
                handle.index = i;
                handle.group = group;
                handle.x = sx;
                handle.y = group.y;
                handle.width = GAP;
                handle.height = group.getLayoutHeight();
                // The hit area reaches 5 px past the gap on each side, 13 px in all, which makes a
                // 3 px gap easy to grab.
                handle.hitX = sx - HANDLE_HIT_W / 2;
                handle.hitY = group.y;
                handle.hitWidth = HANDLE_HIT_W + GAP;
                handle.hitHeight = group.getLayoutHeight();

                handles.add(handle);
            }
        }

        if (group.rows > 1) {
            int usableH = group.getLayoutHeight() - (group.rows - 1) * GAP;
            int acc = 0;

            for (int i = 0; i < group.rows - 1; i++) {
                acc += Math.round(group.rowFracs[i] * usableH);
                int sy = group.y + acc + i * GAP;

                ResizeHandle handle = new ResizeHandle();
                handle.vertical = false;
                handle.index = i;
                handle.group = group;
                handle.x = group.x;
                handle.y = sy;
                handle.width = group.getLayoutWidth();
                handle.height = GAP;
                handle.hitX = group.x;
                handle.hitY = sy - HANDLE_HIT_W / 2;
                handle.hitWidth = group.getLayoutWidth();
                handle.hitHeight = HANDLE_HIT_W + GAP;

                handles.add(handle);
            }
        }

        return handles;
    }

    /**
     * Refreshes the hovered flag on every handle before choosing, so handles the cursor has left
     * lose the flag; fade-in restarts only when hovering begins.
     */
    public ResizeHandle findHovered(double mouseX, double mouseY, List<ResizeHandle> handles) {
        for (ResizeHandle handle : handles) {
            boolean wasHovered = handle.hovered;
            handle.hovered = mouseX >= handle.hitX && mouseX < handle.hitX + handle.hitWidth &&
                           mouseY >= handle.hitY && mouseY < handle.hitY + handle.hitHeight;

            if (handle.hovered && !wasHovered) {
                handle.hoverAnimation = 0;
            }
        }

        // Column handles come first in the list, so where a column handle crosses a row handle,
        // the column handle is returned.
        for (ResizeHandle handle : handles) {
            if (handle.hovered) return handle;
        }

        return null;
    }

    public void renderHandles(IDrawContext ctx, List<ResizeHandle> handles) {
        for (ResizeHandle handle : handles) {
            // The handle being dragged stays lit even when the cursor drifts off its hit area. The
            // fade moves 5 times deltaTime per call, in either direction.
            if (handle.hovered || handle == activeHandle) {
                handle.hoverAnimation = Math.min(1.0f, handle.hoverAnimation + Config.deltaTime * 5);
            } else {
                handle.hoverAnimation = Math.max(0.0f, handle.hoverAnimation - Config.deltaTime * 5);
            }

            if (handle.hoverAnimation > 0) {
                int alpha = (int)(handle.hoverAnimation * 200);
                int color = (ThemeManager.getDefaultAccent().getAccentColor() & 0x00FFFFFF) | (alpha << 24);

                ctx.fill(handle.x, handle.y, handle.x + handle.width, handle.y + handle.height, color);
            }
        }
    }

    public boolean beginResize(double mouseX, double mouseY, List<ResizeHandle> handles) {
        ResizeHandle handle = findHovered(mouseX, mouseY, handles);

        if (handle != null) {
            activeHandle = handle;
            resizeStartMouse = handle.vertical ? mouseX : mouseY;
            // Only the two cells beside the handle are captured; the resize shifts size between
            // them and leaves the other cells alone.
            resizeStartFracLeft = handle.vertical ? handle.group.colFracs[handle.index] : handle.group.rowFracs[handle.index];
            resizeStartFracRight = handle.vertical ? handle.group.colFracs[handle.index + 1] : handle.group.rowFracs[handle.index + 1];
            return true;
        }

        return false;
    }

    /**
     * Returns true while a drag is active, even when nothing changed, so callers can treat the
     * event as handled.
     */
    public boolean applyResize(double mouseX, double mouseY) {
        if (activeHandle == null) return false;

        ContainerGroupManager.Group group = activeHandle.group;
        double currentMouse = activeHandle.vertical ? mouseX : mouseY;
        int usableSize = activeHandle.vertical ?
            group.getLayoutWidth() - (group.cols - 1) * GAP :
            group.getLayoutHeight() - (group.rows - 1) * GAP;

        // With no usable space the fractions are left as they are rather than dividing by zero.
        if (usableSize <= 0) return true;

        double deltaPx = currentMouse - resizeStartMouse;
        // The delta is measured from the drag start, not from the last event, so rounding does not
        // build up over many moves.
        float deltaFrac = (float)(deltaPx / usableSize);
        float totalFrac = resizeStartFracLeft + resizeStartFracRight;
        float minFrac = (float) MIN_CONTAINER_SIZE / usableSize;

        float newLeftFrac = resizeStartFracLeft + deltaFrac;
        // The pair keeps its combined fraction, and each side keeps at least MIN_CONTAINER_SIZE
        // px. With 600 px usable and 0.5/0.5, a 250 px drag gives 0.917, clamped to 0.833/0.167,
        // i.e. 500/100 px. If the pair is narrower than two minimums, the left side gets the
        // minimum.
        newLeftFrac = Math.max(minFrac, Math.min(newLeftFrac, totalFrac - minFrac));
        float newRightFrac = totalFrac - newLeftFrac;

        if (activeHandle.vertical) {
            group.colFracs[activeHandle.index] = newLeftFrac;
            group.colFracs[activeHandle.index + 1] = newRightFrac;
        } else {
            group.rowFracs[activeHandle.index] = newLeftFrac;
            group.rowFracs[activeHandle.index + 1] = newRightFrac;
        }

        return true;
    }

    public boolean endResize() {
        if (activeHandle != null) {
            activeHandle = null;
            resizeStartMouse = 0;
            resizeStartFracLeft = 0;
            resizeStartFracRight = 0;
            return true;
        }
        return false;
    }

    public boolean isResizing() {
        return activeHandle != null;
    }

    public ResizeHandle getActiveHandle() {
        return activeHandle;
    }

    /**
     * A divider between columns moves sideways and gets the horizontal resize cursor; a divider
     * between rows gets the vertical one.
     */
    public long getCursorShape(ResizeHandle handle) {
        if (handle == null) {
            return GLFW.GLFW_ARROW_CURSOR;
        }
        return handle.vertical ? GLFW.GLFW_HRESIZE_CURSOR : GLFW.GLFW_VRESIZE_CURSOR;
    }
}
