/*
 * Uploads a local image or video file to the project's media store and inserts a Markdown image
 * link for it into a text editor at the cursor. pasteUploadAndInsert first turns the clipboard
 * into a file path, then hands that path to uploadAndInsert. The clipboard can hold a copied file,
 * a copied bitmap (saved as a temporary PNG) or a pasted path string. The upload runs
 * asynchronously. Its result and any failure are passed to the screen manager's executor before
 * the editor or notifications are touched, so edits and notices run on that executor.
 */
package beldavex.rebase.ui.widgets.editor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.models.MarketplaceModels;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.util.Notification;

public final class MarkdownImageUploadSupport {
    private MarkdownImageUploadSupport() {
    }

    /**
     * Does nothing when the editor, path, project id or category is missing or blank, and shows no
     * notification in that case.
     */
    public static void uploadAndInsert(TextAreaWidget editor, String projectId, String category, Path path) {
        if (editor == null || path == null || projectId == null || projectId.isBlank() || category == null || category.isBlank()) {
            return;
        }
        String uploadCategory = categoryFor(path, category);
        // The cursor is read before the upload starts, so the link lands at this captured position
        // even if the user moves the cursor during the upload.
        int line = editor.getCursorLine();
        int col = editor.getCursorCol();
        boolean video = isVideoFile(path);
        new Notification(video ? "Uploading Video" : "Uploading Image", video ? "Video Upload Started" : "Image Upload Started", Notification.Type.INFO);
        BeldaVex.getInstance().getApi().uploadMedia(projectId, uploadCategory, null, "PUBLIC", path).thenAccept(asset ->
                ScreenManager.getInstance().execute(() -> {
                    String url = imageUrl(asset);
                    if (url == null || url.isBlank()) {
                        new Notification("Upload Failed", "Media URL Missing", Notification.Type.ERROR);
                        return;
                    }
                    String markdown = markdownFor(url);
                    // Newlines keep the link on its own line. For the line "abcdef" with the
                    // cursor at column 3, there is non-blank text on both sides, so "\n![](url)\n"
                    // is inserted. At column 0 of an empty line, no newline is added.
                    String prefix = needsLeadingNewline(editor, line, col) ? "\n" : "";
                    String suffix = needsTrailingNewline(editor, line, col) ? "\n" : "";
                    // An empty range from (line, col) to itself makes replaceRange a plain
                    // insertion.
                    editor.replaceRange(line, col, line, col, prefix + markdown + suffix);
                    new Notification(video ? "Video Added" : "Image Added", video ? "Video Inserted" : "Image Inserted", Notification.Type.SUCCESS);
                })
        ).exceptionally(error -> {
            // The exceptionally stage is chained after thenAccept, so it sees upload failures.
            // Returning null completes the recovered stage with no value.
            ScreenManager.getInstance().execute(() -> new Notification("Upload Failed", message(error), Notification.Type.ERROR));
            return null;
        });
    }

    /**
     * Returns true as soon as a media path is found and the upload has started, not when the
     * upload finishes. Returns false when the ids are blank or the clipboard holds no usable
     * media.
     */
    public static boolean pasteUploadAndInsert(TextAreaWidget editor, String projectId, String category) {
        if (projectId == null || projectId.isBlank() || category == null || category.isBlank()) {
            return false;
        }
        Path path = clipboardMediaPath();
        if (path == null) {
            return false;
        }
        uploadAndInsert(editor, projectId, category, path);
        return true;
    }

    /**
     * Prefers the asset's embed URL. If that is missing or blank, it asks the API for a download
     * URL built from the asset id. Returns null only for a null asset.
     */
    private static String imageUrl(MarketplaceModels.MediaAsset asset) {
        if (asset == null) {
            return null;
        }
        if (asset.embedUrl != null && !asset.embedUrl.isBlank()) {
            return asset.embedUrl;
        }
        return BeldaVex.getInstance().getApi().getMediaDownloadUrl(asset.id);
    }

    /**
     * Videos get the same image syntax with empty alt text; for example, the url "u" becomes
     * "![](u)".
     */
    private static String markdownFor(String url) {
        return "![](" + url + ")";
    }

