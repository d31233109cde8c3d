package beldavex.rebase.api.git.data;

/**
 * One file of {@code git status --porcelain=v1}: X (index) and Y (work tree) status letters, the path, and for
 * renames and copies the original path (else null).
 */
public record GitFileStatus(String path, Status indexStatus, Status workTreeStatus, String originalPath) {

    public enum Status {
        UNMODIFIED,
        MODIFIED,
        ADDED,
        DELETED,
        RENAMED,
        COPIED,
        UPDATED_BUT_UNMERGED,
        UNTRACKED,
        IGNORED;

        /** The status of a porcelain v1 letter; 'T' (type change) counts as a modification. */
        public static Status fromChar(char c) {
            // The X and Y letters are mapped one at a time; ' ' means that side is unchanged. Any
            // other letter throws IllegalArgumentException, so a parser must hand over only those
            // two columns.
            return switch (c) {
                case ' ' -> UNMODIFIED;
                case 'M', 'T' -> MODIFIED;
                case 'A' -> ADDED;
                case 'D' -> DELETED;
                case 'R' -> RENAMED;
                case 'C' -> COPIED;
                case 'U' -> UPDATED_BUT_UNMERGED;
                case '?' -> UNTRACKED;
                case '!' -> IGNORED;
                default -> throw new IllegalArgumentException("Unknown git status letter '" + c + "'");
            };
        }
    }
}
