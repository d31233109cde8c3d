/*
 * Finds Minecraft instances kept by other launchers, lists them in a popup and imports the chosen
 * one in the background. The constructor builds the launcher dropdown, folder field and scan
 * button, shows them with a waiting message, then runs discovery on the IO executor. Scan Folder
 * repeats discovery for the chosen launcher and folder. Each instance row's Import button starts
 * an import that reports progress in one notification. Every background result is handed back
 * through ScreenManager.execute before any widget is touched.
 */
package beldavex.rebase.ui.screens.instance;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BiConsumer;

import javax.imageio.ImageIO;

import beldavex.rebase.Rebase;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceManager;
import beldavex.rebase.instance.importer.ImportableInstance;
import beldavex.rebase.instance.importer.LauncherImportRequest;
import beldavex.rebase.instance.importer.LauncherImportType;
import beldavex.rebase.instance.importer.LauncherInstanceImporter;
import beldavex.rebase.util.Executors;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.util.Notification;

/**
 * "Import": the instances of other launchers (MultiMC, Prism, ATLauncher, GDLauncher, CurseForge), first those in each
 * launcher's usual folders, or those of a launcher folder given here; Import copies one into
 * {@code <root>/instances/<name>/} and lists it, with the progress in a notification.
 */
public class ImportInstancesPopup extends PopupWidget {
    /**
     * The order here sets both the dropdown order and the order in which discoverInstalled walks
     * launchers.
     */
    private static final List<LauncherImportType> LAUNCHERS = List.of(LauncherImportType.MULTIMC, LauncherImportType.PRISM,
            LauncherImportType.ATLAUNCHER, LauncherImportType.GDLAUNCHER, LauncherImportType.CURSEFORGE);

    /**
     * Shared by the default-folder lookup, startup discovery and Scan Folder; importInstance
     * creates its own importer instead.
     */
    private final LauncherInstanceImporter importer = new LauncherInstanceImporter();
    /**
     * May be null; startImport checks before running it.
     */
    private final Runnable onImported;
    private final DropDownWidget<LauncherImportType> launcherDropdown;
    private final TextInputWidget folderInput;
    private final SquareButtonWidget scanButton;

    private ImportInstancesPopup(Runnable onImported) {
        super(0, 0, 480, 260, "Import Instances");
        this.onImported = onImported;
        setLayer(500);
        // Starts on PRISM to match the fillDefaultFolder(PRISM) call below; each later selection
        // change overwrites the folder text with that launcher's default.
        launcherDropdown = new DropDownWidget.Builder<>(LAUNCHERS).selectedItem(LauncherImportType.PRISM)
                .displayFunction(ImportInstancesPopup::launcherName).onSelectionChanged(this::fillDefaultFolder).size(200, 20).build();
        folderInput = new TextInputWidget.Builder().placeholder("Launcher folder").build();
        scanButton = new SquareButtonWidget.Builder().imagePath("search.png").hint("Scan Folder").onClick(this::scanFolder).build();
        scanButton.setWidth(20);
        scanButton.setHeight(20);

        // This popup is built only so its title buttons can be copied onto this one; nothing else
        // from it is kept.
        PopupWidget built = new PopupWidget.Builder(getTitle()).setResizable(false).enableCollapseOnClose(false)
                .setExpandWithDropdowns(true).build();
        titleButtons.addAll(built.titleButtons);
        fillDefaultFolder(LauncherImportType.PRISM);
        // Draws the launcher and folder rows at once, so they can be used while discovery is still
        // running.
        showInstances(List.of(), "Looking for launchers...");
        // A failed discovery is treated like an empty one: both show the same hint to choose a
        // folder by hand.
        CompletableFuture.supplyAsync(() -> discoverInstalled(importer), Executors.IO).whenComplete((found, error) ->
                ScreenManager.getInstance().execute(() -> showInstances(error == null ? found : List.of(),
                        "No launcher instances in the usual folders; choose a launcher folder.")));
    }

    /** Shows the popup over the current screen; {@code onImported} runs on the UI thread after each import. */
    public static ImportInstancesPopup open(Runnable onImported) {
        ImportInstancesPopup popup = new ImportInstancesPopup(onImported);
        popup.show();
        return popup;
    }

    /** The instances of every launcher in its usual folders ({@link LauncherInstanceImporter#defaultLauncherPaths}). */
    public static List<ImportableInstance> discoverInstalled(LauncherInstanceImporter importer) {
        // Results are not deduplicated, so two default roots that hold the same instances list
        // them twice.
        List<ImportableInstance> found = new ArrayList<>();
        for (LauncherImportType type : LAUNCHERS) {
            // Results come grouped by launcher in LAUNCHERS order, then by each default root in
            // the order the importer returns them.
            for (Path root : importer.defaultLauncherPaths(type)) found.addAll(importer.discover(type, root));
        }
        return found;
    }

    /** Copies a discovered instance into {@code <root>/instances/<name>/} and lists it; answers the listed instance. */
    public static Instance importInstance(ImportableInstance source, BiConsumer<String, Integer> progress) throws IOException {
        InstanceManager manager = Rebase.get().getInstanceManager();
        // The request carries the instances directory, the source and the progress callback; the
        // existing local instances are passed alongside it.
        Instance imported = new LauncherInstanceImporter().importLauncherInstance(
                new LauncherImportRequest(manager.getInstancesDir(), source, progress), manager.getLocalInstances()).instance();
        // Returns what addInstance gives back, not the importer's own Instance object; an
        // IOException from the importer propagates to the caller.
        return manager.addInstance(imported);
    }

