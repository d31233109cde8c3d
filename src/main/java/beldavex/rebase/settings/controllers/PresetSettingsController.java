/*
 * Builds the "Resource Presets" and "Options Presets" sections of a settings screen, plus the
 * popups that create, edit, import and delete those presets. getSettings returns one Setting per
 * section. Each section has a row of create and import buttons, then one row per preset read from
 * the managers reached through Rebase.get(). Button handlers change those managers and then call
 * refreshPresets, which has any SettingsScreen shown as the current screen or inside a desktop
 * window rebuild its "Presets" tab, so the rows are built again from stored state. Imports finish
 * in CompletableFuture callbacks and hand widget work back through ScreenManager.execute, while
 * resource entries move between comma-separated text and ResourceCollectionEntry objects through
 * parseResourceEntries and formatEntries.
 */
package beldavex.rebase.settings.controllers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import beldavex.rebase.Rebase;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.preset.OptionsPreset;
import beldavex.rebase.preset.ResourceCollectionEntry;
import beldavex.rebase.preset.ResourceList;
import beldavex.rebase.resource.InstanceResource;
import beldavex.rebase.resource.ResourceType;
import beldavex.rebase.ui.screens.resources.ResourceBrowserScreen;
import beldavex.rebase.ui.widgets.editor.TextAreaWidget;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.settings.Setting;
import beldavex.rescreen.ui.settings.SettingsScreen;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.ScreenWindowWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.util.Notification;

/**
 * The class holds only the screen passed at construction. All preset data stays in the managers,
 * so each getSettings call reflects whatever is stored at that moment.
 */
public class PresetSettingsController {
    private final ReScreen parentScreen;

    public PresetSettingsController(ReScreen parentScreen) {
        this.parentScreen = parentScreen;
    }

    public List<Setting> getSettings() {
        // Resource presets come first and options presets second. Each call builds new widgets,
        // which is how a rebuilt tab picks up changes.
        return List.of(createResourcePresetSetting(), createOptionsPresetSetting());
    }

    private Setting createResourcePresetSetting() {
        Setting.Builder resourceBuilder = new Setting.Builder("Resource Presets");

        // The width is 24 plus the rendered width of the label, so the button grows with its text.
        // The height of 20 matches the row height passed to addRow below.
        IconButton createResourcePresetButton = new IconButton.Builder()
                .label("Create New")
                .imagePath("create.png")
                .onClick(this::showCreateResourceCollectionPopup)
                .size(24 + TextRenderer.tr.getWidth("Create New"), 20)
                .accentType(ThemeManager.getAccent("nice"))
                .build();

        IconButton importResourcePresetButton = new IconButton.Builder()
                .label("Import from Instance")
                .imagePath("download.png")
                .onClick(this::showImportResourcePresetPopup)
                .size(24 + TextRenderer.tr.getWidth("Import from Instance"), 20)
                .accentType(ThemeManager.getAccent("calm"))
                .build();

        // The first row holds only the two action buttons. Preset rows follow in the order the
        // manager returns them.
        resourceBuilder.addRow("", false, false, 20, createResourcePresetButton, importResourcePresetButton);

        // Each lambda captures its own ResourceList, so a row's edit and delete buttons act on
        // that row's preset after the loop has moved on.
        for (ResourceList rl : Rebase.get().getResourceListManager().getResourceLists()) {
            SquareButtonWidget editButton = new SquareButtonWidget.Builder()
                    .imagePath("edit.png")
                    .onClick(() -> openResourceCollectionBrowser(rl))
                    .build();

            SquareButtonWidget deleteButton = new SquareButtonWidget.Builder()
                    .imagePath("delete.png")
                    .onClick(() -> {
                        // Removal takes effect at once, with no confirmation step. refreshPresets
                        // then rebuilds the tab so the deleted row disappears.
                        Rebase.get().getResourceListManager().removeResourceList(rl);
                        refreshPresets();
                    })
                    .accentType(ThemeManager.getAccent("danger"))
                    .build();

            List<ResourceCollectionEntry> entries = rl.getEntries();
            // Shows at most four entries, each by its display name, or by its project ID when the
            // name is null or blank. With six entries named A to F the text is "A, B, C, D...".
            String description = entries.stream()
                    .limit(4)
                    .map(entry -> entry.displayName != null && !entry.displayName.isBlank() ? entry.displayName : entry.projectId)
                    .collect(Collectors.joining(", "));
            if (entries.size() > 4) {
                description += "...";
            }

            // The hidden text counts every entry, not just the four shown in the description.
            MountableButtonWidget widget = new MountableButtonWidget.Builder(rl.name)
                    .description(description)
                    .hiddenText(entries.size() + " resources")
                    .addButton(editButton)
                    .addButton(deleteButton)
                    .build();
            resourceBuilder.addRow("", true, false, 30, widget);
        }
        return resourceBuilder.build();
    }

