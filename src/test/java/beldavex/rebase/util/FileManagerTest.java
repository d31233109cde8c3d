/*
 * Builds a small tree of three files holding 5, 3 and 2 bytes plus an empty directory. It then
 * drives FileManager's visitors through Files.walkFileTree. Copy keeps the source and reports
 * progress per file against the 10-byte total, move removes the source root, and the deleter
 * removes the root but not its parent.
 */
package beldavex.rebase.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileManagerTest {

    /**
     * Sizes add up to 10 bytes, the total every progress report must carry; "empty" checks that
     * directories without files are still recreated.
     */
    private static Path tree(Path root) throws Exception {
        Files.createDirectories(root.resolve("a/b"));
        Files.createDirectories(root.resolve("empty"));
        Files.writeString(root.resolve("top.txt"), "12345");
        Files.writeString(root.resolve("a/mid.txt"), "123");
        Files.writeString(root.resolve("a/b/deep.txt"), "12");
        return root;
    }

    @Test
    void copierCopiesNestedTreeAndReportsProgress(@TempDir Path dir) throws Exception {
        Path source = tree(dir.resolve("src"));
        Path target = dir.resolve("dst");
        // Each report is a (bytes done, bytes total) pair collected in walk order.
        List<long[]> reports = new ArrayList<>();
        Files.walkFileTree(source, new FileManager.RecursiveFileCopier(source, target, false, null,
                (done, total) -> reports.add(new long[]{done, total})));

        assertEquals("12345", Files.readString(target.resolve("top.txt")));
        assertEquals("123", Files.readString(target.resolve("a/mid.txt")));
        assertEquals("12", Files.readString(target.resolve("a/b/deep.txt")));
        assertTrue(Files.isDirectory(target.resolve("empty")));
        assertTrue(Files.exists(source.resolve("a/b/deep.txt")), "copy keeps the source");
        // Walk order between files is not fixed, so only the count, the constant total and the
        // final 10 of 10 are checked.
        assertEquals(3, reports.size(), "one report per file");
        reports.forEach(r -> assertEquals(10, r[1]));
        assertEquals(10, reports.getLast()[0]);
    }

    @Test
    void copierWithMoveRemovesTheSource(@TempDir Path dir) throws Exception {
        Path source = tree(dir.resolve("src"));
        Path target = dir.resolve("dst");
        // A null progress callback is accepted; move is the third argument.
        Files.walkFileTree(source, new FileManager.RecursiveFileCopier(source, target, true, null, null));

        assertEquals("12", Files.readString(target.resolve("a/b/deep.txt")));
        assertTrue(Files.isDirectory(target.resolve("empty")));
        // The source root itself is gone, not only its contents.
        assertFalse(Files.exists(source));
    }

    @Test
    void deleterRemovesWholeTree(@TempDir Path dir) throws Exception {
        Path root = tree(dir.resolve("victim"));
        // The deleter removes the root directory as well, after its children.
        Files.walkFileTree(root, new FileManager.RecursiveFileDeleter());
        assertFalse(Files.exists(root));
        assertTrue(Files.exists(dir), "parent is untouched");
    }
}
