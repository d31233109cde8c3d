/*
 * Builds a RebaseAPI adapter for an instance, substituting a "Local" instance rooted at the user's
 * home directory when given null.
 */
package beldavex.rebase.api;

import beldavex.rebase.api.unified.InstanceApi;
import beldavex.rebase.instance.Instance;

public class RebaseApiFactory {

    public static RebaseAPI get(Instance instance) {
        if (instance == null) {
            return new RebaseApiAdapter(InstanceApi.of(new Instance("Local", "unknown", System.getProperty("user.home"))), null);
        }
        return new RebaseApiAdapter(InstanceApi.of(instance), instance);
    }
}
