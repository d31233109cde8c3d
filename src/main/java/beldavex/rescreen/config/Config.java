/*
 * Global mutable settings in static fields shared across the UI. Main fills applicationDir and
 * configManager at start-up, overwrites the scale factors with the saved scale and sets deltaTime
 * each frame; RebaseLogger reads applicationDir.
 */
package beldavex.rescreen.config;

import java.nio.file.Path;

public class Config {
    /**
     * Null until Main sets it; until then logging stays on the console.
     */
    public static Path applicationDir;
    public static ConfigManager configManager;

    public static float animScaleFactor = 2.0f;
    public static float targetScaleFactor = 2.0f;
    public static float globalScaleFactor = 2.0f;
    /**
     * Assumes 60 frames per second until the first frame measures it.
     */
    public static float deltaTime = 1f / 60f;
    public static float colorTransitionSpeed = 10.0f;
    public static float globalExpandSpeed = 10.0f;
    public static float scaleAnimationSpeed = 10.0f;
    public static float globalScrollSpeed = 10.0f;
    public static float globalMovementSpeed = 3.0f;
    public static float consoleScrollSpeed = 10.0f;
    public static float mouseSize = 1.0f;
    public static float tailSize = 1.0f;
    public static float tailFollowSpeed = 10.0f;

    public static boolean animationsEnabled = true;
    public static boolean background = false;
    public static boolean customMouse = false;
    public static boolean desktopMode = true;
    public static boolean isDev = false;
    public static boolean lastRounding = false;
    public static boolean obfuscate = false;
    public static boolean shadow = true;
    public static boolean wallpaper = false;

    public static String currentThemeName = "default";
}
