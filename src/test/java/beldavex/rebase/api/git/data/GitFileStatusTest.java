/*
 * Checks Status.fromChar against the one-letter codes of git's porcelain status output. A space
 * means unmodified, T (type change) counts as modified, and each other letter maps to its own
 * status.
 */
package beldavex.rebase.api.git.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldavex.rebase.api.git.data.GitFileStatus.Status;
import org.junit.jupiter.api.Test;

class GitFileStatusTest {

    @Test
    void porcelainLettersMapToStatuses() {
        assertEquals(Status.UNMODIFIED, Status.fromChar(' '));
        assertEquals(Status.MODIFIED, Status.fromChar('M'));
        assertEquals(Status.MODIFIED, Status.fromChar('T'));
        assertEquals(Status.ADDED, Status.fromChar('A'));
        assertEquals(Status.DELETED, Status.fromChar('D'));
        assertEquals(Status.RENAMED, Status.fromChar('R'));
        assertEquals(Status.COPIED, Status.fromChar('C'));
        assertEquals(Status.UPDATED_BUT_UNMERGED, Status.fromChar('U'));
        assertEquals(Status.UNTRACKED, Status.fromChar('?'));
        assertEquals(Status.IGNORED, Status.fromChar('!'));
    }

    @Test
    void unknownLetterIsRejected() {
        // Letters are case-sensitive: lowercase m is rejected with IllegalArgumentException, like
        // any unknown letter.
        assertThrows(IllegalArgumentException.class, () -> Status.fromChar('X'));
        assertThrows(IllegalArgumentException.class, () -> Status.fromChar('m'));
    }
}