    private Setting createOptionsPresetSetting() {
        Setting.Builder optionsBuilder = new Setting.Builder("Options Presets");

        // Passing null opens the shared popup in create mode.
        IconButton createOptionsPresetButton = new IconButton.Builder()
                .label("Create New")
                .imagePath("create.png")
                .onClick(() -> showOptionsPresetPopup(null))
                .size(24 + TextRenderer.tr.getWidth("Create New"), 20)
                .accentType(ThemeManager.getAccent("nice"))
                .build();

        IconButton importOptionsPresetButton = new IconButton.Builder()
                .label("Import from Instance")
                .imagePath("download.png")
                .onClick(this::showImportOptionsPresetPopup)
                .size(24 + TextRenderer.tr.getWidth("Import from Instance"), 20)
                .accentType(ThemeManager.getAccent("calm"))
                .build();

        optionsBuilder.addRow("", false, false, 20, createOptionsPresetButton, importOptionsPresetButton);

        // Mirrors the resource loop: one row per stored options preset, with edit reopening the
        // popup filled in with that preset.
        for (OptionsPreset op : Rebase.get().getOptionsPresetManager().getPresets()) {
            SquareButtonWidget editButton = new SquareButtonWidget.Builder()
                    .imagePath("edit.png")
                    .onClick(() -> showOptionsPresetPopup(op))
                    .build();

            SquareButtonWidget deleteButton = new SquareButtonWidget.Builder()
                    .imagePath("delete.png")
                    .onClick(() -> {
                        Rebase.get().getOptionsPresetManager().removePreset(op);
                        refreshPresets();
                    })
                    .accentType(ThemeManager.getAccent("danger"))
                    .build();

            // Newlines become spaces and runs of spaces shrink to one, so "a:1\n\nb:2" turns into
            // "a:1 b:2". Text longer than 60 characters is cut to 60 and "..." is appended, giving
            // 63.
            String description = op.content.replace('\n', ' ').replaceAll(" +", " ");
            if (description.length() > 60) {
                description = description.substring(0, 60) + "...";
            }

            MountableButtonWidget widget = new MountableButtonWidget.Builder(op.name)
                    .description(description)
                    .hiddenText(op.content.lines().count() + " options")
                    .addButton(editButton)
                    .addButton(deleteButton)
                    .build();
            optionsBuilder.addRow("", true, false, 30, widget);
        }
        return optionsBuilder.build();
    }

    /**
     * Refreshes the current screen first, then the screen of each desktop window, since the
     * settings screen may sit in either place.
     */
    private void refreshPresets() {
        ScreenManager screens = ScreenManager.getInstance();
        refreshPresets(screens.getCurrentScreen());
        // In desktop mode the settings are shown in a window
        if (screens.getDesktopWindowsOverlay() != null) {
            for (ScreenWindowWidget window : screens.getDesktopWindowsOverlay().getWindows()) refreshPresets(window.getScreen());
        }
    }

    private void refreshPresets(Screen currentScreen) {
        // Other screen types are left untouched. The tab name must match the one the settings
        // screen uses for these sections.
        if (currentScreen instanceof SettingsScreen) {
            ((SettingsScreen) currentScreen).refreshTab("Presets");
        }
    }

