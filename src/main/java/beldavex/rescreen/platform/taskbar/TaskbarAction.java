/*
 * Immutable value for one menu entry: label, launch arguments, optional icon path, description.
 */
package beldavex.rescreen.platform.taskbar;

public record TaskbarAction(String name, String arguments, String iconPath, String description) {
}
