/*
 * Drives the explorer's file operations through the local FileSystemProvider on JUnit temp
 * directories, and checks the static FileExplorerScreen.sorted and sizeBytes helpers. The first
 * test chains create, rename, copy, move and delete on one tree, so each step depends on the
 * result of the one before. The sort test shows that folders always stay first and that a leading
 * "-" reverses the sort key. sizeBytes prefers the "sizeBytes" metadata and otherwise parses the
 * size text.
 */
package beldavex.rebase.ui.screens.explorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.backend.BackendConfig;
import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.backend.FileSystemProvider.FileEntry;
import beldavex.rebase.backend.impl.LocalBackend;

/** The explorer's file operations run through the local FileSystemProvider; its listing order follows the sort setting. */
class FileExplorerScreenTest {
    /**
     * A local backend built from a "LOCAL" config with no settings, passing null as its second
     * argument; each test gets its own instance.
     */
    private final FileSystemProvider fs = new LocalBackend(new BackendConfig("LOCAL", new HashMap<>()), null).getFileSystem();

    private List<String> names(Path dir, String sort) {
        // Lists the directory, orders the entries with the sort key such as "Name" or "-Size", and
        // keeps only the display names.
        return FileExplorerScreen.sorted(fs.ls(dir).join(), sort).stream().map(e -> e.displayName).toList();
    }

    @Test
    void createRenameCopyMoveDelete(@TempDir Path root) throws Exception {
        fs.createDirectory(root.resolve("plugins")).join();
        fs.createFile(root.resolve("notes.txt")).join();
        fs.write(root.resolve("notes.txt"), "hi").join();
        // Creating a file that already exists fails, and join surfaces the failure as
        // CompletionException.
        assertThrows(CompletionException.class, () -> fs.createFile(root.resolve("notes.txt")).join());

        fs.rename(root.resolve("notes.txt"), root.resolve("readme.txt")).join();
        fs.copy(List.of(root.resolve("readme.txt")), root.resolve("plugins")).join();
        assertEquals("hi", Files.readString(root.resolve("plugins/readme.txt")));
        // The folder is listed before the file, and the copy left readme.txt in the root as well.
        assertEquals(List.of("plugins", "readme.txt"), names(root, "Name"));

        fs.createDirectory(root.resolve("world")).join();
        fs.move(List.of(root.resolve("plugins")), root.resolve("world")).join();
        assertTrue(Files.exists(root.resolve("world/plugins/readme.txt")));
        // After the move, plugins is no longer in the root; it now lives under world.
        assertEquals(List.of("world", "readme.txt"), names(root, "Name"));

        fs.delete(List.of(root.resolve("world"), root.resolve("readme.txt"))).join();
        // Deleting a non-empty directory removes its contents too, leaving the root empty.
        assertEquals(List.of(), names(root, "Name"));
    }

    @Test
    void foldersComeFirstThenTheSortKey(@TempDir Path root) throws Exception {
        Files.createDirectory(root.resolve("b-dir"));
        Files.createDirectory(root.resolve("A-dir"));
        Files.writeString(root.resolve("small.txt"), "x");
        Files.writeString(root.resolve("big.txt"), "x".repeat(5000));
        Files.writeString(root.resolve("Mid.txt"), "x".repeat(300));
        // Names sort case-insensitively within each group: A-dir before b-dir, and big before Mid
        // before small.
        assertEquals(List.of("A-dir", "b-dir", "big.txt", "Mid.txt", "small.txt"), names(root, "Name"));
        // "-Name" reverses both groups, but folders still come before files.
        assertEquals(List.of("b-dir", "A-dir", "small.txt", "Mid.txt", "big.txt"), names(root, "-Name"));
        // Size orders the files 1, 300 and 5000 bytes; folders keep name order under Size and
        // under "-Size".
        assertEquals(List.of("A-dir", "b-dir", "small.txt", "Mid.txt", "big.txt"), names(root, "Size"));
        assertEquals(List.of("A-dir", "b-dir", "big.txt", "Mid.txt", "small.txt"), names(root, "-Size"));
    }

    @Test
    void sizeComesFromMetadataOrTheSizeText() {
        FileEntry remote = new FileEntry(Path.of("/a"), false, "1.5 KB", "", "a");
        remote.metadata.put("sizeBytes", "1600");
        // The "sizeBytes" metadata value wins over the text: 1600 rather than the 1536 that "1.5
        // KB" parses to.
        assertEquals(1600, FileExplorerScreen.sizeBytes(remote));
        // Without metadata the text is parsed with 1024-byte units: 1.5 × 1024 = 1536.
        assertEquals(1536, FileExplorerScreen.sizeBytes(new FileEntry(Path.of("/b"), false, "1.5 KB", "", "b")));
        assertEquals(12, FileExplorerScreen.sizeBytes(new FileEntry(Path.of("/c"), false, "12 B", "", "c")));
        // A directory entry whose size text is "-" gives 0.
        assertEquals(0, FileExplorerScreen.sizeBytes(new FileEntry(Path.of("/d"), true, "-", "", "d")));
        assertFalse(FileExplorerScreen.SORTS.isEmpty());
    }
}
