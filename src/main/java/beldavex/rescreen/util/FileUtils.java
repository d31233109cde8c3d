package beldavex.rescreen.util;

import java.awt.Desktop;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import beldavex.rescreen.platform.ClipboardHandler;
import beldavex.rescreen.ui.core.ScreenManager;

public class FileUtils {
    private static final Set<String> IMAGE_EXTENSIONS = Set.of("png", "jpg", "jpeg", "gif", "bmp");

    public static String calculateSHA1(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = Files.newInputStream(file)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Deletes a directory tree (symbolic links are removed, not followed). Best effort: keeps going
     * past entries it cannot delete.
     *
     * @return true when nothing is left at {@code dir}
     */
    public static boolean deleteDirectory(Path dir) {
        if (dir == null || !Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) return true;
        try {
            Files.walkFileTree(dir, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    deleteQuietly(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    deleteQuietly(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path d, IOException exc) {
                    deleteQuietly(d);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ignored) {
            // walkFileTree only throws from the visitor, which does not throw
        }
        return !Files.exists(dir, LinkOption.NOFOLLOW_LINKS);
    }

    private static void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
        }
    }

    /**
     * Moves the files to the desktop trash: {@link Desktop#moveToTrash} when supported, else the
     * freedesktop.org home trash, else deletes them.
     *
     * @throws UncheckedIOException when a file could be neither trashed nor deleted
     */
    public static void trashFiles(Path... paths) {
        if (paths == null) return;
        List<String> failures = new ArrayList<>();
        IOException firstError = null;
        for (Path path : paths) {
            if (path == null || !Files.exists(path, LinkOption.NOFOLLOW_LINKS)) continue;
            try {
                trash(path.toAbsolutePath().normalize());
            } catch (IOException e) {
                failures.add(path.toString());
                if (firstError == null) firstError = e;
            }
        }
        if (firstError != null) {
            throw new UncheckedIOException("Could not trash " + String.join(", ", failures), firstError);
        }
    }

    private static void trash(Path path) throws IOException {
        if (!GraphicsEnvironment.isHeadless()) {
            try {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH)
                        && Desktop.getDesktop().moveToTrash(path.toFile())) {
                    return;
                }
            } catch (RuntimeException | LinkageError ignored) {
                // try the next way
            }
        }
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (!os.contains("win") && !os.contains("mac")) {
            try {
                moveToFreedesktopTrash(path);
                return;
            } catch (IOException ignored) {
                // e.g. a directory on another file system: delete below
            }
        }
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            if (!deleteDirectory(path)) throw new IOException("Could not delete " + path);
        } else {
            Files.deleteIfExists(path);
        }
    }

    private static void moveToFreedesktopTrash(Path path) throws IOException {
        String dataHome = System.getenv("XDG_DATA_HOME");
        Path base = dataHome != null && !dataHome.isBlank()
                ? Path.of(dataHome)
                : Path.of(System.getProperty("user.home"), ".local", "share");
        Path filesDir = base.resolve("Trash").resolve("files");
        Path infoDir = base.resolve("Trash").resolve("info");
        Files.createDirectories(filesDir);
        Files.createDirectories(infoDir);

        String fileName = path.getFileName().toString();
        String info = "[Trash Info]\nPath=" + encodeTrashPath(path.toString()) + "\nDeletionDate="
                + LocalDateTime.now().withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + "\n";
        for (int n = 1; n < 10_000; n++) {
            String name = n == 1 ? fileName : fileName + "." + n;
            Path infoFile = infoDir.resolve(name + ".trashinfo");
            Path target = filesDir.resolve(name);
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) continue;
            try {
                // the info file is created first and exclusively, which reserves the name
                Files.writeString(infoFile, info, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            } catch (FileAlreadyExistsException taken) {
                continue;
            }
            try {
                Files.move(path, target);
                return;
            } catch (IOException e) {
                Files.deleteIfExists(infoFile);
                throw e;
            }
        }
        throw new IOException("No free trash name for " + path);
    }

    private static String encodeTrashPath(String path) {
        StringBuilder sb = new StringBuilder();
        for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "/-_.~".indexOf(c) >= 0) {
                sb.append((char) c);
            } else {
                sb.append('%').append(String.format("%02X", c));
            }
        }
        return sb.toString();
    }

    /** Puts the image on the system clipboard; does nothing without a display. */
    public static void copyImage(BufferedImage image) {
        if (image == null || GraphicsEnvironment.isHeadless()) return;
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageSelection(image), null);
        } catch (IllegalStateException | SecurityException | LinkageError e) {
            System.err.println("Could not copy image to clipboard: " + e.getMessage());
        }
    }

    /** Copies text through the screen manager's clipboard handler, or AWT when none is set. */
    public static void setClipboard(String text) {
        if (text == null) return;
        ClipboardHandler handler = ScreenManager.getInstance().getClipboardHandler();
        if (handler != null) {
            handler.setClipboard(text);
            return;
        }
        if (GraphicsEnvironment.isHeadless()) return;
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
    }

    /** Opens a folder, file or URL with the desktop's default handler. */
    public static boolean openExplorer(String path) {
        if (path == null || path.isBlank()) return false;
        return BrowserUtils.openWithSystem(path.trim());
    }

    /**
     * Shows an "open image" dialog off the calling thread and passes the chosen file to
     * {@code onPicked}; nothing is delivered when the dialog is cancelled or cannot be shown.
     */
    public static void pickImageFileAsync(String title, Consumer<Path> onPicked) {
        Thread thread = new Thread(() -> {
            Path picked = pickImageFile(title == null ? "Select Image" : title);
            if (picked != null && Files.isRegularFile(picked)) onPicked.accept(picked);
        }, "ReScreen-FilePicker");
        thread.setDaemon(true);
        thread.start();
    }

    private static Path pickImageFile(String title) {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (!os.contains("win") && !os.contains("mac")) {
            if (onPath("zenity")) {
                return runPicker(List.of("zenity", "--file-selection", "--title=" + title,
                        "--file-filter=Images | *.png *.jpg *.jpeg *.gif *.bmp *.PNG *.JPG *.JPEG *.GIF *.BMP"));
            }
            if (onPath("kdialog")) {
                return runPicker(List.of("kdialog", "--title", title, "--getopenfilename",
                        System.getProperty("user.home"), "*.png *.jpg *.jpeg *.gif *.bmp|Images"));
            }
        }
        if (GraphicsEnvironment.isHeadless()) return null;
        try {
            FileDialog dialog = new FileDialog((Frame) null, title, FileDialog.LOAD);
            dialog.setFilenameFilter((dir, name) -> isImageName(name)); // honoured on macOS and Linux
            if (os.contains("win")) dialog.setFile("*.png;*.jpg;*.jpeg;*.gif;*.bmp");
            dialog.setVisible(true); // modal: blocks this worker thread until closed
            String dir = dialog.getDirectory();
            String file = dialog.getFile();
            dialog.dispose();
            return dir != null && file != null ? new File(dir, file).toPath() : null;
        } catch (RuntimeException | LinkageError e) {
            System.err.println("Could not open the file dialog: " + e.getMessage());
            return null;
        }
    }

    private static Path runPicker(List<String> command) {
        try {
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String out;
            try (InputStream in = process.getInputStream()) {
                out = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
            if (!process.waitFor(5, TimeUnit.SECONDS) || process.exitValue() != 0 || out.isEmpty()) return null;
            return Path.of(out.lines().findFirst().orElse(out));
        } catch (IOException | RuntimeException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private static boolean onPath(String executable) {
        String pathEnv = System.getenv("PATH");
        if (pathEnv == null) return false;
        for (String dir : pathEnv.split(File.pathSeparator)) {
            if (!dir.isEmpty() && Files.isExecutable(Path.of(dir, executable))) return true;
        }
        return false;
    }

    private static boolean isImageName(String name) {
        int dot = name.lastIndexOf('.');
        return dot >= 0 && IMAGE_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    private record ImageSelection(Image image) implements Transferable {
        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{DataFlavor.imageFlavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DataFlavor.imageFlavor.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
            return image;
        }
    }
}
