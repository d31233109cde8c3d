package beldavex.rescreen.util;

/**
 * UI sound effects. The static settings are filled by {@code ConfigManager.apply()};
 * each constant has a {@code public static boolean sound<NAME>} switch set there by reflection.
 */
public enum Sound {
    CLICK,
    CREATE,
    SWITCHTAB;

    public static boolean enableSFX = false;
    /** Random pitch deviation in percent (0 = always the same pitch). */
    public static int pitchVariation = 20;
    /** Volume in percent, 0-100. */
    public static int soundVolume = 50;

    /**
     * These switches must stay named sound plus the exact constant name, because ConfigManager
     * finds and sets them by reflection.
     */
    public static boolean soundCLICK = true;
    public static boolean soundCREATE = true;
    public static boolean soundSWITCHTAB = true;
}
