/*
 * Immutable event that reports a change to an instance's resources: its type, the instance, and
 * either a single resource or a list of resources. The three-argument constructor sets the list to
 * null.
 */
package beldavex.rebase.resource;

import java.util.List;

import beldavex.rebase.instance.Instance;

public record ResourceEvent(EventType type, Instance instance, InstanceResource resource, List<InstanceResource> resources) {
    public ResourceEvent(EventType type, Instance instance, InstanceResource resource) {
        this(type, instance, resource, null);
    }

    public enum EventType {
        ADDED,
        REMOVED,
        MODIFIED,
        UPDATED,
        LOAD_STARTED,
        LOAD_COMPLETED,
        LOAD_FAILED
    }
}
