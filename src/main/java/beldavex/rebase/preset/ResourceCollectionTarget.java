/*
 * Which side a resource collection applies to: client, server or both.
 */
package beldavex.rebase.preset;

public enum ResourceCollectionTarget {
    CLIENT,
    SERVER,
    BOTH
}
