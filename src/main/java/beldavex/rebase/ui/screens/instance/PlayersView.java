/*
 * Lists the players a server reports as online, each with kick, ban and op or deop controls, and
 * below them the other players whose locations are known. refresh starts both fetches together
 * and, on the screen thread, hands their results to show. show rebuilds the rows only when the
 * combined data differs from what is already shown. The loading and reloadAfter flags keep one
 * refresh in flight and fold any refreshes asked for meanwhile into a single follow-up. Ticks, the
 * refresh button, player notifications and each finished action all go through refresh.
 */
package beldavex.rebase.ui.screens.instance;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.api.unified.InstanceApi;
import beldavex.rebase.api.unified.InstanceApi.PlayersApi.PlayerInfo;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.minecraft.MinecraftPlayerLocation;
import beldavex.rebase.minecraft.MinecraftPlayerLocationService;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.settings.Setting;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.util.Notification;

/**
 * The players view of a server's details: the players online as the instance's players API reports them (the server's
 * management protocol), each with kick, ban and op or deop, and where each one is as {@link MinecraftPlayerLocationService}
 * finds it (RCON for the players online, playerdata for those who left). It shows again on every player notification
 * of the management protocol, after each action, and every few seconds while it is shown.
 */
public class PlayersView extends Container {
    /**
     * Interval between automatic refreshes; each refresh, however it started, pushes the next one
     * this far ahead.
     */
    private static final long REFRESH_MS = 5000L;
    private static final String KICK_REASON = "Kicked by an operator";

    private final Instance instance;
    private final MinecraftPlayerLocationService locations;
    /**
     * Time in milliseconds at which tick next refreshes; it starts at zero, so the first tick
     * refreshes unless a refresh has already run.
     */
    private long nextRefresh;
    private boolean loading;
    /**
     * Set when refresh is called while one is loading; the running refresh then starts exactly one
     * more when it ends, however many calls came in.
     */
    private boolean reloadAfter;
    /**
     * String form of the last shown data, compared in show to skip rebuilding unchanged rows; null
     * until the first show.
     */
    private String shownSignature;

    private PlayersView(Instance instance) {
        super(0, 0, 400, 300);
        layout(new ManagedLayout()).columns(1).padding(5).scrolling(true);
        this.instance = instance;
        this.locations = new MinecraftPlayerLocationService(instance);
        // Told at once with the players known so far, which makes the first refresh
        instance.getMSMPManager().setOnPlayersChange(players -> refresh());
    }

    /** The view and its toolbar, for {@code TabContext.addLazyView}. */
    public static InstanceDetailsScreen.ViewComponents create(Instance instance) {
        PlayersView view = new PlayersView(instance);
        IconButton refresh = new IconButton.Builder().label("Refresh").imagePath("reload.png").size(80, 18).onClick(view::refresh).build();
        return new InstanceDetailsScreen.ViewComponents(view, List.of(refresh));
    }

    @Override
    public void tick() {
        super.tick();
        if (System.currentTimeMillis() >= nextRefresh) refresh();
    }

    /** Asks the server for its players and where they are, then shows them. */
    public void refresh() {
        // Pushed ahead even when the call is only deferred, so tick does not keep asking while a
        // load is running.
        nextRefresh = System.currentTimeMillis() + REFRESH_MS;
        if (loading) {
            reloadAfter = true;
            return;
        }
        loading = true;
        CompletableFuture<List<PlayerInfo>> online = players().getOnline();
        CompletableFuture<List<MinecraftPlayerLocation>> places = locations.fetchLocations();
        // thenAcceptBoth runs show only if both futures succeed; if either fails, show is skipped
        // and the error reaches whenComplete below. All UI work is moved to the screen thread
        // through execute.
        online.thenAcceptBoth(places, (players, where) -> ScreenManager.getInstance().execute(() -> show(players, where)))
                .whenComplete((v, error) -> ScreenManager.getInstance().execute(() -> {
                    // Cleared before a deferred refresh starts, so that refresh is not deferred
                    // again.
                    loading = false;
                    if (error != null) new Notification("Players", rootMessage(error), Notification.Type.ERROR);
                    if (reloadAfter) {
                        reloadAfter = false;
                        refresh();
                    }
                }));
    }

    private InstanceApi.PlayersApi players() {
        return InstanceApi.of(instance).players();
    }

