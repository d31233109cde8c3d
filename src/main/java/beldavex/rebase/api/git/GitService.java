/*
 * Creates a new Git backend bound to the given instance on every call.
 */
package beldavex.rebase.api.git;

import beldavex.rebase.backend.impl.git.GitBackendImpl;
import beldavex.rebase.instance.Instance;

public class GitService {

    public static GitApi get(Instance instance) {
        return new GitBackendImpl(instance);
    }
}