    private void fillDefaultFolder(LauncherImportType type) {
        List<Path> defaults = importer.defaultLauncherPaths(type);
        // Only the first default path is used; a launcher with none leaves the field empty.
        folderInput.setText(defaults.isEmpty() ? "" : defaults.getFirst().toString());
    }

    private void scanFolder() {
        LauncherImportType type = launcherDropdown.getSelectedItem();
        String folder = folderInput.getText().trim();
        // A null launcher or a blank field only shows a warning and starts no scan.
        if (type == null || folder.isEmpty()) {
            new Notification("Missing Folder", "Choose a launcher and the folder it keeps its instances in.", Notification.Type.WARN);
            return;
        }
        // An invalid path makes Path.of throw inside the task, so the future fails and the
        // empty-folder message is shown.
        CompletableFuture.supplyAsync(() -> importer.discover(type, Path.of(folder)), Executors.IO).whenComplete((found, error) ->
                ScreenManager.getInstance().execute(() -> showInstances(error == null ? found : List.of(),
                        "No " + launcherName(type) + " instances in " + folder)));
    }

    /** The launcher and folder rows, then one row per instance (or the message when there is none). */
    private void showInstances(List<ImportableInstance> instances, String emptyMessage) {
        // Rows are rebuilt from scratch each time, but the same dropdown and input widgets are
        // reused, so the selection and typed text survive.
        clearRows();
        addRow("Launcher", List.of(launcherDropdown), 20, true);
        addRow("Folder", List.of(folderInput, scanButton), 20, true, true);
        if (instances.isEmpty()) addRow(emptyMessage, List.of(), 14, true);
        for (ImportableInstance source : instances) {
            MountableButtonWidget row = new MountableButtonWidget.Builder(source.displayName())
                    .description(describe(source))
                    .hiddenText(launcherName(source.launcherType()))
                    .icon(readIcon(source.iconSource()))
                    .build();
            // The click lambda captures this row so that a successful import can rewrite its
            // description.
            row.addMountedWidget(new IconButton.Builder().label("Import").imagePath("download.png")
                    .onClick(() -> startImport(source, row)).size(70, 20).build());
            row.setHeight(30);
            addRow("", List.of(row), 30, true);
        }
    }

    private void startImport(ImportableInstance source, MountableButtonWidget row) {
        Notification progress = new Notification.Builder().message("Importing " + source.displayName())
                .description(launcherName(source.launcherType())).type(Notification.Type.INFO).loading(true).autoSlideOut(false).build();
        CompletableFuture.supplyAsync(() -> {
            try {
                // The importer may call back from the IO thread, so updates move to the UI thread;
                // only the step text is shown and percent is ignored.
                return importInstance(source, (step, percent) -> ScreenManager.getInstance().execute(() ->
                        progress.update().description(step).commit()));
            } catch (IOException e) {
                // The supplier cannot throw a checked exception, so the IOException is wrapped
                // here and unwrapped again at the cause lookup below.
                throw new CompletionException(e);
            }
        }, Executors.IO).whenComplete((imported, error) -> ScreenManager.getInstance().execute(() -> {
            // For example, an IOException("disk full") arrives as a CompletionException whose
            // cause carries "disk full"; String.valueOf shows "null" when the message is null.
            Throwable cause = error != null && error.getCause() != null ? error.getCause() : error;
            progress.update()
                    .message(error == null ? "Imported " + imported.getName() : "Could Not Import " + source.displayName())
                    .description(error == null ? imported.getPath() : String.valueOf(cause.getMessage()))
                    .type(error == null ? Notification.Type.SUCCESS : Notification.Type.ERROR)
                    .loading(false).autoSlideOut(true).commit();
            // On failure the row keeps its old description and onImported does not run.
            if (error != null) return;
            row.setDescription("Imported as " + imported.getName() + " - " + describe(source));
            if (onImported != null) onImported.run();
        }));
    }

    /** Loader and Minecraft version, then the folder, e.g. "Quilt 0.26.4 - Minecraft 1.20.1 - /home/me/…/Skyblock". */
    private static String describe(ImportableInstance source) {
        // A loader enum named QUILT becomes "Quilt"; a null loader reads "Vanilla", and a blank
        // loader version adds nothing.
        String loader = source.loader() == null ? "Vanilla" : source.loader().name().charAt(0) + source.loader().name().substring(1).toLowerCase();
        String version = source.loaderVersion() == null || source.loaderVersion().isBlank() ? "" : " " + source.loaderVersion();
        return loader + version + " - Minecraft " + source.minecraftVersion() + " - " + source.sourcePath();
    }

    private static String launcherName(LauncherImportType type) {
        return switch (type) {
            case MULTIMC -> "MultiMC";
            case PRISM -> "Prism Launcher";
            case ATLAUNCHER -> "ATLauncher";
            case GDLAUNCHER -> "GDLauncher";
            case CURSEFORGE -> "CurseForge";
            // Any other constant shows its raw enum name.
            default -> type.name();
        };
    }

    private static BufferedImage readIcon(Path icon) {
        try {
            // A null path, a read error, or a format ImageIO cannot decode all yield a null icon.
            return icon == null ? null : ImageIO.read(icon.toFile());
        } catch (IOException e) {
            return null;
        }
    }
}