    /**
     * A null argument selects create mode. A non-null preset is edited in place, with its name and
     * entries filled into the fields.
     */
    private void showResourcePresetPopup(ResourceList presetToEdit) {
        boolean isEditing = (presetToEdit != null);
        String title = isEditing ? "Edit Resource Preset" : "Create Resource Preset";

        PopupWidget.Builder builder = new PopupWidget.Builder(title)
                .size(300, 86)
                .setResizable(false);

        TextInputWidget nameField = new TextInputWidget.Builder()
                .text(isEditing ? presetToEdit.name : "")
                .placeholder("Preset Name")
                .size(204, 18)
                .build();

        // The field holds the entries in provider:type:project form, joined by ", ".
        TextInputWidget idsField = new TextInputWidget.Builder()
                .text(isEditing ? formatEntries(presetToEdit.getEntries()) : "")
                .placeholder("provider:type:project, project")
                .size(300, 18)
                .build();

        String buttonImage = isEditing ? "save.png" : "create.png";
        SquareButtonWidget actionButton = new SquareButtonWidget.Builder()
                .imagePath(buttonImage)
                .onClick(() -> {
                    // Only the name is checked. Empty ID text still saves, giving a preset with no
                    // entries.
                    String name = nameField.getText().trim();
                    if (name.isEmpty()) {
                        new Notification("Error", "Preset name cannot be empty.", Notification.Type.ERROR);
                        return;
                    }

                    List<ResourceCollectionEntry> entries = parseResourceEntries(idsField.getText());
                    // projectIds is rebuilt from the parsed entries, so both lists of the preset
                    // stay in step.
                    List<String> projectIds = entries.stream().map(entry -> entry.projectId).collect(Collectors.toList());

                    if (isEditing) {
                        presetToEdit.name = name;
                        presetToEdit.projectIds = projectIds;
                        presetToEdit.entries = entries;
                        // An edited preset is already held by the manager, so saving is enough; a
                        // new preset goes through addResourceList instead.
                        Rebase.get().getResourceListManager().save();
                        new Notification("Success", "Resource preset '" + name + "' updated.", Notification.Type.SUCCESS);
                    } else {
                        ResourceList newPreset = new ResourceList(name, "", null, entries);
                        Rebase.get().getResourceListManager().addResourceList(newPreset);
                        new Notification("Success", "Resource preset '" + name + "' created.", Notification.Type.SUCCESS);
                    }
                    // A click can only happen after the popup is built below, so
                    // builder.getWidget() is how the lambda reaches it.
                    closePopupWidget(builder.getWidget());
                    refreshPresets();
                })
                .accentType(ThemeManager.getAccent("nice"))
                .build();

        SquareButtonWidget browseButton = new SquareButtonWidget.Builder()
                .imagePath("browser.png")
                .onClick(() -> {
                    // The screen is read before the popup closes so the browser returns to it. The
                    // callback appends the chosen entries to what the field holds at that moment,
                    // and formatEntries then drops exact duplicates.
                    Screen current = ScreenManager.getInstance().getCurrentScreen();
                    closePopupWidget(builder.getWidget());
                    ScreenManager.getInstance().setScreen(new ResourceBrowserScreen(current, null, ResourceType.MOD, false, null, false,
                            entries -> {
                                List<ResourceCollectionEntry> currentEntries = parseResourceEntries(idsField.getText());
                                currentEntries.addAll(entries);
                                idsField.setText(formatEntries(currentEntries));
                            }));
                })
                .accentType(ThemeManager.getAccent("calm"))
                .hint("Browse Resources")
                .build();

        // The first row holds the name, browse and save controls; the ID field takes the whole
        // second row.
        builder.addRow("", false, 18, nameField, browseButton, actionButton);
        builder.addRow("Project IDs", true, 18, idsField);

        PopupWidget popup = builder.build();
        ScreenManager.getInstance().getCurrentScreen().addDrawableChild(popup);
        popup.show();
    }

