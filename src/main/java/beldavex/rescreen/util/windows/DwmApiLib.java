/*
 * Sets DWM window attributes through JNA, each passed as a 4-byte int by reference to dwmapi's
 * DwmSetWindowAttribute. The three attribute enums group ids by the kind of value they accept, so
 * setBoolWA, setEnumWA and setIntWA each take only their own kind. All three go through set, which
 * wraps the raw handle and reports success when the HRESULT is 0. Linkage and runtime failures
 * come back as false rather than as exceptions. The dark-mode attribute is retried under its older
 * id when the first call fails.
 */
package beldavex.rescreen.util.windows;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

/** Window attributes through dwmapi {@code DwmSetWindowAttribute} (Windows only). */
public class DwmApiLib {

    /** Attribute values that are passed as a 32-bit integer. */
    public interface IntValue {
        /**
         * The raw int that setEnumWA writes for an enum attribute.
         */
        int value();
    }

    public enum DWM_BOOL_WA {
        DWMWA_USE_IMMERSIVE_DARK_MODE(20);

        private final int attribute;

        DWM_BOOL_WA(int attribute) {
            this.attribute = attribute;
        }
    }

    public enum DWM_ENUM_WA {
        DWMWA_WINDOW_CORNER_PREFERENCE(33),
        DWMWA_SYSTEMBACKDROP_TYPE(38);

        private final int attribute;

        DWM_ENUM_WA(int attribute) {
            this.attribute = attribute;
        }
    }

    public enum DWM_INT_WA {
        DWMWA_BORDER_COLOR(34),
        DWMWA_CAPTION_COLOR(35),
        DWMWA_TEXT_COLOR(36);

        private final int attribute;

        DWM_INT_WA(int attribute) {
            this.attribute = attribute;
        }
    }

    public enum DWM_WINDOW_CORNER_PREFERENCE implements IntValue {
        DWMWCP_DEFAULT(0),
        DWMWCP_DONOTROUND(1),
        DWMWCP_ROUND(2),
        DWMWCP_ROUNDSMALL(3);

        private final int value;

        DWM_WINDOW_CORNER_PREFERENCE(int value) {
            this.value = value;
        }

        @Override
        public int value() {
            return value;
        }
    }

    public enum DWM_SYSTEMBACKDROP_TYPE implements IntValue {
        DWMSBT_NONE(1),
        DWMSBT_MAINWINDOW(2),
        DWMSBT_TRANSIENTWINDOW(3),
        DWMSBT_TABBEDWINDOW(4);

        private final int value;

        DWM_SYSTEMBACKDROP_TYPE(int value) {
            this.value = value;
        }

        @Override
        public int value() {
            return value;
        }
    }

    /** Builds before 18985 (20H1) know immersive dark mode under this older attribute id. */
    private static final int DWMWA_USE_IMMERSIVE_DARK_MODE_BEFORE_20H1 = 19;

    private interface DwmApi extends StdCallLibrary {
        /**
         * The nested interface is initialised, and dwmapi loaded, only when set first reads
         * INSTANCE.
         */
        DwmApi INSTANCE = Native.load("dwmapi", DwmApi.class);

        int DwmSetWindowAttribute(WinDef.HWND hwnd, int attribute, IntByReference value, int size);
    }

    /**
     * Writes 1 or 0. Only the dark-mode attribute has a fallback: if the first call fails, the
     * call is repeated with DWMWA_USE_IMMERSIVE_DARK_MODE_BEFORE_20H1 and that second result is
     * returned.
     */
    public static boolean setBoolWA(long hwnd, DWM_BOOL_WA attribute, boolean value) {
        int v = value ? 1 : 0;
        if (set(hwnd, attribute.attribute, v)) return true;
        return attribute == DWM_BOOL_WA.DWMWA_USE_IMMERSIVE_DARK_MODE
                && set(hwnd, DWMWA_USE_IMMERSIVE_DARK_MODE_BEFORE_20H1, v);
    }

    public static boolean setEnumWA(long hwnd, DWM_ENUM_WA attribute, IntValue value) {
        return set(hwnd, attribute.attribute, value.value());
    }

    /** Sets a COLORREF attribute; -1 (0xFFFFFFFF, DWMWA_COLOR_DEFAULT) restores the system colour. */
    public static boolean setIntWA(long hwnd, DWM_INT_WA attribute, int value) {
        return set(hwnd, attribute.attribute, value);
    }

    /** 0xRRGGBB to a Win32 COLORREF (0x00BBGGRR). */
    public static int rgb2ColorRef(int rgb) {
        // Swaps the red and blue bytes and drops any top byte. For example, 0x112233 gives r=0x11,
        // g=0x22, b=0x33 and returns 0x332211, and 0xFF112233 gives the same result because the
        // alpha byte is masked away.
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        return (b << 16) | (g << 8) | r;
    }

    private static boolean set(long hwnd, int attribute, int value) {
        try {
            // The long is wrapped as a raw native pointer, so it has to be a window handle
            // obtained elsewhere.
            WinDef.HWND handle = new WinDef.HWND(new Pointer(hwnd));
            // The size is 4 because every value travels as an IntByReference. Only a return of 0
            // counts as success, and any other HRESULT gives false.
            return DwmApi.INSTANCE.DwmSetWindowAttribute(handle, attribute, new IntByReference(value), 4) == 0;
        } catch (LinkageError | RuntimeException e) {
            return false;
        }
    }
}
