/*
 * Lists how the running app was launched, which decides the download location and install command;
 * UNKNOWN blocks installing.
 */
package beldavex.rebase.update;

public enum UpdateMode {
    JAR, JPACKAGE, UNKNOWN
}
