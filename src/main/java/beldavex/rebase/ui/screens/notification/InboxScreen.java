/*
 * Shows the user's notifications in Unread and Read tabs, each with its own scrolling container.
 * loadNotifications shows a loading placeholder, fetches the list from the API, and rebuild sorts
 * every notification into one of the two containers by its read flag. Marking one or all
 * notifications read calls the API and then reloads the whole list. A notification with an action
 * can jump to a marketplace listing screen. The readTabActive flag, set by tab selection, decides
 * which container is active and whether the empty message shows.
 */
package beldavex.rebase.ui.screens.notification;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.models.FeedbackModels;
import beldavex.rebase.ui.screens.marketplace.MarketplaceDetailsScreen;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.TabsManager;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.IconMessage;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.util.Notification;
import beldavex.rescreen.util.TimeUtils;

public class InboxScreen extends ReScreen {
    private final Screen parent;
    private Container unreadContainer;
    private Container readContainer;
    /**
     * One shared empty-state message, positioned over the screen centre whenever it is visible.
     */
    private final IconMessage emptyMessage = new IconMessage(0, 0, 64, 64, "No Notifications", "info.png");
    private List<FeedbackModels.Notification> notifications = new ArrayList<>();
    /**
     * Tracks which tab is selected, because rebuild and the placeholder messages act on the active
     * tab only.
     */
    private boolean readTabActive = false;

    public InboxScreen(Screen parent) {
        this.parent = parent;
    }

    @Override
    public String getDesktopAppId() {
        return "inbox";
    }

    @Override
    public String getDesktopAppTitle() {
        return "Inbox";
    }

    @Override
    public String getDesktopAppIconPath() {
        return "info.png";
    }

    @Override
    public void init() {
        super.init();

        emptyMessage.setVisible(false);
        // Added once and kept hidden until rebuild finds the active tab empty.
        addDrawableChild(emptyMessage).setPriority(4);
        header().addRight("reload.png", this::loadNotifications, "Refresh");
        header().addRight("checkmark.png", this::markAllRead, "Mark Read");
        // The close button appears only outside desktop mode.
        if (!Config.desktopMode) {
            header().addRight("close.png", this::close, "");
        }
        header().build();
        tabs().builder().position(5, 36).size(width - 10, 18).onTabSelected(this::onTabSelected).allowAdd(false).allowClose(false).allowReorder(false).allowRename(false).build();
        // Both containers share the same bounds below the tab strip; the height minus 65 covers
        // the 60 px top offset plus a 5 px bottom margin.
        unreadContainer = createContainer("inboxUnread", 5, 60, width - 10, height - 65);
        unreadContainer.layout(new ManagedLayout()).padding(5).columns(1).scrolling(true);
        readContainer = createContainer("inboxRead", 5, 60, width - 10, height - 65);
        readContainer.layout(new ManagedLayout()).padding(5).columns(1).scrolling(true);
        TabsManager.Tab unreadTab = tabs().addTab("Unread", unreadContainer);
        // The tab data strings are what onTabSelected compares to decide which tab is active.
        unreadTab.setData("unread");
        TabsManager.Tab readTab = tabs().addTab("Read", readContainer);
        readTab.setData("read");
        // The unread tab starts active to match the false initial value of readTabActive.
        tabsManager.setActiveTab(0);
        setActiveContainer(unreadContainer);
        loadNotifications();
    }

    private void loadNotifications() {
        emptyMessage.setVisible(false);
        // The placeholder goes into the active container only; rebuild clears it again once data
        // arrives.
        showMessage("Loading");
        BeldaVex.getInstance().getApi().getNotifications()
                .thenAccept(list -> ScreenManager.getInstance().execute(() -> {
                    // A null response is treated as an empty inbox.
                    notifications = list == null ? new ArrayList<>() : list;
                    rebuild();
                }))
                .exceptionally(error -> {
                    // On failure the placeholder is replaced by a failure message and the previous
                    // list is kept.
                    ScreenManager.getInstance().execute(() -> showMessage("Load Failed"));
                    return null;
                });
    }

    /**
     * Both containers are refilled on every call, but the empty message only reflects the active
     * tab. For example, three unread and no read notifications with the Read tab selected show the
     * empty message.
     */
    private void rebuild() {
        unreadContainer.clearWidgets();
        readContainer.clearWidgets();

        int unreadCount = 0;
        int readCount = 0;
        for (FeedbackModels.Notification notification : notifications) {
            if (notification.read) {
                addNotificationWidget(readContainer, notification);
                readCount++;
            } else {
                addNotificationWidget(unreadContainer, notification);
                unreadCount++;
            }
        }

        boolean empty = readTabActive ? readCount == 0 : unreadCount == 0;
        emptyMessage.setVisible(empty);
        if (empty) updateEmptyMessagePosition();
    }

    private void addNotificationWidget(Container container, FeedbackModels.Notification notification) {
        String title = safe(notification.title, "Notification");
        // Newlines are flattened to spaces so the description stays on a single line.
        String content = safe(notification.content, "No Details").replace('\n', ' ');
        String time = formatTime(notification.createdAt);

        MountableButtonWidget widget = new MountableButtonWidget.Builder(title)
                .description(content)
                .hiddenText(time)
                .iconPath(iconFor(notification))
                .addButton(jumpButton(notification))
                .addButton(readButton(notification))
                .build();
        widget.setHeight(34);
        // Unread entries get an accent so they stand out from read ones.
        if (!notification.read) widget.setAccent(ThemeManager.getAccent("nice"));
        container.addWidget(widget);
    }

