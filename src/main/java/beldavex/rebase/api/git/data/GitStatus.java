/*
 * Working-tree summary: branch, upstream, ahead and behind counts, and per-file statuses.
 */
package beldavex.rebase.api.git.data;

import java.util.List;

public record GitStatus(
        String branch,
        String upstream,
        int ahead,
        int behind,
        List<GitFileStatus> files
) {
}