    /**
     * Unlike the edit popup, this one stores the collection at once and hands further editing to
     * the resource browser.
     */
    private void showCreateResourceCollectionPopup() {
        PopupWidget.Builder builder = new PopupWidget.Builder("Create Resource Collection")
                .size(220, 44)
                .setResizable(false);

        TextInputWidget nameField = new TextInputWidget.Builder()
                .placeholder("Collection Name")
                .size(180, 18)
                .build();

        // A one-slot array lets the button's lambda reach the popup, which is built only after the
        // button. The slot is filled right after build().
        PopupWidget[] popupRef = new PopupWidget[1];

        SquareButtonWidget browseButton = new SquareButtonWidget.Builder()
                .imagePath("browser.png")
                .onClick(() -> {
                    String name = nameField.getText().trim();
                    if (name.isEmpty()) {
                        new Notification("Error", "Collection name cannot be empty.", Notification.Type.ERROR);
                        return;
                    }

                    // The empty collection is added to the manager before the browser opens, so it
                    // stays listed even if nothing is picked there.
                    ResourceList collection = new ResourceList(name, "", null, new ArrayList<>());
                    Rebase.get().getResourceListManager().addResourceList(collection);
                    // Covers a click that arrives before the slot is filled.
                    if (popupRef[0] != null) {
                        popupRef[0].hide();
                    }
                    openResourceCollectionBrowser(collection);
                })
                .accentType(ThemeManager.getAccent("nice"))
                .hint("Browse Resources")
                .build();

        builder.addRow("", false, 18, nameField, browseButton);

        PopupWidget popup = builder.build();
        popupRef[0] = popup;
        ScreenManager.getInstance().getCurrentScreen().addDrawableChild(popup);
        popup.show();
    }

    /**
     * Shared by each row's edit button and the create-collection popup. Both pass the ResourceList
     * they took from, or gave to, the resource list manager.
     */
    private void openResourceCollectionBrowser(ResourceList collection) {
        Screen current = ScreenManager.getInstance().getCurrentScreen();
        // The browser saves while it is still the current screen: the settings screen it returns to is refreshed
        ScreenManager.getInstance().setScreen(new ResourceBrowserScreen(current, collection, false, () -> refreshPresets(current)));
    }

    /**
     * A PopupWidget is closed with its own hide(). Any other widget is made invisible and
     * inactive, and null is ignored.
     */
    private void closePopupWidget(AnimatedWidget widget) {
        if (widget instanceof PopupWidget) {
            ((PopupWidget) widget).hide();
        } else if (widget != null) {
            widget.setVisible(false);
            widget.setActive(false);
        }
    }

    /**
     * The instance list is read once when the popup opens, so instances added later only appear
     * after the popup is reopened.
     */
    private void showImportResourcePresetPopup() {
        PopupWidget.Builder builder = new PopupWidget.Builder("Import Resources Into Preset")
                .size(240, 120)
                .setResizable(false);

        TextInputWidget nameField = new TextInputWidget.Builder()
                .placeholder("New Preset Name")
                .size(100, 18)
                .build();

        List<Instance> instances = Rebase.get().getInstanceManager().getLocalInstances();
        DropDownWidget<Instance> instanceDropdown = new DropDownWidget.Builder<>(instances)
                .displayFunction(Instance::getName)
                .size(100, 18)
                .build();

        SquareButtonWidget importButton = new SquareButtonWidget.Builder()
                .imagePath("download.png")
                .onClick(() -> {
                    String name = nameField.getText().trim();
                    Instance selectedInstance = instanceDropdown.getSelectedItem();

                    // Both checks run before any work starts. On an error the popup stays open so
                    // the input can be corrected.
                    if (name.isEmpty()) {
                        new Notification("Error", "Preset name cannot be empty.", Notification.Type.ERROR);
                        return;
                    }
                    if (selectedInstance == null) {
                        new Notification("Error", "Please select an instance.", Notification.Type.ERROR);
                        return;
                    }

                    // exceptionally is chained on the thenAccept stage, so it reports both a
                    // failed lookup and an exception thrown while the preset is built.
                    Rebase.get().getResourceManager().getResources(selectedInstance).thenAccept(resources -> {
                        // Resources with no project ID are skipped, and repeated IDs are kept once
                        // in first-seen order; resources with IDs a, null, a give [a].
                        List<String> projectIds = resources.stream()
                                .map(InstanceResource::getProjectId)
                                .filter(Objects::nonNull)
                                .distinct()
                                .collect(Collectors.toList());

                        // This constructor takes only project IDs, unlike the four-argument one
                        // used elsewhere in this class.
                        ResourceList newPreset = new ResourceList(name, projectIds);
                        Rebase.get().getResourceListManager().addResourceList(newPreset);

                        // Widget and notification work goes through ScreenManager.execute, since
                        // the callback may run on another thread.
                        ScreenManager.getInstance().execute(() -> {
                            closePopupWidget(builder.getWidget());
                            refreshPresets();
                            new Notification("Success", "Imported " + projectIds.size() + " resources into preset '" + name + "'.", Notification.Type.SUCCESS);
                        });
                    }).exceptionally(e -> {
                        ScreenManager.getInstance().execute(() -> new Notification("Error", "Failed to get resources from instance.", Notification.Type.ERROR));
                        // Returning null completes the recovered stage normally; the resulting
                        // future is not kept.
                        return null;
                    });
                })
                .accentType(ThemeManager.getAccent("nice"))
                .build();

        builder.addRow("", false, 18, nameField, instanceDropdown, importButton);

        PopupWidget popup = builder.build();
        ScreenManager.getInstance().getCurrentScreen().addDrawableChild(popup);
        popup.show();
    }

