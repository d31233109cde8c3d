/*
 * Possible lifecycle states of a server instance, from stopped to crashed.
 */
package beldavex.rebase.instance;

public enum InstanceState {
    STOPPED,
    INSTALLING,
    STARTING,
    RUNNING,
    SAVING,
    SAVED,
    CRASHED
}
