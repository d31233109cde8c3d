/*
 * Keeps launcher settings in a config.properties file inside the given directory and reads it once
 * when the object is built. Each typed getter parses one key and falls back to a hard-coded
 * default, and each setter writes the value's string form into the shared Properties object. Some
 * setters write to disk at once through save(), while others only change memory until save() is
 * next called. apply() copies the current values into static fields of Config and Sound, and the
 * sound setters call it so their changes take effect without being saved.
 */
package beldavex.rescreen.config;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import beldavex.rescreen.util.Sound;

public class ConfigManager {
    protected final Path configFile;
    /**
     * Holds every setting as a string and is shared by all getters, setters, load() and save(), so
     * a setter's change is seen by the next getter even before it is written to disk.
     */
    protected final Properties properties = new Properties();
    
    public ConfigManager(Path launcherDir) {
        // The file path is fixed here, but nothing is read or created until load() runs on the
        // next line.
        this.configFile = launcherDir.resolve("config.properties");
        load();
    }
    
    /**
     * If the file does not exist, properties stays empty and every getter returns its default. A
     * read error is only printed, so construction still succeeds.
     */
    private void load() {
        if (Files.exists(configFile)) {
            try (FileReader reader = new FileReader(configFile.toFile())) {
                properties.load(reader);
            } catch (IOException e) {
                System.err.println("Could not load config file: " + e.getMessage());
            }
        }
    }
    
    /**
     * Rewrites the whole file with every key currently in memory, including values from setters
     * that never call save() themselves. A write failure is only printed, and the in-memory values
     * are kept.
     */
    public void save() {
        try (FileWriter writer = new FileWriter(configFile.toFile())) {
            properties.store(writer, "BeldaVex Global Configuration");
        } catch (IOException e) {
            System.err.println("Could not save config file: " + e.getMessage());
        }
    }
    
    /**
     * Reads through the getters, so the defaults apply to missing keys. The float and int getters
     * used here do not catch parse errors, so a malformed value throws NumberFormatException and
     * stops apply() partway, leaving the fields after it unchanged.
     */
    public void apply() {
        Config.isDev = getIsDev();
        Config.shadow = getShadow();
        Config.globalExpandSpeed = getGlobalExpandSpeed();
        Config.scaleAnimationSpeed = getScaleAnimationSpeed();
        Config.globalScrollSpeed = getGlobalScrollSpeed();
        Config.globalMovementSpeed = getGlobalMovementSpeed();
        Config.consoleScrollSpeed = getConsoleScrollSpeed();
        Config.animationsEnabled = getAnimationsEnabled();
        Config.customMouse = getCustomMouse();
        Config.mouseSize = getMouseSize();
        Config.tailSize = getTailSize();
        Config.tailFollowSpeed = getTailFollowSpeed();
        Config.wallpaper = getWallpaper();
        Config.background = getBackground();
        Config.obfuscate = getObfuscate();
        Config.desktopMode = getDesktopMode();
        Config.currentThemeName = getCurrentTheme();
        
        Sound.enableSFX = isSfxEnabled();
        Sound.pitchVariation = getPitchVariation();
        Sound.soundVolume = getSoundVolume();

        // Uses reflection to set, for each Sound constant, the public static field named "sound"
        // plus the constant's name; a constant named X maps to field soundX. A missing or
        // inaccessible field is printed, and the loop goes on with the next constant.
        for (Sound s : Sound.values()) {
            try {
                Field field = Sound.class.getField("sound" + s.name());
                field.set(null, isSoundEnabled(s));
            } catch (NoSuchFieldException | IllegalAccessException e) {
                System.err.println("Failed to apply sound setting for " + s.name() + ": " + e.getMessage());
            }
        }
    }

    // --- Dev ---
    public boolean getIsDev() { 
        // Boolean.parseBoolean returns true only for "true" in any letter case, so a stored "yes"
        // or "1" reads as false.
        return Boolean.parseBoolean(properties.getProperty("dev.isDev", "false")); 
    }
    public void setIsDev(boolean isDev) { 
        properties.setProperty("dev.isDev", String.valueOf(isDev)); 
        // Written to disk at once, unlike most UI setters, which wait for the next save().
        save();
    }
    public boolean getEnableDebugTools() {
        return Boolean.parseBoolean(properties.getProperty("dev.enableDebugTools", "false"));
    }
    public void setEnableDebugTools(boolean enabled) {
        // Not saved here; the value reaches the file only when some later call runs save().
        properties.setProperty("dev.enableDebugTools", String.valueOf(enabled));
    }

