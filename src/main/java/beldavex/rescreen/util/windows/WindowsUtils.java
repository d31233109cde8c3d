package beldavex.rescreen.util.windows;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;

/**
 * WindowsUtils is a utility class for managing Windows-specific windowing capabilities using JNA.
 * It provides methods for enabling blurs, micas, and acrylic effects, applying dark/light themes,
 * and configuring window styles unique to the Windows operating system.
 */
public class WindowsUtils {

    /**
     * BlurType defines the different types of blur effects available.
     */
    public enum BlurType {
        DISABLE,
        BLUR,
        ACRYLIC,
        HOSTBACKDROP
    }

    public enum BackdropType {
        DISABLE, MICA, ACRYLIC, TABBED
    }

    /** Window corner preferences (Windows 11+). */
    public enum CornerPreference {
        DEFAULT, DONOTROUND, ROUND, ROUNDSMALL
    }

    /**
     * Checks if the current operating system is Windows.
     *
     * @return true if running on Windows, false otherwise.
     */
    public static boolean isWindows() {
        String os = System.getProperty("os.name");
        return os != null && os.toLowerCase().contains("win");
    }

    /**
     * Checks if running on Windows and the NtDll compatibility check for Windows 11 features passes.
     *
     * @return true if running on a compatible Windows 11 build, false otherwise.
     */
    public static boolean isWindows11Compatible() {
        return isWindows() && NtDllLib.checkCompatibility();
    }

    /**
     * Returns if dark mode is enabled on system level.
     *
     * @return Whether dark mode is enabled.
     * @see WindowsThemeDetector#isDark()
     */
    public static boolean isSystemDark() {
        if (!isWindows()) return false;

        WindowsThemeDetector detector = new WindowsThemeDetector();

        return detector.isDark();
    }

    /**
     * Checks if the current Windows version supports immersive dark mode (Build >= 18362).
     *
     * @return true if immersive dark mode is supported, false otherwise.
     */
    public static boolean isImmersiveDarkModeSupported() {
        if (!isWindows()) return false;
        IntByReference maj = new IntByReference();
        IntByReference cb = new IntByReference();
        NtDllLib.getBuildNumber(maj, cb);
        // Only the low 28 bits are kept as the build number. Example: 0xF0004A61 gives 0x4A61,
        // which is 19041.
        int build = cb.getValue() & 0x0FFFFFFF;
        // Both the major version and the build must pass. Build 18362 itself counts as supported.
        return maj.getValue() >= 10 && build >= 18362;
    }

