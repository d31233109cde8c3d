/*
 * Works out where a container being dragged can be dropped and draws feedback for the drop target.
 * calculateDropZones turns each group's containers, the empty cells of each group and the
 * top-level containers into rectangles, each tagged with an action. findActiveZone picks the zone
 * under the cursor and remembers it in activeZone, so a zone's fade-in restarts only when the
 * hovered zone changes. renderHighlight then advances that zone's animationProgress, and
 * renderPreview reads the same progress to draw a dashed outline of where the container would
 * land.
 */
package beldavex.rescreen.ui.rescreen;

import java.util.ArrayList;
import java.util.List;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;

public class DropZoneManager {

    /**
     * calculateDropZones creates every type here except UNGROUP, and renderPreview draws nothing
     * for an UNGROUP zone.
     */
    public enum DropZoneType {
        SPLIT_LEFT,
        SPLIT_RIGHT,
        SPLIT_TOP,
        SPLIT_BOTTOM,
        MERGE,
        FILL_CELL,
        NEW_GROUP,
        UNGROUP
    }

    /**
     * A screen rectangle tagged with a drop action and its target; targetContainer is null for
     * FILL_CELL zones and targetGroup is null for zones built from top-level containers.
     */
    public static class DropZone {
        public int x, y, width, height;
        public DropZoneType type;
        public Container targetContainer;
        public ContainerGroupManager.Group targetGroup;
        /**
         * Both stay -1 except on FILL_CELL zones, where they name the empty grid cell to fill.
         */
        public int targetGridRow = -1;
        public int targetGridCol = -1;
        /**
         * Only the low 24 bits survive rendering; renderHighlight replaces the top byte with its
         * own computed alpha.
         */
        public int highlightColor;
        /**
         * Runs from 0 to 1; it is reset to 0 when the zone becomes active and is raised by
         * renderHighlight, not by this class's other methods.
         */
        public float animationProgress = 0;

        public DropZone(int x, int y, int width, int height, DropZoneType type) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.type = type;
        }