    // --- UI ---
    public String getCurrentTheme() { 
        return properties.getProperty("ui.theme", "default"); 
    }
    public void setCurrentTheme(String theme) { 
        properties.setProperty("ui.theme", theme); 
        save();
    }
    public boolean getShadow() { 
        return Boolean.parseBoolean(properties.getProperty("ui.shadow", "true")); 
    }
    public void setShadow(boolean shadow) { 
        // Changes memory only; Config.shadow keeps its old value until apply() runs.
        properties.setProperty("ui.shadow", String.valueOf(shadow)); 
    }
    public float getGlobalExpandSpeed() { 
        // Float.parseFloat accepts forms such as "10", "1e1" or "10f", but throws on text like
        // "fast".
        return Float.parseFloat(properties.getProperty("ui.globalExpandSpeed", "10.0")); 
    }
    public void setGlobalExpandSpeed(float speed) { 
        properties.setProperty("ui.globalExpandSpeed", String.valueOf(speed)); 
    }
    public float getScaleAnimationSpeed() { 
        return Float.parseFloat(properties.getProperty("ui.scaleAnimationSpeed", "10.0")); 
    }
    public void setScaleAnimationSpeed(float speed) { 
        properties.setProperty("ui.scaleAnimationSpeed", String.valueOf(speed)); 
    }
    public float getAnimScaleFactor() { 
        return Float.parseFloat(properties.getProperty("ui.animScaleFactor", "3.0")); 
    }
    public void setAnimScaleFactor(float factor) { 
        properties.setProperty("ui.animScaleFactor", String.valueOf(factor)); 
    }
    public float getGlobalScrollSpeed() { 
        return Float.parseFloat(properties.getProperty("ui.globalScrollSpeed", "7.0")); 
    }
    public void setGlobalScrollSpeed(float speed) { 
        properties.setProperty("ui.globalScrollSpeed", String.valueOf(speed)); 
    }
    public float getGlobalMovementSpeed() { 
        return Float.parseFloat(properties.getProperty("ui.globalMovementSpeed", "7.0")); 
    }
    public void setGlobalMovementSpeed(float speed) { 
        properties.setProperty("ui.globalMovementSpeed", String.valueOf(speed)); 
    }
    public float getConsoleScrollSpeed() { 
        return Float.parseFloat(properties.getProperty("ui.consoleScrollSpeed", "7.0")); 
    }
    public void setConsoleScrollSpeed(float speed) { 
        properties.setProperty("ui.consoleScrollSpeed", String.valueOf(speed)); 
    }
    public boolean getAnimationsEnabled() { 
        return Boolean.parseBoolean(properties.getProperty("ui.animationsEnabled", "true")); 
    }
    public void setAnimationsEnabled(boolean enabled) { 
        properties.setProperty("ui.animationsEnabled", String.valueOf(enabled)); 
    }
    public boolean getCustomMouse() { 
        return Boolean.parseBoolean(properties.getProperty("ui.customMouse", "false")); 
    }
    public void setCustomMouse(boolean customMouse) { 
        properties.setProperty("ui.customMouse", String.valueOf(customMouse)); 
    }
    public float getMouseSize() { 
        return Float.parseFloat(properties.getProperty("ui.mouseSize", "12.0")); 
    }
    public void setMouseSize(float size) { 
        properties.setProperty("ui.mouseSize", String.valueOf(size)); 
    }
    public float getTailSize() { 
        return Float.parseFloat(properties.getProperty("ui.tailSize", "7.0")); 
    }
    public void setTailSize(float size) { 
        properties.setProperty("ui.tailSize", String.valueOf(size)); 
    }
    public float getTailFollowSpeed() { 
        return Float.parseFloat(properties.getProperty("ui.tailFollowSpeed", "10.0")); 
    }
    public void setTailFollowSpeed(float speed) { 
        properties.setProperty("ui.tailFollowSpeed", String.valueOf(speed)); 
    }
    public boolean getWallpaper() { 
        return Boolean.parseBoolean(properties.getProperty("ui.wallpaper", "false")); 
    }
    public void setWallpaper(boolean value) { 
        properties.setProperty("ui.wallpaper", String.valueOf(value)); 
    }
    public boolean getBackground() { 
        return Boolean.parseBoolean(properties.getProperty("ui.background", "false")); 
    }
    public void setBackground(boolean value) { 
        properties.setProperty("ui.background", String.valueOf(value)); 
    }
    public boolean getDesktopMode() { 
        return Boolean.parseBoolean(properties.getProperty("ui.desktopMode", "true")); 
    }
    public void setDesktopMode(boolean value) { 
        properties.setProperty("ui.desktopMode", String.valueOf(value)); 
    }

