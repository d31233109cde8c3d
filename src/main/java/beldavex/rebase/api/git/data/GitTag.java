/*
 * A tag's name together with the commit it points at and its timestamp.
 */
package beldavex.rebase.api.git.data;

import java.time.Instant;

public record GitTag(
        String name,
        String commit,
        Instant timestamp
) {
}