    private void show(List<PlayerInfo> online, List<MinecraftPlayerLocation> places) {
        // Built again only when something changed, so that a look every few seconds does not redraw the rows
        String signature = instance.getMSMPManager().isConnected + " " + online + " " + places;
        if (signature.equals(shownSignature)) return;
        shownSignature = signature;
        // Index of locations by UUID; a UUID listed twice keeps the later entry.
        Map<UUID, MinecraftPlayerLocation> placeOf = new HashMap<>();
        for (MinecraftPlayerLocation place : places) placeOf.put(place.uuid(), place);
        Set<UUID> shown = new HashSet<>();
        // Rows are rebuilt from scratch: both sections are removed and added again.
        clearWidgets();
        Setting.Builder list = new Setting.Builder("Online Players");
        // Without a connection the message replaces "Nobody is online", and any players passed in
        // are still listed below it.
        if (!instance.getMSMPManager().isConnected) {
            list.addRow("Not connected to the server's management protocol (management-server-enabled=true).", true, 20);
        } else if (online.isEmpty()) {
            list.addRow("Nobody is online.", true, 20);
        }
        for (PlayerInfo player : online) {
            shown.add(player.uuid());
            list.addRow("", true, false, 30, playerRow(player, placeOf.get(player.uuid())));
        }
        addWidget(list.build());
        Setting.Builder others = new Setting.Builder("Other Players");
        boolean any = false;
        // Players with a known location who are not in the online list go to a second section,
        // which is added only when it has a row.
        for (MinecraftPlayerLocation place : places) {
            if (shown.contains(place.uuid())) continue;
            any = true;
            others.addRow("", true, false, 30, new MountableButtonWidget.Builder(place.name())
                    .hiddenText(place.online() ? "Online" : "Offline")
                    .description((place.online() ? "At " : "Last at ") + describe(place)).build());
        }
        if (any) addWidget(others.build());
        updateWidgetPositions();
    }

    private MountableButtonWidget playerRow(PlayerInfo player, MinecraftPlayerLocation place) {
        // op is captured when the row is built, so the button toggles from that value; the refresh
        // after the action builds a row with the new one.
        boolean op = player.isOp();
        return new MountableButtonWidget.Builder(player.name())
                .description((op ? "Operator | " : "") + (place != null ? "At " + describe(place)
                        : "Position unknown (the server tells it over RCON: enable-rcon)"))
                .addWidget(button("Kick", "close.png", null, () -> act(players().kick(player.uuid(), KICK_REASON), "Kicked", player.name())))
                .addWidget(button("Ban", "delete.png", "danger", () -> confirmBan(player)))
                .addWidget(button(op ? "Deop" : "Op", op ? "reverse.png" : "plus.png", op ? null : "nice",
                        () -> act(players().setOp(player.uuid(), !op), op ? "No Longer Operator" : "Made Operator", player.name())))
                .build();
    }

    /**
     * A ban first asks for a reason in a popup; the reason is trimmed and may be empty.
     */
    private void confirmBan(PlayerInfo player) {
        TextInputWidget reason = new TextInputWidget.Builder().text("Banned by an operator.").size(200, 20).build();
        PopupWidget.Builder builder = new PopupWidget.Builder("Ban " + player.name()).size(320, 90).setResizable(false);
        builder.addRow("Reason", true, 20, reason);
        builder.addRow("", false, 20, button("Ban", "delete.png", "danger", () -> {
            builder.getWidget().hide();
            act(players().ban(player.uuid(), reason.getText().trim(), false), "Banned", player.name());
        }));
        builder.build().show();
    }

    /**
     * Reports the outcome of a player action and refreshes either way, so the rows show what the
     * server now reports.
     */
    private void act(CompletableFuture<Void> action, String done, String name) {
        action.whenComplete((v, error) -> ScreenManager.getInstance().execute(() -> {
            if (error != null) new Notification("Action Failed", rootMessage(error), Notification.Type.ERROR);
            else new Notification(done, name, Notification.Type.SUCCESS);
            refresh();
        }));
    }

    /** "Overworld  1.50, 64.00, -3.25": the dimension without its namespace, then the coordinates. */
    private static String describe(MinecraftPlayerLocation place) {
        // E.g. "minecraft:the_nether" becomes "the_nether", then "The Nether"; a name without a
        // colon is kept whole because indexOf gives -1, and null gives "Overworld". Locale.ROOT
        // keeps a dot as the decimal mark, so 1.5 prints as 1.50.
        String dimension = place.dimension() == null ? "overworld" : place.dimension().substring(place.dimension().indexOf(':') + 1);
        StringBuilder name = new StringBuilder();
        for (String word : dimension.split("_")) {
            // Skips the empty parts left by doubled or edge underscores, so charAt(0) is never
            // called on an empty word.
            if (word.isEmpty()) continue;
            name.append(name.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return String.format(Locale.ROOT, "%s  %.2f, %.2f, %.2f", name, place.x(), place.y(), place.z());
    }

    private static IconButton button(String label, String icon, String accent, Runnable action) {
        IconButton.Builder builder = new IconButton.Builder().label(label).imagePath(icon).size(60, 18).onClick(action);
        // Without an accent the button keeps the builder's default look.
        if (accent != null) builder.accentType(ThemeManager.getAccent(accent));
        return builder.build();
    }

    private static String rootMessage(Throwable error) {
        // Follows the cause chain to its end, so a failure wrapped by a future reports the
        // innermost exception; its class name stands in when it has no message.
        Throwable cause = error;
        while (cause.getCause() != null) cause = cause.getCause();
        return cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
    }
}
