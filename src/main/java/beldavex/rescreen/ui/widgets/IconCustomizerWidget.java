/*
 * Shows a popup where the user picks one base image and one tint colour from two grids of 24-pixel
 * buttons, with a 64-pixel preview. Each image button shows its image in the current tint, and
 * each tint button shows the current image in that tint, so any pick calls updateAll to redraw
 * both grids and the preview. The choice is held in selectedImage and selectedTint. The confirm
 * button in the title bar passes the 64x64 composite to the callback and hides the popup. Buttons
 * must exist before setupLayout places them, so the constructor calls createButtons, setupLayout
 * and updateAll in that order.
 */
package beldavex.rescreen.ui.widgets;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import beldavex.rescreen.theme.Accent;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.util.Notification;

public class IconCustomizerWidget extends PopupWidget {

    /**
     * Images and tint colours in display order; a button's index in imageButtons or tintButtons is
     * its index here.
     */
    private final List<BufferedImage> baseImages;
    private final List<Integer> tints;
    private final Consumer<BufferedImage> onConfirm;

    /**
     * The current choice, starting at the first image and the first tint. Both stay null when the
     * constructor returns early, and the update and composite methods check for null before
     * tinting.
     */
    private BufferedImage selectedImage;
    private Integer selectedTint;

    private final List<SquareButtonWidget> imageButtons = new ArrayList<>();
    private final List<SquareButtonWidget> tintButtons = new ArrayList<>();
    private SquareButtonWidget previewWidget;

    /**
     * On null or empty images or tints it posts an error notification and returns before any
     * button, row or confirm action exists, so the popup has no content. Otherwise it centres
     * itself on the current screen; for example, an 800-wide screen gives x = (800 - 202) / 2 =
     * 299.
     */
    public IconCustomizerWidget(String title, List<BufferedImage> baseImages, List<Integer> tints, Consumer<BufferedImage> onConfirm) {
        super(0, 0, 202, 200, title);

        if (baseImages == null || baseImages.isEmpty() || tints == null || tints.isEmpty()) {
            new Notification("Icon Customizer Error", "Images or tints not provided.", Notification.Type.ERROR);
            this.baseImages = null;
            this.tints = null;
            this.onConfirm = null;
            return;
        }

        this.baseImages = baseImages;
        this.tints = tints;
        this.onConfirm = onConfirm;

        // Initial state
        this.selectedImage = baseImages.getFirst();
        this.selectedTint = tints.getFirst();

        createButtons();
        setupLayout();
        updateAll();

        if (ScreenManager.currentScreen != null) {
            int x = (ScreenManager.currentScreen.width - getWidth()) / 2;
            int y = (ScreenManager.currentScreen.height - getHeight()) / 2;
            setPosition(x, y);
        }
    }

    private void createButtons() {
        for (int i = 0; i < baseImages.size(); i++) {
            // Each lambda captures its own copy of the index, so a button selects the entry at the
            // same position in its list.
            final int imageIndex = i;
            SquareButtonWidget button = new SquareButtonWidget.Builder()
                    .onClick(() -> onImageSelected(imageIndex))
                    .size(24, 24)
                    .animateElevation(false)
                    .build();
            imageButtons.add(button);
        }

        for (int i = 0; i < tints.size(); i++) {
            final int tintIndex = i;
            SquareButtonWidget button = new SquareButtonWidget.Builder()
                    .onClick(() -> onTintSelected(tintIndex))
                    .size(24, 24)
                    .animateElevation(false)
                    .build();
            tintButtons.add(button);
        }
    }

    private void setupLayout() {
        clearRows();
        previewWidget = new SquareButtonWidget.Builder()
                .size(64, 64)
                .active(false)
                .build();
        addRow("Preview", List.of(previewWidget), 64, false, false);

        // Each row holds three image cells, a spacer and three tint cells, and the longer list
        // sets the row count. For example, 5 images and 7 tints give ceil(7 / 3.0) = 3 rows. Empty
        // 24x24 widgets fill the missing cells so both column groups stay aligned.
        int rows = (int) Math.ceil(Math.max(imageButtons.size(), tintButtons.size()) / 3.0);

        for (int r = 0; r < rows; r++) {
            List<Widget> rowWidgets = new ArrayList<>();
            for (int c = 0; c < 3; c++) {
                int index = r * 3 + c;
                if (index < imageButtons.size()) {
                    rowWidgets.add(imageButtons.get(index));
                } else {
                    rowWidgets.add(new Widget(0, 0, 24, 24, ""));
                }
            }
            // An invisible 10-pixel gap that separates the image columns from the tint columns.
            Widget spacer = new Widget(0, 0, 10, 24, "");
            spacer.setVisible(false);
            rowWidgets.add(spacer);

            for (int c = 0; c < 3; c++) {
                int index = r * 3 + c;
                if (index < tintButtons.size()) {
                    rowWidgets.add(tintButtons.get(index));
                } else {
                    rowWidgets.add(new Widget(0, 0, 24, 24, ""));
                }
            }
            addRow("", rowWidgets, 24, false, false);
        }

        Accent niceAccent = ThemeManager.getAccent("nice");
        AnimatedButton confirmButton = new AnimatedButton.Builder()
                .accentType(niceAccent)
                .animateElevation(false)
                .size(12, 8)
                .hint("Confirm")
                .onClick(() -> {
                    // The composite is built at click time from the current choice. The popup
                    // hides even when there is no callback.
                    if (onConfirm != null) onConfirm.accept(createCompositeImage());
                    hide();
                })
                .build();
        titleButtons.add(confirmButton);
    }

