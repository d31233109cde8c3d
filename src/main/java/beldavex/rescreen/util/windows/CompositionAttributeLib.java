/*
 * Binds the user32 SetWindowCompositionAttribute entry point through JNA and declares the two
 * structures it takes. WINDOWCOMPOSITIONATTRIBDATA carries an attribute id, a Pointer to the
 * payload and that payload's size in bytes. ACCENT_POLICY is one such payload of four ints, whose
 * FieldOrder fixes their order in native memory.
 */
package beldavex.rescreen.util.windows;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCallLibrary;

/** user32 {@code SetWindowCompositionAttribute} (undocumented; blur/acrylic accents, Windows only). */
public interface CompositionAttributeLib extends StdCallLibrary {
    CompositionAttributeLib INSTANCE = Native.load("user32", CompositionAttributeLib.class);

    boolean SetWindowCompositionAttribute(WinDef.HWND hwnd, WINDOWCOMPOSITIONATTRIBDATA data);

    @Structure.FieldOrder({"AccentState", "AccentFlags", "GradientColor", "AnimationId"})
    class ACCENT_POLICY extends Structure {
        public int AccentState;
        public int AccentFlags;
        public int GradientColor;
        public int AnimationId;
    }

    @Structure.FieldOrder({"Attribute", "Data", "SizeOfData"})
    class WINDOWCOMPOSITIONATTRIBDATA extends Structure {
        public int Attribute;
        public Pointer Data;
        public int SizeOfData;
    }
}
