/*
 * Enumerates three shader effect choices, including NONE.
 */
package beldavex.rescreen.platform.lwjgl.shader;

public enum ShaderEffect {
    NONE,
    CRT,
    CCTV
}