    private SquareButtonWidget jumpButton(FeedbackModels.Notification notification) {
        SquareButtonWidget button = new SquareButtonWidget.Builder().imagePath("external.png").hint("Jump")
                .onClick(() -> jump(notification)).build();
        // The jump button exists on every entry but is visible only when both the action type and
        // the target are non-blank.
        button.visible = hasAction(notification);
        return button;
    }

    private SquareButtonWidget readButton(FeedbackModels.Notification notification) {
        SquareButtonWidget button = new SquareButtonWidget.Builder().imagePath("checkmark.png").hint("Mark Read")
                .onClick(() -> markRead(notification.id)).build();
        // Only unread entries show the mark-read button.
        button.visible = !notification.read;
        return button;
    }

    private void jump(FeedbackModels.Notification notification) {
        if (!hasAction(notification)) return;
        // Marks the notification read without waiting for the result or reloading the list before
        // leaving the screen.
        if (!notification.read) BeldaVex.getInstance().getApi().markNotificationRead(notification.id);
        if ("MARKETPLACE_LISTING".equals(notification.actionType)) {
            openMarketplaceListing(notification.actionTarget);
        } else {
            new Notification("Action Missing", "No Jump Target", Notification.Type.WARN);
        }
    }

    // Target format: "<marketplaceSlug>/<listingSlug>"
    private void openMarketplaceListing(String target) {
        // The split limit of 2 keeps any further slashes in the listing part: "shop/pack" opens
        // marketplace "shop", listing "pack", while "shop" alone fails the length check and shows
        // an error.
        String[] parts = target == null ? new String[0] : target.split("/", 2);
        if (parts.length != 2 || parts[0].isBlank() || parts[1].isBlank()) {
            new Notification("Action Failed", "Invalid Marketplace Target", Notification.Type.ERROR);
            return;
        }
        // The inbox is passed as the parent, together with the current admin flag.
        ScreenManager.getInstance().setScreen(new MarketplaceDetailsScreen(this, parts[0], parts[1], BeldaVex.getInstance().isAdmin()));
    }

    private void markRead(String id) {
        if (id == null || id.isBlank()) return;
        // The list is reloaded only after the request succeeds.
        BeldaVex.getInstance().getApi().markNotificationRead(id)
                .thenRun(() -> ScreenManager.getInstance().execute(this::loadNotifications));
    }

    private void markAllRead() {
        // Sends one request for each unread notification that has an id, all at once.
        List<CompletableFuture<Void>> futures = notifications.stream()
                .filter(notification -> notification != null && !notification.read && notification.id != null && !notification.id.isBlank())
                .map(notification -> BeldaVex.getInstance().getApi().markNotificationRead(notification.id))
                .toList();
        if (futures.isEmpty()) {
            new Notification("Inbox", "No Unread", Notification.Type.INFO);
            return;
        }
        // Reloads once, after every request has finished; if any request fails, allOf completes
        // exceptionally and no reload happens.
        CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .thenRun(() -> ScreenManager.getInstance().execute(this::loadNotifications));
    }

    private void showMessage(String message) {
        // Replaces the active container's contents with a single label widget.
        activeInboxContainer().clearWidgets();
        activeInboxContainer().addWidget(new IconButton.Builder().label(message).size(150, 20).animateElevation(false).build());
    }

    private boolean hasAction(FeedbackModels.Notification notification) {
        return notification != null && notification.actionType != null && !notification.actionType.isBlank()
                && notification.actionTarget != null && !notification.actionTarget.isBlank();
    }

    /**
     * A marketplace action takes priority over read state when picking the icon.
     */
    private String iconFor(FeedbackModels.Notification notification) {
        if (notification != null && "MARKETPLACE_LISTING".equals(notification.actionType)) return "download.png";
        return notification != null && notification.read ? "checkmark.png" : "info.png";
    }

    /**
     * Expects an ISO-8601 instant such as "2024-01-01T00:00:00Z"; unparseable or blank values give
     * an empty time label.
     */
    private String formatTime(String createdAt) {
        if (createdAt == null || createdAt.isBlank()) return "";
        try {
            return TimeUtils.timeSense(Instant.parse(createdAt).toEpochMilli());
        } catch (Exception ignored) {
            return "";
        }
    }

    private String safe(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Re-applies the same geometry as init after a resize; the null checks skip widgets that have
     * not been created yet.
     */
    @Override
    public void updatePositions() {
        super.updatePositions();
        updateEmptyMessagePosition();

        if (tabsManager != null) {
            tabsManager.setPosition(5, 36);
            tabsManager.setSize(width - 10, 18);
        }

        if (unreadContainer != null) {
            unreadContainer.setSize(width - 10, height - 65);
        }
        if (readContainer != null) {
            readContainer.setSize(width - 10, height - 65);
        }
    }

    private void onTabSelected(TabsManager.Tab tab) {
        // A null tab or any data other than "read" selects the unread view.
        readTabActive = tab != null && "read".equals(tab.getData());
        setActiveContainer(activeInboxContainer());
        rebuild();
    }

    private Container activeInboxContainer() {
        return readTabActive ? readContainer : unreadContainer;
    }

    /**
     * Centres the message on the screen: a width of 400 and a message width of 64 give x = 168.
     */
    private void updateEmptyMessagePosition() {
        if (!emptyMessage.isVisible()) return;
        emptyMessage.setX((width - emptyMessage.getWidth()) / 2);
        emptyMessage.setY((height - emptyMessage.getHeight()) / 2);
    }

    /**
     * Escape is consumed here so it closes the inbox without reaching the parent handler.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 = Escape
        if (keyCode == 256) {
            close();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Returns to the screen given to the constructor; the header close button and Escape both go
     * through here.
     */
    @Override
    public void close() {
        ScreenManager.getInstance().setScreen(parent);
    }

}
