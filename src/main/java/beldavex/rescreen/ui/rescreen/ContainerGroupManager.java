/*
 * Arranges containers on a ReScreen into tiled groups, each holding an ordered list of containers
 * laid out as a row-major grid inside a rectangle anchored to the screen edges. An identity map
 * from container to group mirrors each group's list. The grouping operations (groupContainers, the
 * drop handlers, removeFromGroups, ungroup) edit both, then recompute the grid at a width reduced
 * by the side-panel reservation and refresh the per-container group headers and a tab-name
 * snapshot of the groups. Left-button mouse events resize group borders through
 * ResizeHandleManager, using the handle list rebuilt after layout. renderOverlay draws those
 * handles, the drop-zone preview during a detached tab drag, and the floating tab, and
 * restoreGroups reattaches containers to saved groups by tab name once the tabs are rebuilt.
 */
package beldavex.rescreen.ui.rescreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import beldavex.rescreen.platform.IDrawContext;

/**
 * 컨테이너들을 격자 그룹으로 묶어 배치하는 그래피컬 그룹핑 관리자
 */
public class ContainerGroupManager {
    /**
     * Pixel gap between adjacent grid cells; layout and getCellBounds subtract it (cols - 1) times
     * from the width and (rows - 1) times from the height before splitting the rest.
     */
    public static final int GAP = 3;

    /**
     * Owning screen; supplies the screen size, the widget list used for drawing order and
     * hit-testing, the active container and the optional tabsManager.
     */
    private final ReScreen screen;
    /**
     * Order matters: findContainerAt walks this list from the end, so a later group wins a hit
     * over an earlier one.
     */
    private final List<Group> groups = new ArrayList<>();
    /**
     * Keyed by identity so two containers that compare equal stay distinct; put overwrites, so a
     * container maps to at most one group, and the entry must be kept in step with that group's
     * containers list.
     */
    private final Map<Container, Group> membership = new IdentityHashMap<>();
    /**
     * While false, mouse handling and groupContainers refuse to act; switching it off also
     * dismantles all existing groups.
     */
    private boolean enabled = true;
    
    // 세션 내 영구 저장: Group -> 그룹에 속한 탭 이름 목록
    // tabName은 TabsManager.Tab의 이름
    private final Map<Group, List<String>> persistentGroupInfo = new IdentityHashMap<>();
    
    // 하위 시스템 managers
    private final DropZoneManager dropZoneManager = new DropZoneManager();
    /**
     * Holds the active border drag between mouseClicked, mouseDragged and mouseReleased, so those
     * three must see the same handle list.
     */
    private final ResizeHandleManager resizeHandleManager = new ResizeHandleManager();
    
    // 현재 프레임의 계산된 데이터
    private final List<ResizeHandleManager.ResizeHandle> currentResizeHandles = new ArrayList<>();

    public ContainerGroupManager(ReScreen screen) {
        this.screen = screen;
    }

    public boolean isEnabled() { return enabled; }
    /**
     * Disabling removes every grouped container from the screen as well as from its group;
     * re-enabling does not bring them back, and persistentGroupInfo is left as it was.
     */
    public void setEnabled(boolean enabled) {
        // Repeated calls with the same value do nothing, so teardown runs only on a true-to-false
        // change.
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (!enabled) {
            // Iterates over copies because groups.remove(g) runs inside the loop, which would
            // otherwise break the live iterator.
            for (Group g : new ArrayList<>(groups)) {
                for (Container c : new ArrayList<>(g.containers)) {
                    c.setGroupHeaderEnabled(false);
                    screen.remove(c);
                    membership.remove(c);
                }
                groups.remove(g);
            }
        }
    }
    
    public DropZoneManager getDropZoneManager() { return dropZoneManager; }
    public ResizeHandleManager getResizeHandleManager() { return resizeHandleManager; }

    // Queries
    public boolean isManaged(Container c) { return membership.containsKey(c); }

    public Group getGroup(Container c) { return membership.get(c); }

    /**
     * Returns a fresh list in both cases; an ungrouped container gets a one-element list holding
     * itself, so callers can treat every container as a group member.
     */
    public List<Container> getGroupMembers(Container c) {
        Group g = membership.get(c);
        if (g == null) {
            List<Container> list = new ArrayList<>();
            list.add(c);
            return list;
        }
        return new ArrayList<>(g.containers);
    }

    /**
     * Copy, so callers cannot reorder or edit the internal group list.
     */
    public List<Group> getGroups() { return new ArrayList<>(groups); }

