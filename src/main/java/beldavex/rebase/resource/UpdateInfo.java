/*
 * Pairs an installed resource with a newer online version found for it; both fields are fixed when
 * it is built.
 */
package beldavex.rebase.resource;

import beldavex.rebase.resource.provider.OnlineResourceVersion;

public class UpdateInfo {
    public final InstanceResource resource;
    public final OnlineResourceVersion newVersion;
    public UpdateInfo(InstanceResource resource, OnlineResourceVersion newVersion) {
        this.resource = resource;
        this.newVersion = newVersion;
    }
}