    // --- Security ---
    public boolean getObfuscate() { 
        return Boolean.parseBoolean(properties.getProperty("security.obfuscate", "true")); 
    }
    public void setObfuscate(boolean value) { 
        properties.setProperty("security.obfuscate", String.valueOf(value)); 
        save();
    }

    // --- Sound ---
    public boolean isSfxEnabled() {
        return Boolean.parseBoolean(properties.getProperty("sound.sfxEnabled", "false"));
    }

    public void setSfxEnabled(boolean enabled) {
        properties.setProperty("sound.sfxEnabled", String.valueOf(enabled));
        // Calling apply() updates Sound and Config at once, but nothing is written to disk here.
        apply();
    }

    public int getPitchVariation() {
        // Integer.parseInt rejects decimal text, so a stored "20.5" throws NumberFormatException
        // here and in apply().
        return Integer.parseInt(properties.getProperty("sound.pitchVariation", "20"));
    }

    public void setPitchVariation(int variation) {
        properties.setProperty("sound.pitchVariation", String.valueOf(variation));
        apply();
    }

    public int getSoundVolume() {
        return Integer.parseInt(properties.getProperty("sound.volume", "50"));
    }

    public void setSoundVolume(int volume) {
        properties.setProperty("sound.volume", String.valueOf(volume));
        apply();
    }

    public boolean isSoundEnabled(Sound sound) {
        // Each Sound constant has its own key, "sound.enabled." plus the constant's name. A
        // missing key counts as enabled.
        return Boolean.parseBoolean(properties.getProperty("sound.enabled." + sound.name(), "true"));
    }

    public void setSoundEnabled(Sound sound, boolean enabled) {
        properties.setProperty("sound.enabled." + sound.name(), String.valueOf(enabled));
        // apply() re-reads every setting, so it also re-applies the per-sound flags through
        // reflection.
        apply();
    }

    // --- Window ---
    public int getWindowWidth() {
        // Unlike the sound and UI getters, the window getters catch parse errors, so a malformed
        // stored value gives the default instead of throwing.
        try {
            return Integer.parseInt(properties.getProperty("window.width", "1600"));
        } catch (Exception e) {
            return 1600;
        }
    }

    public void setWindowWidth(int width) {
        properties.setProperty("window.width", String.valueOf(width));
        save();
    }

    public int getWindowHeight() {
        try {
            return Integer.parseInt(properties.getProperty("window.height", "805"));
        } catch (Exception e) {
            return 805;
        }
    }

    public void setWindowHeight(int height) {
        properties.setProperty("window.height", String.valueOf(height));
        save();
    }

    public int getWindowX() {
        try {
            // Returns -1 both when the key is missing and when it cannot be parsed, so callers
            // cannot tell these cases apart.
            return Integer.parseInt(properties.getProperty("window.x", "-1"));
        } catch (Exception e) {
            return -1;
        }
    }

    public void setWindowX(int x) {
        properties.setProperty("window.x", String.valueOf(x));
        save();
    }

    public int getWindowY() {
        try {
            return Integer.parseInt(properties.getProperty("window.y", "-1"));
        } catch (Exception e) {
            return -1;
        }
    }

    public void setWindowY(int y) {
        properties.setProperty("window.y", String.valueOf(y));
        save();
    }

    public float getGuiScale() {
        try {
            // A stored "6" gives 4.0, "0.5" gives 1.0, and unparsable text gives 2.0.
            float v = Float.parseFloat(properties.getProperty("ui.guiScale", "2.0"));
            return Math.clamp(v, 1.0f, 4.0f);
        } catch (Exception e) {
            return 2.0f;
        }
    }

    public void setGuiScale(float scale) {
        // Stores the scale unclamped, so the file can hold 6.0 while getGuiScale() returns 4.0.
        properties.setProperty("ui.guiScale", String.valueOf(scale));
        save();
    }
}