    /**
     * Returns a mutable list, which the browse callback relies on when it appends entries. Null or
     * blank text gives an empty list, and " a , ,b " gives two entries because the empty piece is
     * dropped after trimming.
     */
    private List<ResourceCollectionEntry> parseResourceEntries(String text) {
        if (text == null || text.isBlank()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.stream(text.split(","))
                .map(String::trim)
                .filter(value -> !value.isEmpty())
                .map(this::parseResourceEntry)
                .filter(Objects::nonNull)
                .collect(Collectors.toList()));
    }

    private ResourceCollectionEntry parseResourceEntry(String value) {
        // Reads a piece by its count of colon-separated parts. Three or more give provider, type
        // and project; parts past the third are ignored and an unknown type falls back to MOD. Two
        // parts give a type and a project under Modrinth when the first part names a type,
        // otherwise a provider and a MOD project. One part gives a MOD project on Modrinth. split
        // drops trailing empty parts, so "p:t:" counts as two parts.
        String[] parts = value.split(":");
        if (parts.length >= 3) {
            ResourceType type = ResourceType.getTypeFromString(parts[1]);
            return new ResourceCollectionEntry(parts[0], parts[2], type != null ? type : ResourceType.MOD);
        }
        if (parts.length == 2) {
            ResourceType type = ResourceType.getTypeFromString(parts[0]);
            if (type != null) {
                return new ResourceCollectionEntry("Modrinth", parts[1], type);
            }
            return new ResourceCollectionEntry(parts[0], parts[1], ResourceType.MOD);
        }
        return new ResourceCollectionEntry("Modrinth", value, ResourceType.MOD);
    }

    /**
     * Writes each entry in the three-part provider:type:project form that parseResourceEntry
     * handles first, with Modrinth and MOD as defaults. Entries with a null or blank project ID
     * are left out. distinct() compares whole formatted strings, so the same project under two
     * providers stays twice.
     */
    private String formatEntries(List<ResourceCollectionEntry> entries) {
        return entries.stream()
                .filter(entry -> entry != null && entry.projectId != null && !entry.projectId.isBlank())
                .map(entry -> {
                    String provider = entry.providerName != null && !entry.providerName.isBlank() ? entry.providerName : "Modrinth";
                    ResourceType type = entry.resourceType != null ? entry.resourceType : ResourceType.MOD;
                    return provider + ":" + type.name() + ":" + entry.projectId;
                })
                .distinct()
                .collect(Collectors.joining(", "));
    }