        /**
         * Right and bottom edges are exclusive, so two zones that share an edge never both match
         * the same pixel.
         */
        public boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }

    /**
     * activeZone is the result of the latest findActiveZone call; lastActiveZone holds the one
     * before it and is used only to detect a change.
     */
    private DropZone activeZone = null;
    private DropZone lastActiveZone = null;

    /**
     * Zones are appended in a fixed order that decides overlaps, because findActiveZone scans from
     * the end: per group, container edges, then centres, then empty cells; top-level containers
     * come last and win over group zones they overlap.
     */
    public List<DropZone> calculateDropZones(
            List<ContainerGroupManager.Group> groups,
            List<Container> topLevelContainers,
            Container draggingContainer) {

        List<DropZone> zones = new ArrayList<>();

        for (ContainerGroupManager.Group group : groups) {
            for (Container container : group.containers) {
                // The dragged container gets no zones of its own, but it still counts toward the
                // occupied cells checked further down.
                if (container == draggingContainer) continue;

                // The edge band is a fifth of the smaller side, capped at 60 px: a 300x200
                // container gets min(60, min(40, 60)) = 40. Under 5 px wide or tall the band
                // becomes 0, and those edge zones can never contain the cursor.
                int edgeSize = Math.min(container.getWidth() / 5, Math.min(container.getHeight() / 5, 60));

                DropZone leftZone = new DropZone(
                    container.getX(),
                    container.getY(),
                    edgeSize,
                    container.getHeight(),
                    DropZoneType.SPLIT_LEFT
                );
                leftZone.targetContainer = container;
                leftZone.targetGroup = group;
                leftZone.highlightColor = 0x804A90E2;
                zones.add(leftZone);

                DropZone rightZone = new DropZone(
                    container.getX() + container.getWidth() - edgeSize,
                    container.getY(),
                    edgeSize,
                    container.getHeight(),
                    DropZoneType.SPLIT_RIGHT
                );
                rightZone.targetContainer = container;
                rightZone.targetGroup = group;
                rightZone.highlightColor = 0x804A90E2;
                zones.add(rightZone);

                // Top and bottom are added after left and right, so in the four corners where they
                // overlap, the reverse scan picks the top or bottom split.
                DropZone topZone = new DropZone(
                    container.getX(),
                    container.getY(),
                    container.getWidth(),
                    edgeSize,
                    DropZoneType.SPLIT_TOP
                );
                topZone.targetContainer = container;
                topZone.targetGroup = group;
                topZone.highlightColor = 0x804A90E2;
                zones.add(topZone);

                DropZone bottomZone = new DropZone(
                    container.getX(),
                    container.getY() + container.getHeight() - edgeSize,
                    container.getWidth(),
                    edgeSize,
                    DropZoneType.SPLIT_BOTTOM
                );
                bottomZone.targetContainer = container;
                bottomZone.targetGroup = group;
                bottomZone.highlightColor = 0x804A90E2;
                zones.add(bottomZone);

                // The centre is what the bands leave: the 300x200 example at 40 px gives a 220x120
                // merge area starting 40 px in from the top-left corner.
                int cx = container.getX() + edgeSize;
                int cy = container.getY() + edgeSize;
                int cw = Math.max(0, container.getWidth() - 2 * edgeSize);
                int ch = Math.max(0, container.getHeight() - 2 * edgeSize);

                // If the bands use up the whole width or height, no centre zone is created, and
                // only splitting is possible on that container.
                if (cw > 0 && ch > 0) {
                    DropZone centerZone = new DropZone(cx, cy, cw, ch, DropZoneType.MERGE);
                    centerZone.targetContainer = container;
                    centerZone.targetGroup = group;
                    centerZone.highlightColor = 0x8050C878;
                    zones.add(centerZone);
                }
            }

            // Empty-cell zones are needed only when the grid has more cells than containers.
            if (group.containers.size() < group.rows * group.cols) {
                for (int r = 0; r < group.rows; r++) {
                    for (int c = 0; c < group.cols; c++) {
                        // Containers are treated as filling cells in row-major order, so cell (r,
                        // c) is occupied exactly when r * cols + c is below the container count:
                        // with 2x2 and three containers, only (1, 1) is empty.
                        boolean occupied = false;
                        int idx = 0;
                        for (Container cont : group.containers) {
                            int rr = idx / group.cols;
                            int cc = idx % group.cols;
                            if (rr == r && cc == c) {
                                occupied = true;
                                break;
                            }
                            idx++;
                        }

                        if (!occupied) {
                            // The array is read as x, y, width and height of the cell.
                            int[] bounds = group.getCellBounds(r, c);
                            DropZone emptyZone = new DropZone(
                                bounds[0], bounds[1], bounds[2], bounds[3],
                                DropZoneType.FILL_CELL
                            );
                            emptyZone.targetGroup = group;
                            emptyZone.targetGridRow = r;
                            emptyZone.targetGridCol = c;
                            emptyZone.highlightColor = 0x80A569BD;
                            zones.add(emptyZone);
                        }
                    }
                }
            }
        }

        // A null list is allowed and simply adds no zones. The geometry matches grouped
        // containers, but the centre becomes NEW_GROUP, since there is no group to merge into.
        if (topLevelContainers != null) {
            for (Container c : topLevelContainers) {
                if (c == draggingContainer) continue;

                int edgeSize = Math.min(c.getWidth() / 5, Math.min(c.getHeight() / 5, 60));

                DropZone leftZone = new DropZone(c.getX(), c.getY(), edgeSize, c.getHeight(), DropZoneType.SPLIT_LEFT);
                leftZone.targetContainer = c;
                leftZone.targetGroup = null;
                leftZone.highlightColor = 0x80E2AA4A;
                zones.add(leftZone);

                DropZone rightZone = new DropZone(c.getX() + c.getWidth() - edgeSize, c.getY(), edgeSize, c.getHeight(), DropZoneType.SPLIT_RIGHT);
                rightZone.targetContainer = c;
                rightZone.targetGroup = null;
                rightZone.highlightColor = 0x80E2AA4A;
                zones.add(rightZone);

                DropZone topZone = new DropZone(c.getX(), c.getY(), c.getWidth(), edgeSize, DropZoneType.SPLIT_TOP);
                topZone.targetContainer = c;
                topZone.targetGroup = null;
                topZone.highlightColor = 0x80E2AA4A;
                zones.add(topZone);

                DropZone bottomZone = new DropZone(c.getX(), c.getY() + c.getHeight() - edgeSize, c.getWidth(), edgeSize, DropZoneType.SPLIT_BOTTOM);
                bottomZone.targetContainer = c;
                bottomZone.targetGroup = null;
                bottomZone.highlightColor = 0x80E2AA4A;
                zones.add(bottomZone);

                int cx = c.getX() + edgeSize;
                int cy = c.getY() + edgeSize;
                int cw = Math.max(0, c.getWidth() - 2 * edgeSize);
                int ch = Math.max(0, c.getHeight() - 2 * edgeSize);

                if (cw > 0 && ch > 0) {
                    DropZone centerZone = new DropZone(cx, cy, cw, ch, DropZoneType.NEW_GROUP);
                    centerZone.targetContainer = c;
                    centerZone.targetGroup = null;
                    centerZone.highlightColor = 0x80E2AA4A;
                    zones.add(centerZone);
                }
            }
        }

        return zones;
    }

    /**
     * Returns the zone under the cursor, or null. It also updates activeZone, so it should run
     * once per pointer update, before renderHighlight.
     */
    public DropZone findActiveZone(double mouseX, double mouseY, List<DropZone> zones) {
        lastActiveZone = activeZone;

        // Scanning from the end makes zones added later win wherever rectangles overlap.
        for (int i = zones.size() - 1; i >= 0; i--) {
            DropZone zone = zones.get(i);
            if (zone.contains(mouseX, mouseY)) {
                activeZone = zone;

                // The check compares object identity, so the fade restarts only when the cursor
                // moves onto a different DropZone instance.
                if (activeZone != lastActiveZone) {
                    activeZone.animationProgress = 0;
                }

                return zone;
            }
        }

        // Clearing activeZone here means the next zone the cursor reaches counts as a change and
        // fades in from 0.
        activeZone = null;
        return null;
    }

    /**
     * Each call advances the zone's fade-in, so the fade speed depends on the call rate and
     * Config.deltaTime.
     */
    public void renderHighlight(IDrawContext ctx, DropZone zone) {
        if (zone == null) return;

        // The progress rises by four times deltaTime per call and stops at 1, so it is full once
        // the deltaTime values passed add up to 0.25.
        zone.animationProgress = Math.min(1.0f, zone.animationProgress + Config.deltaTime * 4);
        // The pulse swings between 0.7 and 1.0 with the system clock; at full progress the fill
        // alpha therefore varies between 89 and 128.
        float pulse = (float)(Math.sin(System.currentTimeMillis() / 200.0) * 0.15 + 0.85);

        int alpha = (int)(zone.animationProgress * pulse * 128);
        // Keeps the zone's RGB and replaces its alpha: at progress 0.5 and pulse 1.0 the alpha is
        // 64.
        int color = (zone.highlightColor & 0x00FFFFFF) | (alpha << 24);
        ctx.fill(zone.x, zone.y, zone.x + zone.width, zone.y + zone.height, color);

        int borderAlpha = (int)(zone.animationProgress * 200);
        int borderColor = (zone.highlightColor & 0x00FFFFFF) | (borderAlpha << 24);
        // The four 2 px borders are drawn inside the zone's bounds, at up to 200 alpha, and do not
        // pulse.
        ctx.fill(zone.x, zone.y, zone.x + zone.width, zone.y + 2, borderColor);
        ctx.fill(zone.x, zone.y + zone.height - 2, zone.x + zone.width, zone.y + zone.height, borderColor);
        ctx.fill(zone.x, zone.y, zone.x + 2, zone.y + zone.height, borderColor);
        ctx.fill(zone.x + zone.width - 2, zone.y, zone.x + zone.width, zone.y + zone.height, borderColor);
    }

    /**
     * Draws the landing rectangle as a dashed outline. Split previews use the target container's
     * size, not the zone's, so SPLIT_* zones must have a targetContainer.
     */
    public void renderPreview(IDrawContext ctx, DropZone zone, Container dragging) {
        if (zone == null || dragging == null) return;

        int previewX, previewY, previewW, previewH;

        switch (zone.type) {
            case SPLIT_LEFT:
                previewX = zone.targetContainer.getX();
                previewY = zone.targetContainer.getY();
                // A split preview covers half of the target, rounded down by integer division.
                previewW = zone.targetContainer.getWidth() / 2;
                previewH = zone.targetContainer.getHeight();
                break;
            case SPLIT_RIGHT:
                previewW = zone.targetContainer.getWidth() / 2;
                // The right half is aligned to the target's right edge: a 301 px wide target at x
                // = 0 gives a 150 px preview starting at 151.
                previewX = zone.targetContainer.getX() + zone.targetContainer.getWidth() - previewW;
                previewY = zone.targetContainer.getY();
                previewH = zone.targetContainer.getHeight();
                break;
            case SPLIT_TOP:
                previewX = zone.targetContainer.getX();
                previewY = zone.targetContainer.getY();
                previewW = zone.targetContainer.getWidth();
                previewH = zone.targetContainer.getHeight() / 2;
                break;
            case SPLIT_BOTTOM:
                previewX = zone.targetContainer.getX();
                previewW = zone.targetContainer.getWidth();
                previewH = zone.targetContainer.getHeight() / 2;
                previewY = zone.targetContainer.getY() + zone.targetContainer.getHeight() - previewH;
                break;
            // Merge, fill and new-group previews reuse the zone's own rectangle: for a merge or
            // new group that is the target's centre area, and for a fill it is the empty cell.
            case MERGE:
            case FILL_CELL:
                previewX = zone.x;
                previewY = zone.y;
                previewW = zone.width;
                previewH = zone.height;
                break;
            case NEW_GROUP:
                previewX = zone.x;
                previewY = zone.y;
                previewW = zone.width;
                previewH = zone.height;
                break;
            // Reached only by UNGROUP, which draws nothing.
            default:
                return;
        }

        int outlineAlpha = (int)(zone.animationProgress * 180);
        int outlineColor = (outlineAlpha << 24) | 0xFFFFFF;

        // The offset moves one pixel every 50 ms and wraps at 10, which makes the dashes appear to
        // crawl along the edges.
        int dashedOffset = (int)(System.currentTimeMillis() / 50) % 10;
        // A 5 px dash starts every 10 px, shifted by the offset; dash ends are clipped to the far
        // edge, and a dash that would start past it is skipped.
        for (int i = 0; i < previewW; i += 10) {
            int start = previewX + i + dashedOffset;
            int end = Math.min(start + 5, previewX + previewW);
            if (start < previewX + previewW) {
                ctx.fill(start, previewY, end, previewY + 2, outlineColor);
                ctx.fill(start, previewY + previewH - 2, end, previewY + previewH, outlineColor);
            }
        }

        for (int i = 0; i < previewH; i += 10) {
            int start = previewY + i + dashedOffset;
            int end = Math.min(start + 5, previewY + previewH);
            if (start < previewY + previewH) {
                ctx.fill(previewX, start, previewX + 2, end, outlineColor);
                ctx.fill(previewX + previewW - 2, start, previewX + previewW, end, outlineColor);
            }
        }
    }

    public DropZone getActiveZone() {
        return activeZone;
    }

    /**
     * Clears both zones, so the next active zone counts as a change and its fade starts from 0.
     */
    public void reset() {
        activeZone = null;
        lastActiveZone = null;
    }
}
