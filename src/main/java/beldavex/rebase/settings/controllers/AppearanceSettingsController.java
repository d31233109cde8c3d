/*
 * Builds the appearance settings page as three groups, Visuals, Animations and Custom Mouse, of
 * ConfigOption entries, each bound to a getter and a setter. Most options go through ConfigManager
 * accessors. A few read and write raw keys in the manager's Properties object, which getProperties
 * takes from RebaseConfigManager or reads by reflection from ConfigManager's "properties" field.
 * Two options depend on the environment: menu style appears only for a manager whose class name
 * contains RemotelyConfigManager, and window backdrop only on Windows with a RebaseConfigManager.
 * The cursor size and tail options depend on the custom mouse toggle.
 */
package beldavex.rebase.settings.controllers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import beldavex.rebase.config.RebaseConfigManager;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.config.ConfigManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.settings.Setting;
import beldavex.rescreen.ui.settings.options.ConfigOption;
import beldavex.rescreen.util.windows.WindowsUtils;

/**
 * Turns the given ConfigManager into settings groups; it stores no state besides that manager.
 */
public class AppearanceSettingsController {
    /**
     * Every binding reads from and writes to this manager, directly or through its Properties.
     */
    private final ConfigManager configManager;

    public AppearanceSettingsController(ConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * Builds fresh options on every call, in the fixed group order Visuals, Animations, Custom
     * Mouse.
     */
    public List<Setting> getSettings() {
        List<Setting> settings = new ArrayList<>();

        // Visuals
        Setting.Builder visualsBuilder = new Setting.Builder("Visuals");
        visualsBuilder.addOption(ConfigOption.<Boolean>builder("Text Shadow")
                .description("Render shadows behind text for better contrast.")
                .bind(configManager::getShadow, configManager::setShadow)
                .defaultValue(true)
                .build());

        visualsBuilder.addOption(ConfigOption.<Boolean>builder("Advanced Background")
                .description("Shows advanced rendering, not just a blank background.")
                .bind(configManager::getBackground, configManager::setBackground)
                .defaultValue(false)
                .build());

        visualsBuilder.addOption(ConfigOption.<Boolean>builder("Enable Wallpaper")
                .description("Use custom wallpaper if available.")
                .bind(configManager::getWallpaper, configManager::setWallpaper)
                .defaultValue(false)
                .build());
            // Defaults to on, unlike the other Visuals toggles apart from text shadow.
            visualsBuilder.addOption(ConfigOption.<Boolean>builder("Desktop Mode")
                .description("Use desktop window mode: keep a base screen and open screens as windows.")
                .bind(configManager::getDesktopMode, configManager::setDesktopMode)
                .defaultValue(true)
                .build());

        // Matched by a substring of the full class name, so any manager class whose name contains
        // it qualifies.
        if (isRemotelyConfig(configManager)) {
            List<String> menuStyles = Arrays.asList("Vanilla", "Minimal", "Normal", "Disable");
            // The Properties object is captured once. The setter writes the key straight into it,
            // and no save call is made here.
            Properties props = getProperties(configManager);
            visualsBuilder.addOption(ConfigOption.<String>builder("Menu Buttons Style")
                    .description("Controls the visual style of the main menu buttons.")
                    .options(menuStyles)
                    .bind(() -> props.getProperty("remotely.mainMenuStyle", "Minimal"),
                            val -> props.setProperty("remotely.mainMenuStyle", val))
                    .defaultValue("Minimal")
                    .build());
        }

        if (WindowsUtils.isWindows() && configManager instanceof RebaseConfigManager rebaseConfig) {
            // The values are copied into an ArrayList because Arrays.asList returns a fixed-size
            // list, on which remove would throw.
            List<WindowsUtils.BackdropType> backdropTypes = new ArrayList<>(Arrays.asList(WindowsUtils.BackdropType.values()));
            if (!WindowsUtils.isWindows11Compatible()) {
                // TABBED is offered only on systems that pass the Windows 11 check.
                backdropTypes.remove(WindowsUtils.BackdropType.TABBED);
            }

            // Shown names split the enum name on underscores and capitalise each word, so a name
            // of the form FOO_BAR is displayed as "Foo Bar".
            visualsBuilder.addOption(ConfigOption.<WindowsUtils.BackdropType>builder("Window Backdrop")
                    .description(WindowsUtils.isWindows11Compatible()
                            ? "Windows 11 backdrop effect (Mica, Acrylic, etc)."
                            : "Backdrop will use acrylic/blur on Windows 10.")
                    .options(backdropTypes)
                    .bind(rebaseConfig::getBackdropType, rebaseConfig::setBackdropType)
                    .display(type -> Arrays.stream(type.name().split("_"))
                            .map(s -> s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase())
                            .collect(Collectors.joining(" ")))
                    .defaultValue(WindowsUtils.BackdropType.MICA)
                    .build());
        }
        settings.add(visualsBuilder.build());

        // Animations
        Setting.Builder animationsBuilder = new Setting.Builder("Animations");
        animationsBuilder.addOption(ConfigOption.<Boolean>builder("Enable Animations")
                .description("Use animated scale, movement, and color transitions.")
                .bind(configManager::getAnimationsEnabled, configManager::setAnimationsEnabled)
                .defaultValue(true)
                .build());

        // The options in this group share the range 1 to 60; only Expand Speed uses a narrower
        // one.
        animationsBuilder.addOption(ConfigOption.<Float>builder("Scroll Speed")
                .description("Controls how fast lists and containers scroll.")
                .range(1.0f, 60.0f)
                .bind(configManager::getGlobalScrollSpeed, configManager::setGlobalScrollSpeed)
                .defaultValue(7.0f)
                .build());

        // Reads the raw "ui.consoleScrollSpeed" key with "7.0" as the fallback. A stored value
        // that is not a number makes the getter throw NumberFormatException.
        Properties props = getProperties(configManager);
        animationsBuilder.addOption(ConfigOption.<Float>builder("Console Scroll Speed")
                .description("Controls how fast the console scrolls.")
                .range(1.0f, 60.0f)
                .bind(() -> Float.parseFloat(props.getProperty("ui.consoleScrollSpeed", "7.0")),
                        val -> props.setProperty("ui.consoleScrollSpeed", String.valueOf(val)))
                .defaultValue(7.0f)
                .build());

        animationsBuilder.addOption(ConfigOption.<Float>builder("Movement Speed")
                .description("Speed of element layout transitions.")
                .range(1.0f, 60.0f)
                .bind(configManager::getGlobalMovementSpeed, configManager::setGlobalMovementSpeed)
                .defaultValue(7.0f)
                .build());

        animationsBuilder.addOption(ConfigOption.<Float>builder("Scale Speed")
                .description("Speed screen rescaling.")
                .range(1.0f, 60.0f)
                .bind(configManager::getScaleAnimationSpeed, configManager::setScaleAnimationSpeed)
                .defaultValue(10.0f)
                .build());

        // The GUI scale that Ctrl+wheel and Ctrl +/- zoom: it animates there and is stored once it settles
        animationsBuilder.addOption(ConfigOption.<Float>builder("Scale Factor")
                .description("Size of the interface (also Ctrl+wheel and Ctrl +/-).")
                .range(ScreenManager.MIN_GUI_SCALE, ScreenManager.MAX_GUI_SCALE)
                .bind(configManager::getGuiScale, scale -> Config.targetScaleFactor = scale)
                .defaultValue(2.0f)
                .build());

        // Capped at 30, half the range of the other speed settings.
        animationsBuilder.addOption(ConfigOption.<Float>builder("Expand Speed")
                .description("Speed of expanding/collapsing elements.")
                .range(1.0f, 30.0f)
                .bind(configManager::getGlobalExpandSpeed, configManager::setGlobalExpandSpeed)
                .defaultValue(10.0f)
                .build());

        settings.add(animationsBuilder.build());

        // Mouse
        Setting.Builder mouseBuilder = new Setting.Builder("Custom Mouse");
        // Kept in a variable so the three cursor options below can declare dependsOn on it.
        ConfigOption<Boolean> customMouse = ConfigOption.<Boolean>builder("Enable Custom Mouse")
                .description("Use the custom rendered cursor instead of the system cursor.")
                .bind(configManager::getCustomMouse, configManager::setCustomMouse)
                .defaultValue(false)
                .build();
        mouseBuilder.addOption(customMouse);

        mouseBuilder.addOption(ConfigOption.<Float>builder("Mouse Size")
                .description("Diameter of the main cursor square.")
                .range(1.0f, 100.0f)
                .bind(configManager::getMouseSize, configManager::setMouseSize)
                .defaultValue(12.0f)
                .dependsOn(customMouse)
                .build());

        mouseBuilder.addOption(ConfigOption.<Float>builder("Tail Size")
                .description("Diameter of the second cursor square.")
                .range(1.0f, 100.0f)
                .bind(configManager::getTailSize, configManager::setTailSize)
                .defaultValue(7.0f)
                .dependsOn(customMouse)
                .build());

        mouseBuilder.addOption(ConfigOption.<Float>builder("Tail Follow Speed")
                .description("How tightly the trail follows the cursor.")
                .range(1.0f, 100.0f)
                .bind(configManager::getTailFollowSpeed, configManager::setTailFollowSpeed)
                .defaultValue(10.0f)
                .dependsOn(customMouse)
                .build());

        settings.add(mouseBuilder.build());

        return settings;
    }

    /**
     * Checks the class name rather than the type, so no compile-time reference to that manager
     * class is needed.
     */
    private boolean isRemotelyConfig(ConfigManager cm) {
        return cm.getClass().getName().contains("RemotelyConfigManager");
    }

    /**
     * Uses the RebaseConfigManager getter when it can and otherwise reads the private field by
     * reflection. Any failure returns a new empty Properties, so the bound options then read their
     * fallbacks and their writes go to a detached object.
     */
    private Properties getProperties(ConfigManager cm) {
        if (cm instanceof RebaseConfigManager) {
            return ((RebaseConfigManager) cm).getProperties();
        }
        try {
            Field field = ConfigManager.class.getDeclaredField("properties");
            field.setAccessible(true);
            return (Properties) field.get(cm);
        } catch (Exception e) {
            return new Properties();
        }
    }
}
