/*
 * Tree walkers for Files.walkFileTree. The copier mirrors a source tree into a target, creating
 * each directory before its files and, in move mode, removing each emptied source directory after
 * its children. The deleter removes files first and each directory after its content. The copier
 * keeps per-walk state (bytes copied, a total sized once up front), so each instance serves one
 * walk.
 */
package beldavex.rebase.util;

import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

public final class FileManager {
    private FileManager() {
    }

    /**
     * Copies (or moves) the tree at {@code source} to {@code target}, replacing existing files.
     * Paths matched by {@code exclude} (may be null) are skipped, directories with their content.
     * {@code progress} (may be null) gets (bytes done, bytes in the tree) after every file; never with a total of 0.
     */
    public static class RecursiveFileCopier extends SimpleFileVisitor<Path> {
        private final Path source;
        private final Path target;
        private final boolean move;
        private final Predicate<Path> exclude;
        private final BiConsumer<Long, Long> progress;
        private final long totalBytes;
        private long copiedBytes;

        public RecursiveFileCopier(Path source, Path target, boolean move, Predicate<Path> exclude,
                                   BiConsumer<Long, Long> progress) {
            this.source = source;
            this.target = target;
            this.move = move;
            this.exclude = exclude;
            this.progress = progress;
            // The tree is walked an extra time only when someone listens for progress.
            this.totalBytes = progress != null ? sizeOf(source) : 0;
        }

        private static long sizeOf(Path root) {
            try (Stream<Path> files = Files.walk(root)) {
                // Files whose size cannot be read count as 0; a failed walk gives a total of 0,
                // which turns progress reports off.
                return files.filter(Files::isRegularFile).mapToLong(file -> {
                    try {
                        return Files.size(file);
                    } catch (IOException e) {
                        return 0L;
                    }
                }).sum();
            } catch (IOException | RuntimeException e) {
                return 0;
            }
        }

        private Path targetOf(Path path) {
            // Resolving the relative path as a string lets source and target sit on different file
            // systems. Example: source /a, target /t and path /a/b/c.txt give /t/b/c.txt.
            return target.resolve(source.relativize(path).toString());
        }

        private boolean excluded(Path path) {
            // The root itself is never excluded, so the walk always starts.
            return exclude != null && !path.equals(source) && exclude.test(path);
        }

        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
            if (excluded(dir)) return FileVisitResult.SKIP_SUBTREE;
            // Created here, before any file, so empty directories are copied too.
            Files.createDirectories(targetOf(dir));
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            if (excluded(file)) return FileVisitResult.CONTINUE;
            Path destination = targetOf(file);
            if (destination.getParent() != null) Files.createDirectories(destination.getParent());
            if (move) {
                Files.move(file, destination, StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.copy(file, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
            copiedBytes += attrs.size();
            // Capped at the total: files of 100 and 250 bytes against a total of 300 report (100,
            // 300), then (300, 300).
            if (progress != null && totalBytes > 0) progress.accept(Math.min(copiedBytes, totalBytes), totalBytes);
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
            // A directory that could not be read fully aborts the walk.
            if (exc != null) throw exc;
            if (move) {
                try {
                    // Runs after all children were handled, so in move mode the folder is normally
                    // empty by now.
                    Files.deleteIfExists(dir);
                } catch (DirectoryNotEmptyException ignored) {
                    // Excluded entries stay behind with their folder.
                }
            }
            return FileVisitResult.CONTINUE;
        }
    }

    /** Deletes a tree bottom-up. */
    public static class RecursiveFileDeleter extends SimpleFileVisitor<Path> {
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            Files.delete(file);
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
            // An entry that vanished while the walk ran counts as deleted; any other failure
            // aborts.
            if (Files.notExists(file)) return FileVisitResult.CONTINUE;
            throw exc;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
            if (exc != null) throw exc;
            // Its children are gone by now, so the directory can be deleted.
            Files.delete(dir);
            return FileVisitResult.CONTINUE;
        }
    }
}
