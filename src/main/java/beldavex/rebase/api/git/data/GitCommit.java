/*
 * One commit: full and short hash, parent hashes, author name and email, timestamp, subject and
 * body.
 */
package beldavex.rebase.api.git.data;

import java.time.Instant;
import java.util.List;

public record GitCommit(
        String hash,
        String shortHash,
        List<String> parentHashes,
        String authorName,
        String authorEmail,
        Instant timestamp,
        String subject,
        String body
) {
}
