package beldavex.rescreen.util.windows;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

/** Windows version through ntdll {@code RtlGetVersion}, which is not subject to manifest shims. */
public class NtDllLib {
    private static final int WINDOWS_11_BUILD = 22000;

    private interface NtDll extends StdCallLibrary {
        NtDll INSTANCE = Native.load("ntdll", NtDll.class);

        int RtlGetVersion(WinNT.OSVERSIONINFOEX info);
    }

    /** True on Windows 11 (NT 10.0 build 22000 or later), where the DWM backdrop and corner attributes exist. */
    public static boolean checkCompatibility() {
        IntByReference major = new IntByReference();
        IntByReference build = new IntByReference();
        getBuildNumber(major, build);
        // Only the low 28 bits of the build are compared. Build 22621 passes; 19045 does not.
        return major.getValue() >= 10 && (build.getValue() & 0x0FFFFFFF) >= WINDOWS_11_BUILD;
    }

    /** Fills the major version and build number; both stay 0 when the call fails. */
    public static void getBuildNumber(IntByReference major, IntByReference build) {
        // Zeroed first, so a failed or unavailable call reads as "not Windows 11".
        major.setValue(0);
        build.setValue(0);
        try {
            WinNT.OSVERSIONINFOEX info = new WinNT.OSVERSIONINFOEX();
            if (NtDll.INSTANCE.RtlGetVersion(info) == 0) { // STATUS_SUCCESS
                major.setValue(info.getMajor());
                build.setValue(info.getBuildNumber());
            }
        } catch (LinkageError | RuntimeException ignored) {
        }
    }
}