    /**
     * Grouped containers are tested first, newest group and last member first, without a
     * visibility check; then ungrouped visible containers from the top of the widget list down.
     * Returns null when nothing is under the point.
     */
    public Container findContainerAt(double x, double y) {
        for (int gi = groups.size() - 1; gi >= 0; gi--) {
            Group g = groups.get(gi);
            for (int i = g.containers.size() - 1; i >= 0; i--) {
                Container c = g.containers.get(i);
                if (c.isMouseOver(x, y)) return c;
            }
        }
        // Walks widgets from last to first so the topmost drawn container wins when several
        // overlap the point.
        for (int i = screen.widgets.size() - 1; i >= 0; i--) {
            if (screen.widgets.get(i) instanceof Container c) {
                // Managed containers were already tested in the group pass above.
                if (isManaged(c)) continue;
                if (c.isVisible() && c.isMouseOver(x, y)) return c;
            }
        }
        return null;
    }

    // Layout
    public void onScreenResize() {
        // 화면 크기 변화에 따라 그룹 바운드를 좌/상/우/하 앵커 기반으로 재계산
        for (Group g : groups) {
            // Bounds follow the anchors: on an 800x600 screen, anchors left 10, top 20, right 30,
            // bottom 40 give x 10, y 20, w 760, h 540. Only bounds change here; updateLayout must
            // run afterwards to move the containers.
            int newX = g.leftAnchor;
            int newY = g.topAnchor;
            int newWidth = screen.getWidth() - g.leftAnchor - g.rightAnchor;
            int newHeight = screen.getHeight() - g.topAnchor - g.bottomAnchor;
            g.x = newX;
            g.y = newY;
            // Clamped to 1 so anchors wider than a shrunken screen never give a zero or negative
            // size.
            g.w = Math.max(1, newWidth);
            g.h = Math.max(1, newHeight);
        }
    }

    /**
     * Order matters: grid and cell positions are recomputed first, then headers and resize handles
     * are rebuilt from the fresh layout, then tabs.
     */
    public void updateLayout() {
        // Apply side-panel reservation to the group's right margin
        int sideReserve = Math.max(0, screen.getTotalSidePanelWidth());
        for (Group g : groups) {
            // The side panel only eats into the group when it is wider than the group's own right
            // margin: a 120 px panel with rightAnchor 50 reserves 70 px, so w 760 lays out at 690;
            // a rightAnchor of 120 or more reserves nothing.
            int reserveRight = Math.max(0, sideReserve - g.rightAnchor);
            int effectiveW = Math.max(1, g.w - reserveRight);
            // Respect screen-relative bounds minus reserved right margin
            g.recalculateGridWithBounds(effectiveW, g.h);
            g.layoutContainersWithin(effectiveW, g.h);
        }
        
        // Update group interaction data
        updateGroupHeaders();
        updateResizeHandles();
        
        // TabsManager도 레이아웃 업데이트
        if(screen.tabsManager != null) {
            screen.tabsManager.updateLayout();
        }
    }
    
    private void updateResizeHandles() {
        // Rebuilt from scratch so handles of groups that were removed or resized do not linger for
        // mouseClicked.
        currentResizeHandles.clear();
        for (Group g : groups) {
            currentResizeHandles.addAll(resizeHandleManager.calculateHandles(g));
        }
    }

    /**
     * Rebinds title and actions on every call, so a renamed tab shows its new name at the next
     * update; each lambda captures its own target container.
     */
    private void updateGroupHeaders() {
        for (Group g : groups) {
            for (Container target : g.containers) {
                String title = getTitleFor(target);
                target.setGroupHeaderEnabled(true);
                target.setGroupHeaderTitle(title);
                Runnable onUngroup = () -> ungroup(target);
                // A container backed by a tab is closed through tabsManager.removeTab and the loop
                // stops at the first match; one with no tab is dropped from its group and from the
                // screen directly.
                Runnable onClose = () -> {
                    if (screen.tabsManager != null) {
                        List<TabsManager.Tab> tabs = screen.tabsManager.getTabs();
                        for (int i = 0; i < tabs.size(); i++) {
                            if (tabs.get(i).getContainer() == target) {
                                screen.tabsManager.removeTab(i);
                                return;
                            }
                        }
                    }
                    removeFromGroups(target, true);
                };
                target.setGroupHeaderActions(onUngroup, onClose);
            }
        }
    }

    /**
     * Drawing order sets stacking: border handles first, then the drop highlight and preview, and
     * the floating tab last so it sits above everything.
     */
    public void renderOverlay(IDrawContext ctx) {
        // Render resize handles for group borders
        resizeHandleManager.renderHandles(ctx, currentResizeHandles);
        
        if (screen.tabsManager != null && screen.tabsManager.isDetachedDragging()) {
            TabsManager.Tab draggingTab = screen.tabsManager.getFloatingTab();
            if (draggingTab != null && draggingTab.getContainer() != null) {
                // Drop zones are recalculated on demand for the current state of the drag.
                List<Container> topLevel = getTopLevelVisibleContainers();
                List<DropZoneManager.DropZone> currentDropZones = dropZoneManager.calculateDropZones(groups, topLevel, draggingTab.getContainer());
                
                double mouseX = screen.getMouseX();
                double mouseY = screen.getMouseY();
                DropZoneManager.DropZone activeZone = dropZoneManager.findActiveZone(mouseX, mouseY, currentDropZones);
                
                if (activeZone != null) {
                    // Render at z+450 so the highlight/preview appears above the containers
                    ctx.getMatrices().push();
                    ctx.getMatrices().translate(0.0F, 0.0F, 450.0F);

                    dropZoneManager.renderHighlight(ctx, activeZone);
                    
                    dropZoneManager.renderPreview(ctx, activeZone, draggingTab.getContainer());
                    
                    ctx.getMatrices().pop();
                }
            }
        }
        
        // Render Floating Tab ON TOP of everything
        if(screen.tabsManager != null) {
            screen.tabsManager.renderFloatingTab(ctx, screen.getMouseX(), screen.getMouseY());
        }
    }
    
