/*
 * One stash entry identified by index, with message, branch, time and author.
 */
package beldavex.rebase.api.git.data;

import java.time.Instant;

public record GitStashEntry(int index, String message, String branch, Instant timestamp, String author) {
}