    /**
     * Tries three clipboard forms in order and returns the first hit: the first media file in a
     * copied file list, then a copied bitmap written to a new temporary PNG, then text naming an
     * existing media file. Any exception while reading the clipboard, writing the PNG or parsing
     * the path yields null.
     */
    private static Path clipboardMediaPath() {
        try {
            Transferable transferable = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
            if (transferable == null) {
                return null;
            }
            if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                Object data = transferable.getTransferData(DataFlavor.javaFileListFlavor);
                if (data instanceof List<?> files) {
                    for (Object file : files) {
                        if (file instanceof File f && isMediaFile(f.toPath())) {
                            return f.toPath();
                        }
                    }
                }
            }
            if (transferable.isDataFlavorSupported(DataFlavor.imageFlavor)) {
                Object data = transferable.getTransferData(DataFlavor.imageFlavor);
                if (data instanceof Image image) {
                    // Each pasted bitmap gets a new temp file with a .png name, which isImageFile
                    // accepts.
                    Path temp = Files.createTempFile("beldavex-embed-", ".png");
                    ImageIO.write(toBufferedImage(image), "png", temp.toFile());
                    return temp;
                }
            }
            if (!transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                return null;
            }
            Object data = transferable.getTransferData(DataFlavor.stringFlavor);
            if (!(data instanceof String text)) {
                return null;
            }
            Path path = mediaPathFromText(text);
            if (path == null) {
                return null;
            }
            return path;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Strips whitespace and one pair of matching surrounding quotes, so a pasted "/tmp/a b.png" in
     * quotes becomes /tmp/a b.png. The result must be an existing regular file with a media
     * extension. If Path.of rejects the text, the exception is caught in clipboardMediaPath.
     */
    private static Path mediaPathFromText(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        String cleaned = text.strip();
        if ((cleaned.startsWith("\"") && cleaned.endsWith("\"")) || (cleaned.startsWith("'") && cleaned.endsWith("'"))) {
            cleaned = cleaned.substring(1, cleaned.length() - 1);
        }
        Path path = Path.of(cleaned);
        if (!Files.isRegularFile(path) || !isMediaFile(path)) {
            return null;
        }
        return path;
    }

    /**
     * Swaps a trailing "-image" for "-video" when the file is a video; for example,
     * "gallery-image" becomes "gallery-video". Image files and other categories pass through
     * unchanged.
     */
    private static String categoryFor(Path path, String category) {
        if (isVideoFile(path) && category.endsWith("-image")) {
            return category.substring(0, category.length() - "-image".length()) + "-video";
        }
        return category;
    }

    private static boolean isMediaFile(Path path) {
        return isImageFile(path) || isVideoFile(path);
    }

    private static boolean isImageFile(Path path) {
        if (path == null || path.getFileName() == null) {
            return false;
        }
        // Matching uses only the lower-cased file name suffix; the file's contents are never
        // inspected.
        String name = path.getFileName().toString().toLowerCase();
        return name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".webp") || name.endsWith(".gif");
    }

    private static boolean isVideoFile(Path path) {
        if (path == null || path.getFileName() == null) {
            return false;
        }
        String name = path.getFileName().toString().toLowerCase();
        return name.endsWith(".mp4") || name.endsWith(".webm") || name.endsWith(".mov") || name.endsWith(".m4v");
    }

    private static BufferedImage toBufferedImage(Image image) {
        if (image instanceof BufferedImage bufferedImage) {
            return bufferedImage;
        }
        // getWidth and getHeight return -1 while an image's size is not yet known. Clamping to 1
        // keeps the BufferedImage constructor from rejecting the size.
        int width = Math.max(1, image.getWidth(null));
        int height = Math.max(1, image.getHeight(null));
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = result.createGraphics();
        graphics.drawImage(image, 0, 0, null);
        graphics.dispose();
        return result;
    }

    /**
     * True when any non-blank text sits before the column. A column past the line end is clamped
     * to the line length.
     */
    private static boolean needsLeadingNewline(TextAreaWidget editor, int lineIndex, int col) {
        String line = lineText(editor, lineIndex);
        return line != null && !line.substring(0, Math.min(col, line.length())).isBlank();
    }

    private static boolean needsTrailingNewline(TextAreaWidget editor, int lineIndex, int col) {
        String line = lineText(editor, lineIndex);
        // The col < line.length() test also keeps substring from being called with a column beyond
        // the line end.
        return line != null && col < line.length() && !line.substring(col).isBlank();
    }

    private static String lineText(TextAreaWidget editor, int lineIndex) {
        // Out-of-range indices return null, which makes both newline checks false.
        if (lineIndex < 0 || lineIndex >= editor.getLineCount()) {
            return null;
        }
        return editor.getLinesSnapshot().get(lineIndex);
    }

    /**
     * Walks to the innermost cause, since the future wraps the real failure. Shows that cause's
     * message cut to 120 characters, or a fixed fallback when the message is empty.
     */
    private static String message(Throwable error) {
        Throwable current = error;
        while (current != null && current.getCause() != null) {
            current = current.getCause();
        }
        String message = current == null ? null : current.getMessage();
        if (message == null || message.isBlank()) {
            return "Could Not Upload Media";
        }
        return message.length() > 120 ? message.substring(0, 120) : message;
    }
}