    /**
     * Uses the same create-or-edit scheme as the resource popup. The name is trimmed, but the
     * content is stored exactly as typed, and empty content is accepted.
     */
    private void showOptionsPresetPopup(OptionsPreset presetToEdit) {
        boolean isEditing = (presetToEdit != null);
        String title = isEditing ? "Edit Options Preset" : "Create Options Preset";

        PopupWidget.Builder builder = new PopupWidget.Builder(title)
                .size(240, 250)
                .setResizable(false);

        TextInputWidget nameField = new TextInputWidget.Builder()
                .text(isEditing ? presetToEdit.name : "")
                .placeholder("Preset Name")
                .size(204, 18)
                .build();

        TextAreaWidget contentField = new TextAreaWidget.Builder()
                .text(isEditing ? presetToEdit.content : "")
                .placeholder("Enter options file content here (key:value format).")
                .size(240, 120)
                .build();

        String buttonImage = isEditing ? "save.png" : "create.png";
        SquareButtonWidget actionButton = new SquareButtonWidget.Builder()
                .imagePath(buttonImage)
                .onClick(() -> {
                    String name = nameField.getText().trim();
                    String content = contentField.getText();

                    if (name.isEmpty()) {
                        new Notification("Error", "Preset name cannot be empty.", Notification.Type.ERROR);
                        return;
                    }

                    if (isEditing) {
                        presetToEdit.name = name;
                        presetToEdit.content = content;
                        // The preset is changed in place and the manager saved; creating goes
                        // through addPreset instead.
                        Rebase.get().getOptionsPresetManager().save();
                        new Notification("Success", "Options preset '" + name + "' updated.", Notification.Type.SUCCESS);
                    } else {
                        OptionsPreset newPreset = new OptionsPreset(name, content);
                        Rebase.get().getOptionsPresetManager().addPreset(newPreset);
                        new Notification("Success", "Options preset '" + name + "' created.", Notification.Type.SUCCESS);
                    }
                    closePopupWidget(builder.getWidget());
                    refreshPresets();
                })
                .accentType(ThemeManager.getAccent("nice"))
                .build();

        builder.addRow("", false, 18, nameField, actionButton);
        builder.addRow("Options Content", true, 120, contentField);

        PopupWidget popup = builder.build();
        ScreenManager.getInstance().getCurrentScreen().addDrawableChild(popup);
        popup.show();
    }

    /**
     * Copies the options.txt of a local instance into a new preset. The file is read inside
     * runAsync, on the default executor rather than the thread that handles the click.
     */
    private void showImportOptionsPresetPopup() {
        PopupWidget.Builder builder = new PopupWidget.Builder("Create Preset By Importing")
                .size(240, 120)
                .setResizable(false);

        TextInputWidget nameField = new TextInputWidget.Builder()
                .placeholder("Preset Name")
                .size(100, 18)
                .build();

        List<Instance> instances = Rebase.get().getInstanceManager().getLocalInstances();
        DropDownWidget<Instance> instanceDropdown = new DropDownWidget.Builder<>(instances)
                .displayFunction(Instance::getName)
                .size(100, 18)
                .build();

        SquareButtonWidget importButton = new SquareButtonWidget.Builder()
                .imagePath("download.png")
                .onClick(() -> {
                    String name = nameField.getText().trim();
                    Instance selectedInstance = instanceDropdown.getSelectedItem();

                    if (name.isEmpty()) {
                        new Notification("Error", "Preset name cannot be empty.", Notification.Type.ERROR);
                        return;
                    }
                    if (selectedInstance == null) {
                        new Notification("Error", "Please select an instance.", Notification.Type.ERROR);
                        return;
                    }

                    CompletableFuture.runAsync(() -> {
                        Path optionsFile = Path.of(selectedInstance.getPath()).resolve("options.txt");
                        // A missing file is reported and the popup stays open. A file that
                        // disappears after this check is still handled by the IOException branch.
                        if (!Files.exists(optionsFile)) {
                            ScreenManager.getInstance().execute(() -> new Notification("Error", "options.txt not found in selected instance.", Notification.Type.ERROR));
                            return;
                        }

                        try {
                            String content = Files.readString(optionsFile);
                            // The preset is added from the worker thread; only widget and
                            // notification work is sent back through execute.
                            OptionsPreset newPreset = new OptionsPreset(name, content);
                            Rebase.get().getOptionsPresetManager().addPreset(newPreset);
                            ScreenManager.getInstance().execute(() -> {
                                closePopupWidget(builder.getWidget());
                                refreshPresets();
                                new Notification("Success", "Imported options from '" + selectedInstance.getName() + "' into preset '" + name + "'.", Notification.Type.SUCCESS);
                            });
                        } catch (IOException e) {
                            ScreenManager.getInstance().execute(() -> new Notification("Error", "Failed to read options.txt file.", Notification.Type.ERROR));
                        }
                    }).exceptionally(e -> {
                        ScreenManager.getInstance().execute(() -> new Notification("Error", "An unexpected error occurred during import.", Notification.Type.ERROR));
                        return null;
                    });
                })
                .accentType(ThemeManager.getAccent("nice"))
                .build();

        builder.addRow("", false, 18, nameField, instanceDropdown, importButton);

        PopupWidget popup = builder.build();
        ScreenManager.getInstance().getCurrentScreen().addDrawableChild(popup);
        popup.show();
    }
}