    /**
     * The GLFW native class is looked up by reflection, so this class still loads when it is
     * absent. Any failure, a non-Long result or a zero handle gives null, and every caller then
     * returns without doing anything.
     */
    private static WinDef.HWND hwndFromGlfw(long glfwWindow) {
        try {
            Class<?> glfwCls = Class.forName("org.lwjgl.glfw.GLFWNativeWin32");
            Object o = glfwCls.getMethod("glfwGetWin32Window", long.class).invoke(null, glfwWindow);
            long hwndVal = (o instanceof Long) ? (Long) o : 0L;
            if (hwndVal == 0L) return null;
            return new WinDef.HWND(Pointer.createConstant(hwndVal));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Sets whether the window should render in immersive dark mode.
     *
     * @param glfwWindow The window handle (GLFW).
     * @param enabled    true to enable dark mode, false to disable.
     */
    public static void setImmersiveDarkMode(long glfwWindow, boolean enabled) {
        if (!isWindows()) return;
        if (!isImmersiveDarkModeSupported()) return;
        WinDef.HWND hwnd = hwndFromGlfw(glfwWindow);
        if (hwnd == null) return;
        // The DwmApiLib setters take the handle as a raw long, not as an HWND.
        long hwndVal = Pointer.nativeValue(hwnd.getPointer());
        DwmApiLib.setBoolWA(hwndVal, DwmApiLib.DWM_BOOL_WA.DWMWA_USE_IMMERSIVE_DARK_MODE, enabled);
    }

    /**
     * Sets the window corner preference (e.g., rounded corners on Windows 11).
     *
     * @param glfwWindow The window handle (GLFW).
     * @param pref       The desired corner preference.
     */
    public static void setWindowCornerPreference(long glfwWindow, CornerPreference pref) {
        if (!isWindows()) return;
        if (!isWindows11Compatible()) return;
        WinDef.HWND hwnd = hwndFromGlfw(glfwWindow);
        if (hwnd == null) return;

        DwmApiLib.DWM_WINDOW_CORNER_PREFERENCE v;
        // A null pref throws NullPointerException. DEFAULT is handled by the default branch.
        switch (pref) {
            case DONOTROUND -> v = DwmApiLib.DWM_WINDOW_CORNER_PREFERENCE.DWMWCP_DONOTROUND;
            case ROUND -> v = DwmApiLib.DWM_WINDOW_CORNER_PREFERENCE.DWMWCP_ROUND;
            case ROUNDSMALL -> v = DwmApiLib.DWM_WINDOW_CORNER_PREFERENCE.DWMWCP_ROUNDSMALL;
            default -> v = DwmApiLib.DWM_WINDOW_CORNER_PREFERENCE.DWMWCP_DEFAULT;
        }
        long hwndVal = Pointer.nativeValue(hwnd.getPointer());
        DwmApiLib.setEnumWA(hwndVal, DwmApiLib.DWM_ENUM_WA.DWMWA_WINDOW_CORNER_PREFERENCE, v);
    }

    /**
     * Sets the background material (system backdrop) for the specified window.
     * <p>
     * On Windows 11 it uses {@code DwmSetWindowAttribute}; on older builds it falls back
     * to {@link #setWindowBlur(long, BlurType, int)}.
     *
     * @param glfwWindow The window handle (GLFW).
     * @param type Desired background backdrop type.
     */
    public static void setWindowBackdrop(long glfwWindow, BackdropType type) {
        if (!isWindows()) return;
        WinDef.HWND hwnd = hwndFromGlfw(glfwWindow);
        if (hwnd == null) return;

        if (isWindows11Compatible()) {
            DwmApiLib.DWM_SYSTEMBACKDROP_TYPE v;
            // A null type throws NullPointerException here, after the handle lookup has already
            // succeeded.
            switch (type) {
                case MICA -> v = DwmApiLib.DWM_SYSTEMBACKDROP_TYPE.DWMSBT_MAINWINDOW;
                case ACRYLIC -> v = DwmApiLib.DWM_SYSTEMBACKDROP_TYPE.DWMSBT_TRANSIENTWINDOW;
                case TABBED -> v = DwmApiLib.DWM_SYSTEMBACKDROP_TYPE.DWMSBT_TABBEDWINDOW;
                default -> v = DwmApiLib.DWM_SYSTEMBACKDROP_TYPE.DWMSBT_NONE;
            }
            long hwndVal = Pointer.nativeValue(hwnd.getPointer());
            DwmApiLib.setEnumWA(hwndVal, DwmApiLib.DWM_ENUM_WA.DWMWA_SYSTEMBACKDROP_TYPE, v);
        } else {
            // Fallback for older builds. MICA and TABBED both become plain blur, and only ACRYLIC
            // gets a tint (black, alpha 0x99).
            if (type == BackdropType.DISABLE) setWindowBlur(glfwWindow, BlurType.DISABLE, 0x00000000);
            else if (type == BackdropType.ACRYLIC) setWindowBlur(glfwWindow, BlurType.ACRYLIC, 0x99000000);
            else setWindowBlur(glfwWindow, BlurType.BLUR, 0x00000000);
        }
    }

    /**
     * Sets the blur effect for the given GLFW window.
     * This method delegates to {@link #setWindowBlur(long, BlurType, int)} with a default color of 0x66000000.
     *
     * @param glfwWindow The window handle (GLFW).
     * @param type The type of blur to apply (DISABLE, BLUR, ACRYLIC, or HOSTBACKDROP).
     * @return true if the blur was successfully applied, false otherwise.
     */
    public static boolean setWindowBlur(long glfwWindow, BlurType type) {
        // 1711276032 is 0x66000000, which is black with alpha 0x66.
        return setWindowBlur(glfwWindow, type, 1711276032);
    }

    /**
     * Sets the blur effect for the given GLFW window.
     *
     * @param glfwWindow The window handle (GLFW).
     * @param type       The type of blur to apply (DISABLE, BLUR, ACRYLIC, or HOSTBACKDROP).
     * @param colorARGB  The color in ARGB format to use for the blur effect.
     * @return true if the blur was successfully applied, false otherwise.
     */
    public static boolean setWindowBlur(long glfwWindow, BlurType type, int colorARGB) {
        if (!isWindows()) return false;
        // Only HOSTBACKDROP needs the Windows 11 check. The other types are attempted on any
        // Windows.
        if (type == BlurType.HOSTBACKDROP && !isWindows11Compatible())
            return false;

        WinDef.HWND hwnd = hwndFromGlfw(glfwWindow);
        if (hwnd == null) return false;

        // Accent states: 0 disabled, 3 blur behind, 4 acrylic blur behind, 5 host backdrop
        int state = switch (type) {
            case DISABLE -> 0;
            case BLUR -> 3;
            case ACRYLIC -> 4;
            case HOSTBACKDROP -> 5;
        };
        CompositionAttributeLib.ACCENT_POLICY policy = new CompositionAttributeLib.ACCENT_POLICY();
        policy.AccentState = state;
        policy.AccentFlags = 2;
        policy.GradientColor = argbToAbgr(colorARGB);
        policy.AnimationId = 0;
        // Copies the Java fields into the structure's native memory. It must run before the
        // pointer is handed to data.Data, or the native call would read stale values.
        policy.write();
        CompositionAttributeLib.WINDOWCOMPOSITIONATTRIBDATA data = new CompositionAttributeLib.WINDOWCOMPOSITIONATTRIBDATA();
        // 19 = accent policy attribute
        data.Attribute = 19;
        data.Data = policy.getPointer();
        // The size comes from the structure itself, so it always matches the layout that
        // policy.write() produced.
        data.SizeOfData = policy.size();
        // Returns the native call's result, so a refused attribute shows up as false rather than
        // as an exception.
        return CompositionAttributeLib.INSTANCE.SetWindowCompositionAttribute(hwnd, data);
    }

    /**
     * Sets custom frame colors for border, caption, and text on Windows 11 only.
     * Pass null to skip any of the components.
     *
     * @param glfwWindow The window handle (GLFW).
     * @param borderRGB  Border color in 0xRRGGBB or null to skip.
     * @param captionRGB Caption color in 0xRRGGBB or null to skip.
     * @param textRGB    Text color in 0xRRGGBB or null to skip.
     */
    public static void setFrameColors(long glfwWindow, Integer borderRGB, Integer captionRGB, Integer textRGB) {
        if (!isWindows()) return;
        if (!isWindows11Compatible()) return;
        WinDef.HWND hwnd = hwndFromGlfw(glfwWindow);
        if (hwnd == null) return;
        long hwndVal = Pointer.nativeValue(hwnd.getPointer());
        // Each component is set on its own. A null argument leaves that part of the frame as it
        // was.
        if (borderRGB != null) {
            int colorRef = DwmApiLib.rgb2ColorRef(borderRGB);
            DwmApiLib.setIntWA(hwndVal, DwmApiLib.DWM_INT_WA.DWMWA_BORDER_COLOR, colorRef);
        }
        if (captionRGB != null) {
            int colorRef = DwmApiLib.rgb2ColorRef(captionRGB);
            DwmApiLib.setIntWA(hwndVal, DwmApiLib.DWM_INT_WA.DWMWA_CAPTION_COLOR, colorRef);
        }
        if (textRGB != null) {
            int colorRef = DwmApiLib.rgb2ColorRef(textRGB);
            DwmApiLib.setIntWA(hwndVal, DwmApiLib.DWM_INT_WA.DWMWA_TEXT_COLOR, colorRef);
        }
    }

    /**
     * Restores default (system) colors for the frame.
     *
     * @param glfwWindow The window handle (GLFW).
     */
    public static void setDefaultFrameColors(long glfwWindow) {
        if (!isWindows()) return;
        if (!isWindows11Compatible()) return;
        WinDef.HWND hwnd = hwndFromGlfw(glfwWindow);
        if (hwnd == null) return;
        long hwndVal = Pointer.nativeValue(hwnd.getPointer());
        // -1 (0xFFFFFFFF) is passed as is, not through rgb2ColorRef, so the raw value reaches each
        // attribute.
        DwmApiLib.setIntWA(hwndVal, DwmApiLib.DWM_INT_WA.DWMWA_BORDER_COLOR, -1);
        DwmApiLib.setIntWA(hwndVal, DwmApiLib.DWM_INT_WA.DWMWA_CAPTION_COLOR, -1);
        DwmApiLib.setIntWA(hwndVal, DwmApiLib.DWM_INT_WA.DWMWA_TEXT_COLOR, -1);
    }

    /**
     * Swaps the red and blue bytes and keeps alpha and green, so the ARGB input matches the byte
     * order the accent policy expects. Example: 0x99112233 becomes 0x99332211.
     */
    private static int argbToAbgr(int argb) {
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = (argb) & 0xFF;
        return (a << 24) | (b << 16) | (g << 8) | r;
    }
}