    /**
     * 마우스 클릭 처리 - 경계선 핸들 클릭
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only button 0 starts a resize; the result tells the caller whether a handle was hit and
        // the click was consumed.
        if (!enabled || button != 0) return false;
        return resizeHandleManager.beginResize(mouseX, mouseY, currentResizeHandles);
    }
    
    /**
     * 마우스 드래그 처리 - 경계선 크기 조정
     */
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (!enabled || button != 0) return false;
        // During a drag only the active group is laid out again, and recalculateGridWithBounds is
        // not called, so rows and cols stay fixed and only cell pixel sizes and positions change.
        if (resizeHandleManager.applyResize(mouseX, mouseY)) {
            // Re-layout the resized group immediately
            ResizeHandleManager.ResizeHandle h = resizeHandleManager.getActiveHandle();
            if (h != null) {
                int sideReserve = Math.max(0, screen.getTotalSidePanelWidth());
                int reserveRight = Math.max(0, sideReserve - h.group.rightAnchor);
                int effectiveW = Math.max(1, h.group.w - reserveRight);
                // Uses the same side-panel reservation as updateLayout so the group does not jump
                // when the drag ends and a full layout runs.
                h.group.layoutContainersWithin(effectiveW, h.group.h);
            }
            return true;
        }
        return false;
    }
    
    /**
     * 마우스 릴리스 처리 - 경계선 크기 조정 완료
     */
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (!enabled || button != 0) return false;
        
        // Handles are rebuilt only when a resize actually ended, because their positions follow
        // the new border.
        boolean handled = resizeHandleManager.endResize();
        if (handled) {
            // 크기 조정 완료 후 핸들 재계산
            updateResizeHandles();
        }
        return handled;
    }
    
    /**
     * Drop Zone 처리 - Tab/Container 실제 그룹핑 수행
     */
    public boolean handleDrop(DropZoneManager.DropZone zone, TabsManager.Tab draggingTab) {
        // Returns false without change when the zone, tab or its container is missing.
        if (zone == null || draggingTab == null || draggingTab.getContainer() == null) return false;
        
        Container draggingContainer = draggingTab.getContainer();
        boolean success = false;
        
        // 1. New Group Zone Drop (dropping on an ungrouped container)
        // Check for both NEW_GROUP type and other types when targeting an ungrouped container
        if (zone.targetGroup == null && zone.targetContainer != null && 
            (zone.type == DropZoneManager.DropZoneType.NEW_GROUP || 
             zone.type == DropZoneManager.DropZoneType.MERGE ||
             zone.type == DropZoneManager.DropZoneType.SPLIT_LEFT ||
             zone.type == DropZoneManager.DropZoneType.SPLIT_RIGHT ||
             zone.type == DropZoneManager.DropZoneType.SPLIT_TOP ||
             zone.type == DropZoneManager.DropZoneType.SPLIT_BOTTOM)) {
            // With no target group but a target container, every listed zone type, split direction
            // included, becomes plain grouping: the target is the base, so the new group takes the
            // target's bounds and anchors and the dragged container goes after it.
            success = groupContainers(zone.targetContainer, draggingContainer);
            if (success) {
                updateLayout();
            }
            return success;
        }
        
        // 2. Group-related Drop Zones
        switch (zone.type) {
            // Reached when the zone names a target group, or for types not handled above;
            // NEW_GROUP with a target group matches no case and returns false.
            case SPLIT_LEFT:
            case SPLIT_RIGHT:
            case SPLIT_TOP:
            case SPLIT_BOTTOM:
                success = handleSplitDrop(zone, draggingContainer);
                break;
                
            case MERGE:
                success = handleMergeDrop(zone, draggingContainer);
                break;
                
            case FILL_CELL:
                success = handleFillCellDrop(zone, draggingContainer);
                break;
                
            // Reports success even when the container was not in any group.
            case UNGROUP:
                ungroup(draggingContainer);
                success = true;
                break;
        }
        
        return success;
    }
    
    /**
     * Split Drop 처리 - 기존 그룹 분할
     */
    private boolean handleSplitDrop(DropZoneManager.DropZone zone, Container draggingContainer) {
        // Requires both a target group and a target container; otherwise returns false before
        // changing anything.
        Container targetContainer = zone.targetContainer;
        Group group = zone.targetGroup;
        
        if (group == null || targetContainer == null) return false;
        
        // 기존 그룹에서 드래깅 컨테이너 제거 (화면에서는 유지)
        if (membership.get(draggingContainer) == group && draggingContainer != targetContainer) {
            // Moving within the same group only drops the list entry and keeps membership, which
            // avoids removeFromGroups dissolving a two-member group mid-move; when dragging onto
            // itself the else branch runs instead, removing it from the group so the index lookup
            // below fails.
            removeContainer(group.containers, draggingContainer);
        } else {
            // Takes the container out of any other group, which may dissolve that group, but
            // leaves it on screen for re-insertion.
            removeFromGroups(draggingContainer, false);
        }
        
        // Target 기준 분할 방향에 따라 추가
        int targetIndex = indexOfContainer(group.containers, targetContainer);
        // The index is read after the removal, so it is the target's current slot: in [A, B, C],
        // dropping A on the right of C leaves [B, C], targetIndex 1, and A is inserted at 2,
        // giving [B, C, A].
        if (targetIndex < 0) return false;
        
        switch (zone.type) {
            case SPLIT_LEFT:
            case SPLIT_TOP:
                // Left and top both insert before the target and right and bottom after it;
                // on-screen direction follows from the row-major grid order, not from the zone
                // type.
                group.containers.add(targetIndex, draggingContainer);
                break;
            case SPLIT_RIGHT:
            case SPLIT_BOTTOM:
                group.containers.add(targetIndex + 1, draggingContainer);
                break;
        }
        
        // 그룹에 추가 (화면에 다시 추가)
        addToGroup(group, draggingContainer);
        
        // 그룹 레이아웃 재계산
        int sideReserve = Math.max(0, screen.getTotalSidePanelWidth());
        // Same reservation as updateLayout; the grid is recalculated because the member count has
        // changed.
        int reserveRight = Math.max(0, sideReserve - group.rightAnchor);
        int effectiveW = Math.max(1, group.w - reserveRight);
        group.recalculateGridWithBounds(effectiveW, group.h);
        group.layoutContainersWithin(effectiveW, group.h);
        
        // 그룹 상태 업데이트
        updateGroupHeaders();
        updatePersistentState();
        
        return true;
    }
    
    /**
     * Merge Drop 처리 - 기존 그룹에 추가
     */
    private boolean handleMergeDrop(DropZoneManager.DropZone zone, Container draggingContainer) {
        // Requires a target group and a target container distinct from the dragged one.
        Container targetContainer = zone.targetContainer;
        Group group = zone.targetGroup;
        
        if (group == null || targetContainer == null) return false;
        if (targetContainer == draggingContainer) return false; // 자기 자신에게 드롭하면 무시
        
        // 기존 그룹에서 드래깅 컨테이너 제거 (화면에서는 유지)
        if (membership.get(draggingContainer) == group) {
            // Same-group moves only drop the list entry so membership and the group stay intact
            // while reordering.
            removeContainer(group.containers, draggingContainer);
        } else {
            removeFromGroups(draggingContainer, false);
        }
        
        // 그룹에 추가 (target 바로 뒤에)
        int targetIndex = indexOfContainer(group.containers, targetContainer);
        // Index read after removal: in [A, B, C], merging C onto A leaves [A, B], targetIndex 0,
        // and C lands at 1, giving [A, C, B].
        if (targetIndex < 0) return false;
        
        // addToGroup below skips adding again because the list now already holds the container,
        // but still updates membership and drawing order.
        group.containers.add(targetIndex + 1, draggingContainer);
        
        // 그룹에 다시 추가 (화면에 추가)
        addToGroup(group, draggingContainer);
        
        // 그룹 상태 업데이트
        int sideReserve = Math.max(0, screen.getTotalSidePanelWidth());
        int reserveRight = Math.max(0, sideReserve - group.rightAnchor);
        int effectiveW = Math.max(1, group.w - reserveRight);
        group.recalculateGridWithBounds(effectiveW, group.h);
        group.layoutContainersWithin(effectiveW, group.h);
        
        updateGroupHeaders();
        updatePersistentState();
        
        return true;
    }
    
    /**
     * Fill Cell Drop 처리 - 비어있는 셀에 추가
     */
    private boolean handleFillCellDrop(DropZoneManager.DropZone zone, Container draggingContainer) {
        // Only the target group is needed; the zone's grid row and column choose the slot.
        Group group = zone.targetGroup;
        if (group == null) return false;
        
        // 기존 그룹에서 드래깅 컨테이너 제거 (화면에서는 유지)
        removeFromGroups(draggingContainer, false);
        
        // 특정 위치에 삽입
        int targetIndex = zone.targetGridRow * group.cols + zone.targetGridCol;
        // Row-major slot index, clamped to the list size: row 1, col 2 in a 3-column grid gives 5,
        // and with 4 members it clamps to 4, appending at the end.
        targetIndex = Math.min(targetIndex, group.containers.size());
        group.containers.add(targetIndex, draggingContainer);
        
        // 그룹에 다시 추가 (화면에 추가)
        addToGroup(group, draggingContainer);
        
        // 그룹 상태 업데이트
        int sideReserve = Math.max(0, screen.getTotalSidePanelWidth());
        int reserveRight = Math.max(0, sideReserve - group.rightAnchor);
        int effectiveW = Math.max(1, group.w - reserveRight);
        group.recalculateGridWithBounds(effectiveW, group.h);
        group.layoutContainersWithin(effectiveW, group.h);
        
        updateGroupHeaders();
        updatePersistentState();
        
        return true;
    }

    // Grouping / Ungrouping
    public boolean groupContainers(Container base, Container target) {
        // Four cases by current membership: neither grouped, only base grouped, only target
        // grouped, or in different groups; both in the same group changes nothing and returns
        // false.
        if (!enabled) return false;
        if (base == null || target == null || base == target) return false;
        Group gb = membership.get(base);
        Group gt = membership.get(target);
        boolean changed = false;
        if (gb == null && gt == null) {
            // The new group copies the base's bounds and anchors, and base is added first so it
            // takes the first cell.
            Group g = Group.fromBase(screen, base);
            groups.add(g);
            addToGroup(g, base);
            addToGroup(g, target);
            int sideReserve = Math.max(0, screen.getTotalSidePanelWidth());
            int reserveRight = Math.max(0, sideReserve - g.rightAnchor);
            int effectiveW = Math.max(1, g.w - reserveRight);
            g.recalculateGridWithBounds(effectiveW, g.h);
            g.layoutContainersWithin(effectiveW, g.h);
            changed = true;
        } else if (gb != null && gt == null) {
            // Target joins base's group at the end; the group keeps its bounds and the grid is
            // recomputed for the new count.
            addToGroup(gb, target);
            int sideReserve = Math.max(0, screen.getTotalSidePanelWidth());
            int reserveRight = Math.max(0, sideReserve - gb.rightAnchor);
            int effectiveW = Math.max(1, gb.w - reserveRight);
            gb.recalculateGridWithBounds(effectiveW, gb.h);
            gb.layoutContainersWithin(effectiveW, gb.h);
            changed = true;
        } else if (gb == null) {
            // Base joins target's existing group at the end, keeping that group's bounds.
            addToGroup(gt, base);
            int sideReserve = Math.max(0, screen.getTotalSidePanelWidth());
            int reserveRight = Math.max(0, sideReserve - gt.rightAnchor);
            int effectiveW = Math.max(1, gt.w - reserveRight);
            gt.recalculateGridWithBounds(effectiveW, gt.h);
            gt.layoutContainersWithin(effectiveW, gt.h);
            changed = true;
        } else if (gb != gt) {
            // Moves every member of target's group into base's group in order; addToGroup
            // overwrites their membership, and the emptied group is then dropped from groups.
            for (Container c : new ArrayList<>(gt.containers)) addToGroup(gb, c);
            groups.remove(gt);
            int sideReserve = Math.max(0, screen.getTotalSidePanelWidth());
            int reserveRight = Math.max(0, sideReserve - gb.rightAnchor);
            int effectiveW = Math.max(1, gb.w - reserveRight);
            gb.recalculateGridWithBounds(effectiveW, gb.h);
            gb.layoutContainersWithin(effectiveW, gb.h);
            changed = true;
        }
        if (changed) {
            // 그룹 변경 시 헤더 상태 업데이트
            updateGroupHeaders();
            updatePersistentState();
        }
        return changed;
    }

    /**
     * Ignores a null tab or a tab with no container; otherwise the container also leaves the
     * screen.
     */
    public void onTabClosed(TabsManager.Tab tab) {
        if (tab == null) return;
        Container c = tab.getContainer();
        if (c == null) return;
        // 그룹에서 제거하되 화면에서도 제거
        removeFromGroups(c, true);
    }

    public void ungroup(Container c) {
        // Read before removal so the container's active status decides whether it stays on screen
        // once standalone.
        boolean isActive = (c != null && screen.container() == c);
        removeFromGroups(c, false);
        
        // Runs even when the container was not grouped, so an inactive standalone container is
        // taken off the screen too.
        if (c != null) {
            // 활성 컨테이너였다면 화면에 유지한 채 단독 상태로 복원
            restoreStandalone(c, isActive);
        }
        
        // Force persistent state update and UI refresh
        updatePersistentState();
        if (screen.tabsManager != null) {
            screen.tabsManager.updateLayout();
        }
        
        // 최종 상태 동기화
        screen.requestLayoutUpdate();
    }

    public void removeFromGroups(Container c, boolean removeFromScreen) {
        // Removing the membership first makes a second call for the same container return here; a
        // null container also returns here.
        Group g = membership.remove(c);
        if (g == null) return;
        removeContainer(g.containers, c);
        c.setGroupHeaderEnabled(false);
        if (removeFromScreen) {
            screen.remove(c);
        }
        // Cleanup by what is left: an empty group is dropped; a single survivor dissolves the
        // group and becomes standalone, staying on screen only if it is the active container; two
        // or more are laid out again.
        if (g.containers.isEmpty()) {
            groups.remove(g);
        } else if (g.containers.size() == 1) {
            Container remaining = g.containers.getFirst();
            g.containers.clear();
            groups.remove(g);
            membership.remove(remaining);
            // 남은 컨테이너가 활성 컨테이너였다면, 그 상태 유지
            restoreStandalone(remaining, screen.container() == remaining);
        } else {
            int sideReserve = Math.max(0, screen.getTotalSidePanelWidth());
            int reserveRight = Math.max(0, sideReserve - g.rightAnchor);
            int effectiveW = Math.max(1, g.w - reserveRight);
            g.recalculateGridWithBounds(effectiveW, g.h);
            g.layoutContainersWithin(effectiveW, g.h);
        }
        
        // 그룹 관련 모든 상태 업데이트
        updateGroupHeaders();
        updatePersistentState();
        
        if(screen.tabsManager != null) {
            screen.tabsManager.updateLayout();
        }
        
        // Setting the active container again lets the screen refresh the active state after the
        // group change.
        if (screen.container() != null) {
            // 활성 컨테이너를 다시 설정
            screen.setActiveContainer(screen.container());
        }
        
        screen.requestLayoutUpdate();
    }

    /**
     * Never duplicates a list entry; moves the widget to the end of the widget list so it draws on
     * top and is found first by reverse hit-tests. Membership is overwritten without removing the
     * container from its previous group's list, so callers must detach it first.
     */
    private void addToGroup(Group g, Container c) {
        if (!containsContainer(g.containers, c)) {
            g.containers.add(c);
        }
        if (!screen.widgets.contains(c)) {
            screen.addDrawableChild(c);
        } else {
            // Ensure Z-order brings it to front
            screen.widgets.remove(c);
            screen.widgets.add(c);
        }
        membership.put(c, g);
    }

    /**
     * A container without anchors gets them from its current position first, so it stays where the
     * grid last placed it; it is kept on screen with the side-panel supplier back in place, or
     * removed.
     */
    private void restoreStandalone(Container c, boolean keepOnScreen) {
        c.setGroupHeaderEnabled(false);
        // anchors가 설정되지 않은 경우 현재 위치로 재설정
        if (c.anchorsSet) {
            c.resizeFromAnchors(screen.getWidth(), screen.getHeight());
        } else {
            c.setAnchors(screen.getWidth(), screen.getHeight());
            c.resizeFromAnchors(screen.getWidth(), screen.getHeight());
        }
        if (keepOnScreen) {
            // Re-enable side-panel reservation
             c.setSidePanelWidthSupplier(screen::getTotalSidePanelWidth);
             if (!screen.widgets.contains(c)) {
                 screen.addDrawableChild(c);
             }
        } else {
            screen.remove(c);
        }
        c.updateContainerBounds();
        c.updateWidgetPositions();
    }

    // Helpers
    private boolean containsContainer(List<Container> list, Container target) {
        return indexOfContainer(list, target) >= 0;
    }

    /**
     * Compares by identity to match the IdentityHashMap membership, so equal but distinct
     * containers are told apart.
     */
    private int indexOfContainer(List<Container> list, Container target) {
        for (int i = 0; i < list.size(); i++) if (list.get(i) == target) return i;
        return -1;
    }

    /**
     * Walks backwards so removal does not shift unvisited indices, and removes every occurrence.
     */
    private void removeContainer(List<Container> list, Container target) {
        for (int i = list.size() - 1; i >= 0; i--) if (list.get(i) == target) list.remove(i);
    }

    /**
     * Rebuilt from scratch after each change; without a tabsManager the snapshot stays empty, and
     * groups with no tab-backed members are left out.
     */
    private void updatePersistentState() {
        persistentGroupInfo.clear();
        if (screen.tabsManager == null) return;

        // 1. 현재 컨테이너와 탭 이름 간의 매핑 생성
        Map<Container, String> containerToTabName = new IdentityHashMap<>();
        for (TabsManager.Tab tab : screen.tabsManager.getTabs()) {
            if (tab.getContainer() != null) {
                containerToTabName.put(tab.getContainer(), tab.getName());
            }
        }

        // 2. 현재 그룹에서 탭 이름 리스트로 변환하여 persistentGroupInfo에 저장
        for (Group group : groups) {
            List<String> tabNames = new ArrayList<>();
            for (Container container : group.containers) {
                String tabName = containerToTabName.get(container);
                if (tabName != null) {
                    tabNames.add(tabName);
                }
            }
            if (!tabNames.isEmpty()) {
                persistentGroupInfo.put(group, tabNames);
            }
        }
    }

    /**
     * With an empty snapshot nothing changes, membership included.
     */
    public void restoreGroups(List<TabsManager.Tab> newTabs) {
        if (persistentGroupInfo.isEmpty()) return;

        // 1. 새로운 탭 이름 -> 컨테이너 매핑 생성
        Map<String, Container> tabNameToContainer = new HashMap<>();
        // Keyed by tab name; if two tabs share a name, the later tab's container wins.
        for (TabsManager.Tab tab : newTabs) {
            if (tab.getContainer() != null) {
                tabNameToContainer.put(tab.getName(), tab.getContainer());
            }
        }

        // 2. 기존 매핑 정보 초기화
        membership.clear();
        // Every group's list and all memberships are cleared, but only groups present in the
        // snapshot are refilled below.
        for(Group g : groups) g.containers.clear(); // 그룹은 유지하되 컨테이너만 비움

        // 3. 저장된 그룹 정보를 기반으로 컨테이너 다시 연결
        List<Group> emptyGroups = new ArrayList<>();
        for (var entry : persistentGroupInfo.entrySet()) {
            Group group = entry.getKey();
            List<String> tabNames = entry.getValue();
            
            for (String tabName : tabNames) {
                Container container = tabNameToContainer.get(tabName);
                if (container != null) {
                    addToGroup(group, container);
                }
            }
            if (group.containers.isEmpty()) {
                emptyGroups.add(group);
            }
        }
        
        // Groups none of whose tab names came back are pruned from both the group list and the
        // snapshot.
        groups.removeAll(emptyGroups);
        emptyGroups.forEach(persistentGroupInfo.keySet()::remove);
        
        updateGroupHeaders();
    }
    
    /**
     * 그룹에 속하지 않은 최상위 가시 컨테이너들만 반환
     */
    private List<Container> getTopLevelVisibleContainers() {
        // Returned in widget order, bottom to top, leaving out grouped and hidden containers.
        List<Container> list = new ArrayList<>();
        for (int i = 0; i < screen.widgets.size(); i++) {
            if (screen.widgets.get(i) instanceof Container c) {
                if (isManaged(c)) continue;
                if (c.isVisible()) {
                    list.add(c);
                }
            }
        }
        return list;
    }
    
    /**
     * Prefers the matching tab's name, then the container id, then an empty string; a tab with a
     * null name falls back to the id.
     */
    private String getTitleFor(Container c) {
        if (screen.tabsManager == null) return c.getId() != null ? c.getId() : "";
        for (TabsManager.Tab t : screen.tabsManager.getTabs()) {
            if (t.getContainer() == c) return t.getName() != null ? t.getName() : c.getId();
        }
        return c.getId() != null ? c.getId() : "";
    }

    /**
     * One tiled region: screen bounds, edge anchors, an ordered member list and per-row and
     * per-column size fractions of the usable space.
     */
    public static class Group {
        /**
         * Full screen-space region; layout may use a narrower width after the side-panel
         * reservation.
         */
        int x, y, w, h; // 그룹 전체 영역
        int leftAnchor, topAnchor, rightAnchor, bottomAnchor; // 화면 가장자리로부터의 거리(앵커)
        final List<Container> containers = new ArrayList<>();
        /**
         * Grid dimensions; cells are filled row by row, so rows * cols may exceed the member
         * count.
         */
        int rows = 1, cols = 1;
        /**
         * Column width fractions of the usable width; kept as long as the column count is
         * unchanged, so sizes from a border drag survive re-layout.
         */
        float[] colFracs = new float[]{1f};
        float[] rowFracs = new float[]{1f};
        /**
         * Set by each layout pass so getCellBounds reuses the same reduced width and height; -1
         * until the first layout.
         */
        int layoutW = -1, layoutH = -1; // last layout bounds (after reservations)

        /**
         * On an 800x600 screen, a base at (100, 50) sized 300x200 gives anchors left 100, top 50,
         * right 400, bottom 350.
         */
        static Group fromBase(ReScreen screen, Container base) {
            Group g = new Group();
            g.x = base.getX();
            g.y = base.getY();
            g.w = base.getWidth();
            g.h = base.getHeight();
            // 화면 대비 고정 여백(앵커) 계산
            g.leftAnchor = base.getX();
            g.topAnchor = base.getY();
            g.rightAnchor = screen.getWidth() - (base.getX() + base.getWidth());
            g.bottomAnchor = screen.getHeight() - (base.getY() + base.getHeight());
            return g;
        }

        /**
         * Edges are inclusive on all four sides.
         */
        boolean contains(double mx, double my) {
            return mx >= x && mx <= x + w && my >= y && my <= y + h;
        }

        /**
         * Uses the full w and h for the aspect ratio, ignoring any side-panel reservation.
         */
        void recalculateGrid() {
            int n = Math.max(1, containers.size());
            float aspectRatio = (float) w / Math.max(1, h);
            
            GridLayoutCalculator.GridConfig config = GridLayoutCalculator.findOptimalLayout(n, aspectRatio);
            this.rows = config.rows;
            this.cols = config.cols;
            // Only the array lengths are compared, so a 2x2 grid keeps its fractions while a
            // change from 2x3 to 3x2 replaces both arrays.
            if (this.colFracs.length != this.cols) this.colFracs = config.colFracs;
            if (this.rowFracs.length != this.rows) this.rowFracs = config.rowFracs;
        }

        /**
         * Same as recalculateGrid but takes its aspect ratio from the reduced bounds, with the
         * height floored at 1 to avoid dividing by zero.
         */
        void recalculateGridWithBounds(int effectiveW, int effectiveH) {
            int n = Math.max(1, containers.size());
            float aspectRatio = (float) effectiveW / Math.max(1, effectiveH);
            GridLayoutCalculator.GridConfig config = GridLayoutCalculator.findOptimalLayout(n, aspectRatio);
            this.rows = config.rows;
            this.cols = config.cols;
            if (this.colFracs.length != this.cols) this.colFracs = config.colFracs;
            if (this.rowFracs.length != this.rows) this.rowFracs = config.rowFracs;
        }

        /**
         * Lays out at full width and height without a reservation.
         */
        void layoutContainers() {
            layoutContainersWithin(this.w, this.h);
        }

        /**
         * Splits the usable space by the fractions: width 690 with 2 columns leaves 687 usable;
         * fractions 0.5 and 0.5 give round(343.5) = 344 for the first column, and the last column
         * takes the remainder of 343, so columns always add up to the usable width exactly.
         */
        void layoutContainersWithin(int effectiveW, int effectiveH) {
            layoutW = effectiveW;
            layoutH = effectiveH;
            int n = containers.size();
            int usableW = effectiveW - (cols - 1) * GAP;
            int usableH = effectiveH - (rows - 1) * GAP;
            
            int[] colPx = new int[Math.max(1, cols)];
            int[] rowPx = new int[Math.max(1, rows)];
            
            int accW = 0;
            for (int i = 0; i < cols; i++) {
                int cw = i == cols - 1 ? usableW - accW : Math.round(colFracs[i] * usableW);
                colPx[i] = Math.max(0, cw);
                accW += cw;
            }
            
            int accH = 0;
            for (int i = 0; i < rows; i++) {
                int ch = i == rows - 1 ? usableH - accH : Math.round(rowFracs[i] * usableH);
                rowPx[i] = Math.max(0, ch);
                accH += ch;
            }
            
            int nidx = 0;
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    // Stops once members run out, leaving trailing cells of the last row empty.
                    if (nidx >= n) return;
                    int cx = x;
                    // Each cell's offset is the sum of the earlier columns plus one GAP each, so
                    // the second column above starts at x + 347.
                    for (int k = 0; k < c; k++) cx += colPx[k] + GAP;
                    int cy = y;
                    for (int k = 0; k < r; k++) cy += rowPx[k] + GAP;
                    
                    int cw = colPx[c];
                    int ch = rowPx[r];
                    Container cont = containers.get(nidx);
                    cont.setPosition(cx, cy);
                    // Cells are never sized below 10x10, so very small groups can overflow their
                    // bounds.
                    cont.size(Math.max(10, cw), Math.max(10, ch));
                    cont.updateContainerBounds();
                    cont.updateWidgetPositions();
                    nidx++;
                }
            }
        }
        
        /**
         * Drop Zone 계산을 위한 셀 영역 정보 반환
         */
        int[] getCellBounds(int row, int col) {
            // Repeats the layout arithmetic on the last layout bounds and returns {x, y, width,
            // height}; row and col must lie inside the current grid or the array lookup fails.
            int effectiveW = getLayoutWidth();
            int effectiveH = getLayoutHeight();
            int usableW = effectiveW - (cols - 1) * GAP;
            int usableH = effectiveH - (rows - 1) * GAP;
            
            int[] colPx = new int[Math.max(1, cols)];
            int[] rowPx = new int[Math.max(1, rows)];
            
            int accW = 0;
            for (int i = 0; i < cols; i++) {
                int cw = i == cols - 1 ? usableW - accW : Math.round(colFracs[i] * usableW);
                colPx[i] = Math.max(0, cw);
                accW += cw;
            }
            
            int accH = 0;
            for (int i = 0; i < rows; i++) {
                int ch = i == rows - 1 ? usableH - accH : Math.round(rowFracs[i] * usableH);
                rowPx[i] = Math.max(0, ch);
                accH += ch;
            }
            
            int cx = x;
            for (int k = 0; k < col; k++) cx += colPx[k] + GAP;
            int cy = y;
            for (int k = 0; k < row; k++) cy += rowPx[k] + GAP;
            
            return new int[]{cx, cy, colPx[col], rowPx[row]};
        }
        
        /**
         * Before any layout pass, layoutW is -1, so the full group width is used.
         */
        int getLayoutWidth() { 
            return layoutW > 0 ? layoutW : w; 
        }
        
        int getLayoutHeight() { 
            return layoutH > 0 ? layoutH : h; 
        }
    }

}