    private void onImageSelected(int index) {
        selectedImage = baseImages.get(index);
        updateAll();
    }

    private void onTintSelected(int index) {
        selectedTint = tints.get(index);
        updateAll();
    }

    private void updateAll() {
        updateImageButtons();
        updateTintButtons();
        updatePreview();
    }

    private void updateImageButtons() {
        final Accent secondaryAccent = ThemeManager.getAccent("nice");
        final Accent defaultAccent = ThemeManager.getDefaultAccent();

        // With no tint there is nothing to show the images in, so the buttons keep the icons they
        // already have.
        if (selectedTint == null) return;

        for (int i = 0; i < imageButtons.size(); i++) {
            BufferedImage baseImage = baseImages.get(i);
            BufferedImage tinted = tint(baseImage, selectedTint);
            imageButtons.get(i).setIcon(tinted);
            // The button's accent is derived from the tint, using the colour's decimal string as
            // its name.
            imageButtons.get(i).accentType = Accent.fromBaseColor(selectedTint.toString(), selectedTint);

        }
    }

    private void updateTintButtons() {
        final Accent secondaryAccent = ThemeManager.getAccent("nice");
        final Accent defaultAccent = ThemeManager.getDefaultAccent();

        if (selectedImage == null) return;

        for (int i = 0; i < tintButtons.size(); i++) {
            Integer tintColor = tints.get(i);
            BufferedImage tinted = tint(selectedImage, tintColor);
            tintButtons.get(i).setIcon(tinted);
            tintButtons.get(i).accentType = Accent.fromBaseColor(tintColor.toString(), tintColor);

        }
    }

    private void updatePreview() {
        previewWidget.setIcon(createCompositeImage());
        if (selectedTint != null) previewWidget.setAccent(Accent.fromBaseColor("Preview: " + selectedTint, selectedTint));
    }

    private BufferedImage createCompositeImage() {
        // Always a fixed 64x64 result: a background at a fifth of the tint's brightness, then the
        // tinted image scaled to fill it. With no tint the result stays fully transparent.
        BufferedImage composite = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = composite.createGraphics();

        if (selectedTint != null) {
            int bgColor = getDarkerColor(selectedTint);
            g.setColor(new Color(bgColor, true));
            g.fillRect(0, 0, 64, 64);
        }

        if (selectedImage != null && selectedTint != null) {
            BufferedImage tinted = tint(selectedImage, selectedTint);
            g.drawImage(tinted, 0, 0, 64, 64, null);
        }

        g.dispose();
        return composite;
    }

    private static int getDarkerColor(int color) {
        // Keeps hue and saturation and cuts brightness to a fifth, so brightness 1.0 becomes 0.2.
        // Color.HSBtoRGB returns an opaque colour, so the background is solid whatever alpha the
        // tint carried.
        float[] hsb = Color.RGBtoHSB((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, null);
        hsb[2] *= 0.2f;
        return Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]);
    }

    private static BufferedImage tint(BufferedImage image, int tintColor) {
        if (image == null) return null;

        // Copies the source into an ARGB image first, so getRGB and setRGB work on a known pixel
        // format and the source image is not changed.
        BufferedImage tintedImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = tintedImage.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();

        // Each tint channel becomes a factor from 0 to 1; the tint's own alpha is ignored.
        float r_tint = ((tintColor >> 16) & 0xFF) / 255.0f;
        float g_tint = ((tintColor >> 8) & 0xFF) / 255.0f;
        float b_tint = (tintColor & 0xFF) / 255.0f;

        for (int y = 0; y < tintedImage.getHeight(); y++) {
            for (int x = 0; x < tintedImage.getWidth(); x++) {
                int argb = tintedImage.getRGB(x, y);
                int a = (argb >> 24) & 0xFF;

                // Fully transparent pixels are skipped. All other pixels keep their alpha and have
                // each channel multiplied; for example, red 200 under a tint red of 128 becomes
                // (int)(200 * 128 / 255) = 100. White pixels therefore take the exact tint colour,
                // and black stays black.
                if (a != 0) {
                    int r = (argb >> 16) & 0xFF;
                    int g_val = (argb >> 8) & 0xFF;
                    int b = argb & 0xFF;

                    r = (int) (r * r_tint);
                    g_val = (int) (g_val * g_tint);
                    b = (int) (b * b_tint);
                    a = (int) (a * 1.0f);

                    tintedImage.setRGB(x, y, (a << 24) | (Math.min(255, r) << 16) | (Math.min(255, g_val) << 8) | Math.min(255, b));
                }
            }
        }

        return tintedImage;
    }
}
