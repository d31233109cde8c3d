/*
 * Builds the rows of the Themes and Accents tabs of the Settings screen and carries out the theme
 * and accent actions those rows offer: switch, import, export, create and delete. getThemeSettings
 * and getAccentSettings are called whenever a tab is built. Each returns a list of Setting groups
 * whose button callbacks capture the screen returned by settingsScreen(). When clicked, those
 * callbacks edit ThemeManager's current theme, save the configuration and, where the tab layout
 * changes, rebuild the tab through SettingsScreen.refreshTab. The two nested preview widgets draw
 * a normal and a hover mock-up of a widget and report which drawn part was clicked. The
 * themeSelection dropdown and the remembered screen are the only state kept between tab rebuilds;
 * every color edit first checks whether the current theme is named "default".
 */
package beldavex.rebase.settings.controllers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.Accent;
import beldavex.rescreen.theme.Theme;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.settings.Setting;
import beldavex.rescreen.ui.settings.SettingsScreen;
import beldavex.rescreen.ui.settings.ThemePersistence;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.ColorPickerWidget;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.util.Notification;

public class ThemeController {
    /**
     * Built once in the constructor and reused by every tab build; getThemeSettings refills its
     * items and replaces its selection callback each time, and the theme actions below refill it
     * again after they add or remove themes.
     */
    private final DropDownWidget<String> themeSelection;
    /**
     * Stays null until settingsScreen() runs while a SettingsScreen is current; after that it is
     * not cleared, so later calls keep returning that screen.
     */
    private SettingsScreen settings;

    public ThemeController() {
        // Items are the registered theme names in the key order of the map ThemeManager returns,
        // with the current theme's name preselected; the size is 80 by 20.
        this.themeSelection = new DropDownWidget.Builder<>(new ArrayList<>(ThemeManager.getRegisteredThemes().keySet()))
                .selectedItem(ThemeManager.getCurrentTheme().getName())
                .size(80, 20)
                .build();
    }

    /**
     * The Settings screen showing these tabs. A tab is rebuilt from callbacks too (a popup's confirm button), which
     * run while the desktop rather than the Settings window is the current screen, so the screen is kept once seen.
     */
    private Screen settingsScreen() {
        Screen current = ScreenManager.getInstance().getCurrentScreen();
        if (current instanceof SettingsScreen settings) this.settings = settings;
        // Before any SettingsScreen has been seen, this falls back to whatever screen is current,
        // which may be another kind of screen; that is why the callbacks below test instanceof
        // SettingsScreen before calling the screen-specific actions.
        return this.settings != null ? this.settings : current;
    }

    /**
     * Flips each of the red, green and blue channels and keeps alpha, so the selected part of a
     * preview stands out in its opposite color. Example: 0x80102030 gives r = 255 - 0x10 = 0xEF, g
     * = 0xDF, b = 0xCF, so the result is 0x80EFDFCF.
     */
    private static int invertColor(int color) {
        int r = 255 - ((color >> 16) & 0xFF);
        int g = 255 - ((color >> 8) & 0xFF);
        int b = 255 - (color & 0xFF);
        return (color & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /**
     * Preview of a themed widget that draws a normal and a hover mock-up side by side, using the
     * current theme's colors read on every frame, so color edits show without a rebuild. The part
     * matching selectedComponent is repainted with its color inverted. Clicks are tested against
     * the rectangles recorded during the last draw.
     */
    public static class ThemeInteractivePreviewWidget extends AnimatedWidget {
        /**
         * Only decides which part is drawn inverted; the widget does not change it on click, so
         * the caller's callback has to call setSelectedComponent.
         */
        private ThemeColor selectedComponent = ThemeColor.elementBackground;
        private final Consumer<ThemeColor> onComponentClick;
        /**
         * Filled by drawWidgetPreview and cleared at the start of every drawContent, so it always
         * describes the last frame; before the first draw it is empty and clicks do nothing.
         */
        private final Map<ThemeColor, Rectangle> componentRects = new HashMap<>();

        public ThemeInteractivePreviewWidget(Consumer<ThemeColor> onComponentClick) {
            // Starts at the origin with a size of 250 by 80, and the hover-reactive flag is set on
            // it.
            super(0, 0, 250, 80, "");
            this.setCursorHoverReactive(true);
            this.onComponentClick = onComponentClick;
        }

        public void setSelectedComponent(ThemeColor component) {
            this.selectedComponent = component;
        }

        /**
         * Draws one mock-up whose main area is w by h at (x, y), with an outer border s = 4 wide
         * on every side and an 8-pixel strip under the main area, and records the rectangle of
         * each of its clickable parts. Example with the 250-wide widget: w = 110 and h = 40 give
         * outerRect (x-4, y-4, 118, 56), bgRect (x+4, y+4, 102, 32) and the strip (x, y+40, 110,
         * 8).
         */
        private void drawWidgetPreview(IDrawContext ctx, int x, int y, int w, int h, boolean isHover) {
            Theme theme = ThemeManager.getCurrentTheme();
            int s = 4;
            int bottomHeight = 8;
            // The hover mock-up swaps in the hover keys, so both calls register different keys for
            // the background, border and text parts, and neither overwrites the other in
            // componentRects.
            ThemeColor bgColorKey = isHover ? ThemeColor.elementHoverBackground : ThemeColor.elementBackground;
            ThemeColor borderColorKey = isHover ? ThemeColor.elementHoverBorder : ThemeColor.elementBorder;
            ThemeColor textColorKey = isHover ? ThemeColor.textHover : ThemeColor.text;
            ThemeColor outerBorderColorKey = ThemeColor.globalOuterBorder;
            int bgColor = theme.getColor(bgColorKey, 0);
            int borderColor = theme.getColor(borderColorKey, 0);
            int textColor = theme.getColor(textColorKey, 0);
            int outerBorderColor = theme.getColor(outerBorderColorKey, 0);

            // Spans the main area plus the bottom strip, widened by s on each side; its height is
            // h + 8 + 2 * 4, which is 56 for h = 40.
            Rectangle outerRect = new Rectangle(x - s, y - s, w + 2 * s, h + bottomHeight + 2 * s);
            Rectangle mainRect = new Rectangle(x, y, w, h);
            // Inset by s on every side, so the border color stays visible as a 4-pixel ring around
            // the background.
            Rectangle bgRect = new Rectangle(x + s, y + s, w - 2 * s, h - 2 * s);
            Rectangle bottomArea = new Rectangle(x, y + h, w, bottomHeight);
            String label = isHover ? "Hover" : "Normal";
            int tw = TextRenderer.tr.getWidth(label);
            // Centres the label horizontally and places a 9-pixel-high line vertically with a
            // 1-pixel downward nudge. Example: h = 40 puts the text at y + (40 - 9) / 2 + 1 = y +
            // 16.
            Rectangle textRect = new Rectangle(x + (w - tw) / 2, y + (h - 9) / 2 + 1, tw, 9);

            componentRects.put(bgColorKey, bgRect);
            componentRects.put(borderColorKey, mainRect);
            componentRects.put(textColorKey, textRect);
            // The outer border key is registered only by the normal mock-up, so a click on the
            // hover mock-up's outer ring finds no rectangle for it.
            if (!isHover) componentRects.put(outerBorderColorKey, outerRect);

            // Painting order matters because each fill covers the ones before it: the outer border
            // first, then the bottom strip, then the border color over the whole main area, then
            // the inset background, then the label.
            ctx.fill(outerRect.x, outerRect.y, outerRect.x + outerRect.width, outerRect.y + outerRect.height, outerBorderColor);
            ctx.fill(bottomArea.x, bottomArea.y, bottomArea.x + bottomArea.width, bottomArea.y + bottomArea.height, bgColor);
            // A black fill whose alpha byte is 0x40 is laid over the strip's background color,
            // darkening it a little.
            ctx.fill(bottomArea.x, bottomArea.y, bottomArea.x + bottomArea.width, bottomArea.y + bottomArea.height, 0x40000000);

            ctx.fill(mainRect.x, mainRect.y, mainRect.x + mainRect.width, mainRect.y + mainRect.height, borderColor);
            ctx.fill(bgRect.x, bgRect.y, bgRect.x + bgRect.width, bgRect.y + bgRect.height, bgColor);
            ctx.drawText(label, textRect.x, textRect.y, textColor, Config.shadow);

            // Inverting a larger part also covers the parts drawn on top of it, so each branch
            // repaints everything that lies inside the inverted rectangle. The outer border
            // repaints all inner layers, the border repaints background and label, and the
            // background repaints the label.
            if (selectedComponent == outerBorderColorKey && !isHover) {
                ctx.fill(outerRect.x, outerRect.y, outerRect.x + outerRect.width, outerRect.y + outerRect.height, invertColor(outerBorderColor));
                ctx.fill(bottomArea.x, bottomArea.y, bottomArea.x + bottomArea.width, bottomArea.y + bottomArea.height, bgColor);
                ctx.fill(bottomArea.x, bottomArea.y, bottomArea.x + bottomArea.width, bottomArea.y + bottomArea.height, 0x40000000);
                ctx.fill(mainRect.x, mainRect.y, mainRect.x + mainRect.width, mainRect.y + mainRect.height, borderColor);
                ctx.fill(bgRect.x, bgRect.y, bgRect.x + bgRect.width, bgRect.y + bgRect.height, bgColor);
                ctx.drawText(label, textRect.x, textRect.y, textColor, Config.shadow);
            } else if (selectedComponent == borderColorKey) {
                ctx.fill(mainRect.x, mainRect.y, mainRect.x + mainRect.width, mainRect.y + mainRect.height, invertColor(borderColor));
                ctx.fill(bgRect.x, bgRect.y, bgRect.x + bgRect.width, bgRect.y + bgRect.height, bgColor);
                ctx.drawText(label, textRect.x, textRect.y, textColor, Config.shadow);
            } else if (selectedComponent == bgColorKey) {
                ctx.fill(bgRect.x, bgRect.y, bgRect.x + bgRect.width, bgRect.y + bgRect.height, invertColor(bgColor));
                ctx.drawText(label, textRect.x, textRect.y, textColor, Config.shadow);
            } else if (selectedComponent == textColorKey) {
                // The label is drawn again over the normal-color label, this time in the inverted
                // color.
                ctx.drawText(label, textRect.x, textRect.y, invertColor(textColor), Config.shadow);
            }
        }

        /**
         * Lays out the two mock-ups with 10 pixels of margin left, between and right, so each is
         * (width - 30) / 2 wide. Example: width 250 gives 110, and the hover mock-up starts at x +
         * 20 + 110 = x + 130. Clearing first drops rectangles left over from an earlier size or
         * position.
         */
        @Override
        protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
            componentRects.clear();
            int previewWidth = (this.getWidth() - 30) / 2;
            int previewHeight = 40;
            drawWidgetPreview(ctx, this.getX() + 10, this.getY() + 10, previewWidth, previewHeight, false);
            drawWidgetPreview(ctx, this.getX() + 20 + previewWidth, this.getY() + 10, previewWidth, previewHeight, true);
        }

        /**
         * Left empty so that only the two mock-ups are drawn, without the widget's own background.
         */
        @Override
        protected void drawBackground(IDrawContext ctx) {}

        /**
         * Left empty so the widget's own border is not drawn around the mock-ups.
         */
        @Override
        protected void drawBorder(IDrawContext ctx) {}

        /**
         * Reports the first registered rectangle containing the pointer, for any mouse button.
         * Inner parts are tested before the ones that enclose them (text before background before
         * border before outer border), so a click on the label reports the text key and not the
         * background beneath it. The bottom strip has no key of its own here and lies inside
         * outerRect, so a click on the strip of the normal mock-up reports the global outer
         * border.
         */
        @Override
        public void onClick(double mouseX, double mouseY, int button) {
            ThemeColor[] checkOrder = {
                    ThemeColor.text, ThemeColor.textHover, ThemeColor.elementBackground,
                    ThemeColor.elementHoverBackground, ThemeColor.elementBorder,
                    ThemeColor.elementHoverBorder, ThemeColor.globalOuterBorder
            };
            for (ThemeColor component : checkOrder) {
                Rectangle rect = componentRects.get(component);
                if (rect != null && rect.contains(mouseX, mouseY)) {
                    onComponentClick.accept(component);
                    return;
                }
            }
        }
    }

    /**
     * Accent counterpart of the theme preview. Colors come from the Accent held by the widget, and
     * the strings naming its parts are the field names of MutableAccentProps, which reads and
     * writes them by reflection. Unlike the theme preview, the bottom strip here is a clickable
     * part of its own and there is no label.
     */
    public static class AccentInteractivePreviewWidget extends AnimatedWidget {
        private Accent accent;
        /**
         * Not final because getAccentSettings constructs the widget with null and assigns the real
         * callback afterwards, once the widgets that callback updates exist.
         */
        private Consumer<String> onComponentClick;
        /**
         * When null, nothing is highlighted; a name that matches none of the four part strings of
         * a mock-up also highlights nothing, which is the case for the base color component.
         */
        private String selectedComponent;
        private final Map<String, Rectangle> componentRects = new HashMap<>();

        public AccentInteractivePreviewWidget(Accent accent, Consumer<String> onComponentClick) {
            super(0, 0, 250, 80, "");
            this.setCursorHoverReactive(true);
            this.accent = accent;
            this.onComponentClick = onComponentClick;
        }

        /**
         * Takes effect on the next draw, because drawWidgetPreview reads every color from the held
         * accent each frame.
         */
        @Override
        public void setAccent(Accent accent) {
            this.accent = accent;
        }

        public void setSelectedComponent(String component) {
            this.selectedComponent = component;
        }

        /**
         * Same geometry as the theme preview: the outer border is 4 pixels wide, the strip is 8
         * pixels high and the background is inset by 4. The colors and part names switch to their
         * hover variants when isHover is set.
         */
        private void drawWidgetPreview(IDrawContext ctx, int x, int y, int w, int h, boolean isHover) {
            int s = 4;
            int bottomHeight = 8;
            int bgColor = isHover ? accent.getAccentDarkHoverColor() : accent.getAccentDarkColor();
            int borderColor = isHover ? accent.getAccentHoverColor() : accent.getAccentColor();
            int outerBorderColor = accent.getOuterBorderColor();
            int bottomColor = isHover ? accent.getBottomHoverColor() : accent.getBottomColor();
            String bgComp = isHover ? "accentDarkHoverColor" : "accentDarkColor";
            String borderComp = isHover ? "accentHoverColor" : "accentColor";
            String outerComp = "outerBorderColor";
            String bottomComp = isHover ? "bottomHoverColor" : "bottomColor";

            Rectangle outerRect = new Rectangle(x - s, y - s, w + 2 * s, h + bottomHeight + 2 * s);
            Rectangle bottomRect = new Rectangle(x, y + h, w, bottomHeight);
            Rectangle mainRect = new Rectangle(x, y, w, h);
            Rectangle bgRect = new Rectangle(x + s, y + s, w - 2 * s, h - 2 * s);

            componentRects.put(bgComp, bgRect);
            componentRects.put(borderComp, mainRect);
            componentRects.put(bottomComp, bottomRect);
            // As in the theme preview, only the normal mock-up registers the shared outer border
            // name.
            if (!isHover) componentRects.put(outerComp, outerRect);

            ctx.fill(outerRect.x, outerRect.y, outerRect.x + outerRect.width, outerRect.y + outerRect.height, outerBorderColor);
            // The strip is painted before the main area; the two do not overlap, since the strip
            // starts at y + h.
            ctx.fill(bottomRect.x, bottomRect.y, bottomRect.x + bottomRect.width, bottomRect.y + bottomRect.height, bottomColor);
            ctx.fill(mainRect.x, mainRect.y, mainRect.x + mainRect.width, mainRect.y + mainRect.height, borderColor);
            ctx.fill(bgRect.x, bgRect.y, bgRect.x + bgRect.width, bgRect.y + bgRect.height, bgColor);

            if (selectedComponent != null) {
                // Each branch repaints only the layers that lie inside the rectangle it inverts.
                // The outer border needs all inner layers repainted, the border needs the
                // background repainted, and the strip and background need nothing else.
                if (selectedComponent.equals(outerComp) && !isHover) {
                    ctx.fill(outerRect.x, outerRect.y, outerRect.x + outerRect.width, outerRect.y + outerRect.height, invertColor(outerBorderColor));
                    ctx.fill(bottomRect.x, bottomRect.y, bottomRect.x + bottomRect.width, bottomRect.y + bottomRect.height, bottomColor);
                    ctx.fill(mainRect.x, mainRect.y, mainRect.x + mainRect.width, mainRect.y + mainRect.height, borderColor);
                    ctx.fill(bgRect.x, bgRect.y, bgRect.x + bgRect.width, bgRect.y + bgRect.height, bgColor);
                } else if (selectedComponent.equals(bottomComp)) {
                    ctx.fill(bottomRect.x, bottomRect.y, bottomRect.x + bottomRect.width, bottomRect.y + bottomRect.height, invertColor(bottomColor));
                } else if (selectedComponent.equals(borderComp)) {
                    ctx.fill(mainRect.x, mainRect.y, mainRect.x + mainRect.width, mainRect.y + mainRect.height, invertColor(borderColor));
                    ctx.fill(bgRect.x, bgRect.y, bgRect.x + bgRect.width, bgRect.y + bgRect.height, bgColor);
                } else if (selectedComponent.equals(bgComp)) {
                    ctx.fill(bgRect.x, bgRect.y, bgRect.x + bgRect.width, bgRect.y + bgRect.height, invertColor(bgColor));
                }
            }
        }

        @Override
        protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
            // Same layout arithmetic as the theme preview: (width - 30) / 2 per mock-up, for
            // example 110 for the default width of 250.
            componentRects.clear();
            int previewWidth = (this.getWidth() - 30) / 2;
            int previewHeight = 40;
            drawWidgetPreview(ctx, this.getX() + 10, this.getY() + 10, previewWidth, previewHeight, false);
            drawWidgetPreview(ctx, this.getX() + 20 + previewWidth, this.getY() + 10, previewWidth, previewHeight, true);
        }

        @Override
        protected void drawBackground(IDrawContext ctx) {}

        @Override
        protected void drawBorder(IDrawContext ctx) {}

        @Override
        public void onClick(double mouseX, double mouseY, int button) {
            // Background names come before border names because mainRect contains bgRect, and the
            // strip names come before the outer border name because outerRect contains the strip.
            // This way the innermost part under the pointer is reported.
            String[] checkOrder = {
                    "accentDarkColor", "accentDarkHoverColor", "accentColor",
                    "accentHoverColor", "bottomColor", "bottomHoverColor", "outerBorderColor"
            };
            for (String comp : checkOrder) {
                Rectangle r = componentRects.get(comp);
                if (r != null && r.contains(mouseX, mouseY)) {
                    onComponentClick.accept(comp);
                    return;
                }
            }
        }
    }

    /**
     * Builds the Themes tab: a management group, the interactive preview with its selected-color
     * swatch, and one group of swatches per color family. The screen is captured once here, so
     * every callback created below acts on the screen that was current (or remembered) when the
     * tab was built.
     */
    public List<Setting> getThemeSettings() {
        List<Setting> settings = new ArrayList<>();
        Screen currentScreen = settingsScreen();
        Setting.Builder themeManagement = new Setting.Builder("Theme Management");
        // Refills the shared dropdown so that themes added or removed since the last build appear,
        // with the current theme selected.
        themeSelection.setItems(new ArrayList<>(ThemeManager.getRegisteredThemes().keySet()), ThemeManager.getCurrentTheme().getName());
        // Writes the choice to the config, switches ThemeManager, then rebuilds the tab. The
        // rebuild matters because every swatch icon is rendered once at build time and would
        // otherwise keep the old theme's colors.
        themeSelection.setOnSelectionChanged(newThemeName -> {
            Config.configManager.setCurrentTheme(newThemeName);
            ThemeManager.setCurrentTheme(newThemeName);
            if (currentScreen instanceof SettingsScreen) {
                ((SettingsScreen) currentScreen).refreshTab("Themes");
            }
        });
        themeManagement.addWidget("Current Theme", themeSelection, 20);
        themeManagement.addRow("Theme Actions", false, 20,
                new AnimatedButton.Builder().label("Import").onClick(() -> {
                    if (currentScreen instanceof SettingsScreen) importTheme((SettingsScreen) currentScreen);
                }).build(),
                new AnimatedButton.Builder().label("Export").onClick(() -> exportTheme(ThemeManager.getCurrentTheme())).build()
        );
        themeManagement.addRow("", false, 20,
                new AnimatedButton.Builder().label("New").onClick(() -> {
                    if (currentScreen instanceof SettingsScreen) createNewTheme((SettingsScreen) currentScreen);
                }).build(),
                new AnimatedButton.Builder().label("Delete").accentType(ThemeManager.getAccent("danger")).onClick(() -> {
                    // Deletes whichever theme is current at click time, not the one that was
                    // current when the tab was built.
                    if (currentScreen instanceof SettingsScreen) deleteTheme((SettingsScreen) currentScreen, ThemeManager.getCurrentTheme().getName());
                }).build()
        );
        settings.add(themeManagement.build());

        Setting.Builder colorSettings = new Setting.Builder("Theme Colors");
        // Local class used as a mutable holder, since the lambdas below can only capture
        // effectively final locals; it holds the color key chosen in the preview, starting with
        // elementBackground.
        class EditorState { ThemeColor selectedColor = ThemeColor.elementBackground; }
        final EditorState state = new EditorState();

        // Read-only text field that shows which theme color key the swatch next to it edits.
        final TextInputWidget selectedLabel = new TextInputWidget.Builder()
                .text("Selected: " + state.selectedColor.name())
                .dynamicWidth(true)
                .active(false)
                .build();
        final SquareButtonWidget colorPreview = new SquareButtonWidget.Builder().size(16, 16).build();

        // Lets the preview's own click callback reach the preview, which does not exist yet when
        // the lambda is written; the reference is filled at the next step, before the widget can
        // be clicked.
        final AtomicReference<ThemeInteractivePreviewWidget> previewWidgetRef = new AtomicReference<>();
        final ThemeInteractivePreviewWidget previewWidget = new ThemeInteractivePreviewWidget(component -> {
            state.selectedColor = component;
            selectedLabel.setText("Selected: " + component.name());
            // The swatch shows the current theme's color for the clicked key, read at click time.
            colorPreview.setIcon(createColorPreviewImage(ThemeManager.getCurrentTheme().getColor(component, 0)));
            previewWidgetRef.get().setSelectedComponent(component);
        });
        previewWidgetRef.set(previewWidget);
        previewWidget.setSelectedComponent(state.selectedColor);

        colorPreview.setIcon(createColorPreviewImage(ThemeManager.getCurrentTheme().getColor(state.selectedColor, 0)));
        // Opens the picker seeded with the selected key's current color. The "default" check
        // happens only after a color is confirmed: on "default" the pick is dropped and the
        // new-theme popup opens, or a notification appears when the captured screen is not a
        // SettingsScreen. Otherwise the color is stored and saved. The preview redraws from the
        // theme each frame, so only the swatch icon needs updating.
        colorPreview.action = () -> {
            openColorPicker(currentScreen, ThemeManager.getCurrentTheme().getColor(state.selectedColor, 0), newColor -> {
                if (ThemeManager.getCurrentTheme().getName().equals("default")) {
                    if (currentScreen instanceof SettingsScreen) createNewTheme((SettingsScreen) currentScreen);
                    else new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
                    return;
                }
                ThemeManager.getCurrentTheme().setColor(state.selectedColor, newColor);
                ThemeManager.saveConfiguration();
                colorPreview.setIcon(createColorPreviewImage(newColor));
            });
        };
        // Right click resets the selected key to the value it has in the theme named "default", or
        // to 0 when that theme is not registered. On the "default" theme itself it only shows a
        // notification.
        colorPreview.rightClickAction = () -> {
            if (ThemeManager.getCurrentTheme().getName().equals("default")) {
                new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
                return;
            }
            Theme def = ThemeManager.getTheme("default");
            int dv = def != null ? def.getColor(state.selectedColor, 0) : 0;
            ThemeManager.getCurrentTheme().setColor(state.selectedColor, dv);
            ThemeManager.saveConfiguration();
            colorPreview.setIcon(createColorPreviewImage(dv));
            // Applies the current selection to the preview again after the reset.
            previewWidgetRef.get().setSelectedComponent(state.selectedColor);
        };

        selectedLabel.setHeight(16);
        colorSettings.addWidget("Preview", previewWidget, 60);
        colorSettings.addRow("", "", false, 16, colorPreview, selectedLabel);
        settings.add(colorSettings.build());

        // The six families below share one pattern: each key gets a 16 by 16 swatch plus a
        // read-only label with the key's name, and these pairs are collected into a single row.
        // Left click edits the color, right click resets it to the "default" theme's value.
        Setting.Builder backgroundGroup = new Setting.Builder("Background");
        List<AnimatedWidget> backgroundRow = new ArrayList<>();
        // The loop variables key and btn are fresh on each pass, so every lambda below captures
        // its own key and its own button.
        for (ThemeColor key : new ThemeColor[]{ThemeColor.background, ThemeColor.innerBackground, ThemeColor.innerBorder, ThemeColor.innerBackgroundSelected}) {
            SquareButtonWidget btn = new SquareButtonWidget.Builder().size(16, 16).build();
            btn.setIcon(createColorPreviewImage(ThemeManager.getCurrentTheme().getColor(key, 0)));
            // The "default" check comes before the picker opens here, unlike the preview swatch
            // above; on "default" no picker appears and the new-theme popup opens, or a
            // notification appears when the captured screen is not a SettingsScreen.
            btn.action = () -> {
                if (ThemeManager.getCurrentTheme().getName().equals("default")) {
                    if (currentScreen instanceof SettingsScreen) createNewTheme((SettingsScreen) currentScreen);
                    else new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
                    return;
                }
                // Reads the color when the button is clicked, so the picker starts from the value
                // saved by any earlier edit.
                openColorPicker(currentScreen, ThemeManager.getCurrentTheme().getColor(key, 0), newColor -> {
                    ThemeManager.getCurrentTheme().setColor(key, newColor);
                    ThemeManager.saveConfiguration();
                    btn.setIcon(createColorPreviewImage(newColor));
                });
            };
            // Same reset as the preview swatch: it copies the value of this key from the theme
            // named "default", or 0 if that theme is not registered, then saves.
            btn.rightClickAction = () -> {
                if (ThemeManager.getCurrentTheme().getName().equals("default")) {
                    new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
                    return;
                }
                Theme def = ThemeManager.getTheme("default");
                int dv = def != null ? def.getColor(key, 0) : 0;
                ThemeManager.getCurrentTheme().setColor(key, dv);
                ThemeManager.saveConfiguration();
                btn.setIcon(createColorPreviewImage(dv));
            };
            // Width 0 with automatic width, so the label sizes itself to the key name; it is
            // inactive and serves only as text.
            IconButton nameLabel = new IconButton.Builder().label(key.name()).size(0, 16).autoWidthOnTextChange(true).active(false).build();
            backgroundRow.add(btn);
            backgroundRow.add(nameLabel);
        }
        backgroundGroup.addRow("", "", true, 16, backgroundRow.toArray(new AnimatedWidget[0]));
        settings.add(backgroundGroup.build());

        // Same swatch and label pattern for the four element background and border keys.
        Setting.Builder elementsGroup = new Setting.Builder("Elements");
        List<AnimatedWidget> elementRow = new ArrayList<>();
        for (ThemeColor key : new ThemeColor[]{ThemeColor.elementBackground, ThemeColor.elementBorder, ThemeColor.elementHoverBackground, ThemeColor.elementHoverBorder}) {
            SquareButtonWidget btn = new SquareButtonWidget.Builder().size(16, 16).build();
            btn.setIcon(createColorPreviewImage(ThemeManager.getCurrentTheme().getColor(key, 0)));
            btn.action = () -> {
                if (ThemeManager.getCurrentTheme().getName().equals("default")) {
                    if (currentScreen instanceof SettingsScreen) createNewTheme((SettingsScreen) currentScreen);
                    else new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
                    return;
                }
                openColorPicker(currentScreen, ThemeManager.getCurrentTheme().getColor(key, 0), newColor -> {
                    ThemeManager.getCurrentTheme().setColor(key, newColor);
                    ThemeManager.saveConfiguration();
                    btn.setIcon(createColorPreviewImage(newColor));
                });
            };
            btn.rightClickAction = () -> {
                if (ThemeManager.getCurrentTheme().getName().equals("default")) {
                    new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
                    return;
                }
                Theme def = ThemeManager.getTheme("default");
                int dv = def != null ? def.getColor(key, 0) : 0;
                ThemeManager.getCurrentTheme().setColor(key, dv);
                ThemeManager.saveConfiguration();
                btn.setIcon(createColorPreviewImage(dv));
            };
            IconButton nameLabel = new IconButton.Builder().label(key.name()).size(0, 16).autoWidthOnTextChange(true).active(false).build();
            elementRow.add(btn);
            elementRow.add(nameLabel);
        }
        elementsGroup.addRow("", "", true, 16, elementRow.toArray(new AnimatedWidget[0]));
        settings.add(elementsGroup.build());

        // Same pattern for the two keys of the clickable state.
        Setting.Builder clickableGroup = new Setting.Builder("Clickable State");
        List<AnimatedWidget> clickableRow = new ArrayList<>();
        for (ThemeColor key : new ThemeColor[]{ThemeColor.inClickableBackground, ThemeColor.inClickableBorder}) {
            SquareButtonWidget btn = new SquareButtonWidget.Builder().size(16, 16).build();
            btn.setIcon(createColorPreviewImage(ThemeManager.getCurrentTheme().getColor(key, 0)));
            btn.action = () -> {
                if (ThemeManager.getCurrentTheme().getName().equals("default")) {
                    if (currentScreen instanceof SettingsScreen) createNewTheme((SettingsScreen) currentScreen);
                    else new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
                    return;
                }
                openColorPicker(currentScreen, ThemeManager.getCurrentTheme().getColor(key, 0), newColor -> {
                    ThemeManager.getCurrentTheme().setColor(key, newColor);
                    ThemeManager.saveConfiguration();
                    btn.setIcon(createColorPreviewImage(newColor));
                });
            };
            btn.rightClickAction = () -> {
                if (ThemeManager.getCurrentTheme().getName().equals("default")) {
                    new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
                    return;
                }
                Theme def = ThemeManager.getTheme("default");
                int dv = def != null ? def.getColor(key, 0) : 0;
                ThemeManager.getCurrentTheme().setColor(key, dv);
                ThemeManager.saveConfiguration();
                btn.setIcon(createColorPreviewImage(dv));
            };
            IconButton nameLabel = new IconButton.Builder().label(key.name()).size(0, 16).autoWidthOnTextChange(true).active(false).build();
            clickableRow.add(btn);
            clickableRow.add(nameLabel);
        }
        clickableGroup.addRow("", "", true, 16, clickableRow.toArray(new AnimatedWidget[0]));
        settings.add(clickableGroup.build());

        // Same pattern for the three text keys and the global outer border.
        Setting.Builder textGroup = new Setting.Builder("Text & Borders");
        List<AnimatedWidget> textRow = new ArrayList<>();
        for (ThemeColor key : new ThemeColor[]{ThemeColor.text, ThemeColor.textDark, ThemeColor.textHover, ThemeColor.globalOuterBorder}) {
            SquareButtonWidget btn = new SquareButtonWidget.Builder().size(16, 16).build();
            btn.setIcon(createColorPreviewImage(ThemeManager.getCurrentTheme().getColor(key, 0)));
            btn.action = () -> {
                if (ThemeManager.getCurrentTheme().getName().equals("default")) {
                    if (currentScreen instanceof SettingsScreen) createNewTheme((SettingsScreen) currentScreen);
                    else new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
                    return;
                }
                openColorPicker(currentScreen, ThemeManager.getCurrentTheme().getColor(key, 0), newColor -> {
                    ThemeManager.getCurrentTheme().setColor(key, newColor);
                    ThemeManager.saveConfiguration();
                    btn.setIcon(createColorPreviewImage(newColor));
                });
            };
            btn.rightClickAction = () -> {
                if (ThemeManager.getCurrentTheme().getName().equals("default")) {
                    new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
                    return;
                }
                Theme def = ThemeManager.getTheme("default");
                int dv = def != null ? def.getColor(key, 0) : 0;
                ThemeManager.getCurrentTheme().setColor(key, dv);
                ThemeManager.saveConfiguration();
                btn.setIcon(createColorPreviewImage(dv));
            };
            IconButton nameLabel = new IconButton.Builder().label(key.name()).size(0, 16).autoWidthOnTextChange(true).active(false).build();
            textRow.add(btn);
            textRow.add(nameLabel);
        }
        textGroup.addRow("", "", true, 16, textRow.toArray(new AnimatedWidget[0]));
        settings.add(textGroup.build());

        // Same pattern for the selection and cursor keys.
        Setting.Builder selectionCursorGroup = new Setting.Builder("Selection & Cursor");
        List<AnimatedWidget> selectionRow = new ArrayList<>();
        for (ThemeColor key : new ThemeColor[]{ThemeColor.selection, ThemeColor.cursor, ThemeColor.cursorAnimated}) {
            SquareButtonWidget btn = new SquareButtonWidget.Builder().size(16, 16).build();
            btn.setIcon(createColorPreviewImage(ThemeManager.getCurrentTheme().getColor(key, 0)));
            btn.action = () -> {
                if (ThemeManager.getCurrentTheme().getName().equals("default")) {
                    if (currentScreen instanceof SettingsScreen) createNewTheme((SettingsScreen) currentScreen);
                    else new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
                    return;
                }
                openColorPicker(currentScreen, ThemeManager.getCurrentTheme().getColor(key, 0), newColor -> {
                    ThemeManager.getCurrentTheme().setColor(key, newColor);
                    ThemeManager.saveConfiguration();
                    btn.setIcon(createColorPreviewImage(newColor));
                });
            };
            btn.rightClickAction = () -> {
                if (ThemeManager.getCurrentTheme().getName().equals("default")) {
                    new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
                    return;
                }
                Theme def = ThemeManager.getTheme("default");
                int dv = def != null ? def.getColor(key, 0) : 0;
                ThemeManager.getCurrentTheme().setColor(key, dv);
                ThemeManager.saveConfiguration();
                btn.setIcon(createColorPreviewImage(dv));
            };
            IconButton nameLabel = new IconButton.Builder().label(key.name()).size(0, 16).autoWidthOnTextChange(true).active(false).build();
            selectionRow.add(btn);
            selectionRow.add(nameLabel);
        }
        selectionCursorGroup.addRow("", "", true, 16, selectionRow.toArray(new AnimatedWidget[0]));
        settings.add(selectionCursorGroup.build());

        Setting.Builder syntaxGroup = new Setting.Builder("Syntax");
        // Eight keys laid out in rows of four swatch and label pairs.
        ThemeColor[] syntaxKeys = {ThemeColor.syntaxComment, ThemeColor.syntaxGlobalVar, ThemeColor.syntaxLocalVar, ThemeColor.syntaxKeyword, ThemeColor.syntaxString, ThemeColor.syntaxNumber, ThemeColor.syntaxBoolean, ThemeColor.syntaxKey};
        List<AnimatedWidget> syntaxRow = new ArrayList<>();
        int syntaxCount = 0;
        for (ThemeColor key : syntaxKeys) {
            SquareButtonWidget btn = new SquareButtonWidget.Builder().size(16, 16).build();
            btn.setIcon(createColorPreviewImage(ThemeManager.getCurrentTheme().getColor(key, 0)));
            btn.action = () -> {
                if (ThemeManager.getCurrentTheme().getName().equals("default")) {
                    if (currentScreen instanceof SettingsScreen) createNewTheme((SettingsScreen) currentScreen);
                    else new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
                    return;
                }
                openColorPicker(currentScreen, ThemeManager.getCurrentTheme().getColor(key, 0), newColor -> {
                    ThemeManager.getCurrentTheme().setColor(key, newColor);
                    ThemeManager.saveConfiguration();
                    btn.setIcon(createColorPreviewImage(newColor));
                });
            };
            btn.rightClickAction = () -> {
                if (ThemeManager.getCurrentTheme().getName().equals("default")) {
                    new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
                    return;
                }
                Theme def = ThemeManager.getTheme("default");
                int dv = def != null ? def.getColor(key, 0) : 0;
                ThemeManager.getCurrentTheme().setColor(key, dv);
                ThemeManager.saveConfiguration();
                btn.setIcon(createColorPreviewImage(dv));
            };
            IconButton nameLabel = new IconButton.Builder().label(key.name()).size(0, 16).autoWidthOnTextChange(true).active(false).build();
            syntaxRow.add(btn);
            syntaxRow.add(nameLabel);
            syntaxCount++;
            // Flushes a row after every fourth key. Example: with eight keys the list is flushed
            // at counts 4 and 8, giving two rows of eight widgets each and leaving the list empty.
            if (syntaxCount % 4 == 0) {
                syntaxGroup.addRow("", "", true, 16, syntaxRow.toArray(new AnimatedWidget[0]));
                syntaxRow.clear();
            }
        }
        // Adds the final partial row; for the eight syntax keys the list is already empty and this
        // is skipped.
        if (!syntaxRow.isEmpty())
            syntaxGroup.addRow("", "", true, 16, syntaxRow.toArray(new AnimatedWidget[0]));
        settings.add(syntaxGroup.build());

        Setting.Builder terminalGroup = new Setting.Builder("Terminal");
        // Six keys in the same four-per-row layout: the first four are flushed inside the loop at
        // count 4, and the last two fall through to the leftover row after the loop.
        ThemeColor[] terminalKeys = {
                ThemeColor.terminalStatusBar, ThemeColor.terminalText, ThemeColor.terminalTextInput,
                ThemeColor.terminalWarn, ThemeColor.terminalError, ThemeColor.terminalInfo
        };
        List<AnimatedWidget> terminalRow = new ArrayList<>();
        int terminalCount = 0;
        for (ThemeColor key : terminalKeys) {
            SquareButtonWidget btn = new SquareButtonWidget.Builder().size(16, 16).build();
            btn.setIcon(createColorPreviewImage(ThemeManager.getCurrentTheme().getColor(key, 0)));
            btn.action = () -> {
                if (ThemeManager.getCurrentTheme().getName().equals("default")) {
                    if (currentScreen instanceof SettingsScreen) createNewTheme((SettingsScreen) currentScreen);
                    else new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
                    return;
                }
                openColorPicker(currentScreen, ThemeManager.getCurrentTheme().getColor(key, 0), newColor -> {
                    ThemeManager.getCurrentTheme().setColor(key, newColor);
                    ThemeManager.saveConfiguration();
                    btn.setIcon(createColorPreviewImage(newColor));
                });
            };
            btn.rightClickAction = () -> {
                if (ThemeManager.getCurrentTheme().getName().equals("default")) {
                    new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
                    return;
                }
                Theme def = ThemeManager.getTheme("default");
                int dv = def != null ? def.getColor(key, 0) : 0;
                ThemeManager.getCurrentTheme().setColor(key, dv);
                ThemeManager.saveConfiguration();
                btn.setIcon(createColorPreviewImage(dv));
            };
            IconButton nameLabel = new IconButton.Builder().label(key.name()).size(0, 16).autoWidthOnTextChange(true).active(false).build();
            terminalRow.add(btn);
            terminalRow.add(nameLabel);
            terminalCount++;
            if (terminalCount % 4 == 0) {
                terminalGroup.addRow("", "", true, 16, terminalRow.toArray(new AnimatedWidget[0]));
                terminalRow.clear();
            }
        }
        if (!terminalRow.isEmpty())
            terminalGroup.addRow("", "", true, 16, terminalRow.toArray(new AnimatedWidget[0]));
        settings.add(terminalGroup.build());

        // Groups in display order: Theme Management, Theme Colors, Background, Elements, Clickable
        // State, Text & Borders, Selection & Cursor, Syntax, Terminal.
        return settings;
    }

    /**
     * Editable copy of an accent used by the Accents tab. It has two modes: with a non-null
     * baseColor, toAccent derives every color from that base and the seven individual fields only
     * mirror the result; with a null baseColor, toAccent builds the accent from the seven fields
     * as they are.
     */
    private static class MutableAccentProps {
        /**
         * Component name for the base color; getColor and setColor test the same literal
         * "baseColor" and handle it apart from the reflective lookup, since the field is an
         * Integer that may be null.
         */
        public static final String BASE_COLOR_COMPONENT = "baseColor";
        final String name;
        Integer baseColor;
        /**
         * These field names double as the component strings used by the preview widget and by
         * getColor and setColor; a name that matches no field reads as 0 and is ignored on write,
         * with no error reported.
         */
        int accentColor, accentHoverColor, accentDarkColor, accentDarkHoverColor, bottomColor, bottomHoverColor, outerBorderColor;

        MutableAccentProps(Accent accent) {
            this.name = accent.getName();
            this.baseColor = accent.getBaseColor();
            // The base color must be copied before this, because the derived fields are then
            // copied from the same accent.
            updateFromAccent(accent);
        }

        void updateFromAccent(Accent accent) {
            this.accentColor = accent.getAccentColor();
            this.accentHoverColor = accent.getAccentHoverColor();
            this.accentDarkColor = accent.getAccentDarkColor();
            this.accentDarkHoverColor = accent.getAccentDarkHoverColor();
            this.bottomColor = accent.getBottomColor();
            this.bottomHoverColor = accent.getBottomHoverColor();
            this.outerBorderColor = accent.getOuterBorderColor();
        }

        /**
         * Builds a fresh Accent with the same name, so the caller can hand it to the theme; in
         * base mode the seven individual fields play no part in the result.
         */
        Accent toAccent() {
            if (baseColor != null)
                return Accent.fromBaseColor(name, baseColor);
            else
                return new Accent(name, accentHoverColor, accentColor, accentDarkHoverColor, accentDarkColor, bottomHoverColor, bottomColor, outerBorderColor);
        }

        // Component names other than the base color map directly to the fields of this class
        int getColor(String compName) {
            // A null base color reads as 0, which is used for the swatch when the component is
            // requested on an explicit-color accent.
            if ("baseColor".equals(compName)) return baseColor != null ? baseColor : 0;
            try {
                // Looks up the field named compName on this class and unboxes its value; an
                // unknown name, or any failure while reading, yields 0.
                return (int) this.getClass().getDeclaredField(compName).get(this);
            } catch (Exception e) { return 0; }
        }

        void setColor(String compName, int color) {
            // Setting the base color recomputes all seven fields at once by going through toAccent
            // and copying the result back, so getColor returns values consistent with the new
            // base.
            if ("baseColor".equals(compName)) {
                this.baseColor = color;
                updateFromAccent(toAccent());
            } else {
                try {
                    // While baseColor is non-null, toAccent ignores these fields, which is why
                    // getAccentSettings sends every preview click on a base-derived accent to the
                    // base color instead.
                    this.getClass().getDeclaredField(compName).set(this, color);
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Builds the Accents tab: a management group with the default-accent dropdown and a New Accent
     * button, then one group per accent of the theme that is current at build time. Each group has
     * the accent preview, a swatch for the selected component and a Delete button.
     */
    public List<Setting> getAccentSettings() {
        List<Setting> settings = new ArrayList<>();
        Screen currentScreen = settingsScreen();
        Setting.Builder accentManagement = new Setting.Builder("Accent Management");
        Theme currentTheme = ThemeManager.getCurrentTheme();
        List<String> accentNames = new ArrayList<>(currentTheme.getAccents().keySet());
        // Names are displayed as they are (s -> s). On the "default" theme the change is not
        // stored and the new-theme popup opens instead, or a notification appears when the
        // captured screen is not a SettingsScreen.
        accentManagement.addDropdown("Default Accent", accentNames, currentTheme.getDefaultAccentName(), s -> s,
                newAccentName -> {
                    if (ThemeManager.getCurrentTheme().getName().equals("default")) {
                        if (currentScreen instanceof SettingsScreen)
                            createNewTheme((SettingsScreen) currentScreen);
                        else
                            new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
                        return;
                    }
                    // Writes to the theme captured when the tab was built; that is the current
                    // theme unless it was switched without rebuilding this tab.
                    currentTheme.setDefaultAccentName(newAccentName);
                    ThemeManager.saveConfiguration();
                });
        accentManagement.addRow("", false, 20,
                new AnimatedButton.Builder().label("New Accent").onClick(() -> {
                    if (ThemeManager.getCurrentTheme().getName().equals("default")) {
                        if (currentScreen instanceof SettingsScreen)
                            createNewTheme((SettingsScreen) currentScreen);
                        else
                            new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
                        return;
                    }
                    // The accent popup needs a SettingsScreen to attach to; with any other screen
                    // the click does nothing once past the "default" check.
                    if (currentScreen instanceof SettingsScreen) createNewAccent((SettingsScreen) currentScreen);
                }).build()
        );
        settings.add(accentManagement.build());

        for (Accent accent : currentTheme.getAccents().values()) {
            Setting.Builder accentSetting = new Setting.Builder(accent.getName());
            // The mutable copy is shared by the swatch's left and right click handlers, so edits
            // made through one are seen by the other.
            final MutableAccentProps props = new MutableAccentProps(accent);

            // Built with a null callback because the real one needs the label and swatch created
            // just below; it is assigned a few steps later, before the row is added.
            final AccentInteractivePreviewWidget preview = new AccentInteractivePreviewWidget(accent, null);
            accentSetting.addWidget("", preview, 60);

            final TextInputWidget selectedLabel = new TextInputWidget.Builder()
                    .dynamicWidth(true)
                    .active(false)
                    .size(16, 16)
                    .build();
            final SquareButtonWidget colorPreviewButton = new SquareButtonWidget.Builder().size(16, 16).build();

            class EditorState {
                /**
                 * Base-derived accents start on the base color, explicit ones on accentColor.
                 */
                String selectedComponent = props.baseColor != null ? MutableAccentProps.BASE_COLOR_COMPONENT : "accentColor";
            }
            final EditorState state = new EditorState();

            // Handles a chosen component: it records it, highlights it in the preview (nothing is
            // highlighted for the base color), shows its name in the label and paints the swatch
            // with its value from props.
            final Consumer<String> onComponentClick = component -> {
                state.selectedComponent = component;
                preview.setSelectedComponent(component);
                selectedLabel.setText(component);
                colorPreviewButton.setIcon(createColorPreviewImage(props.getColor(component)));
            };
            preview.onComponentClick = onComponentClick;

            // Edits the selected component through props, rebuilds the Accent and registers it on
            // the captured theme under the same name, saves, and hands it to the preview. The new
            // swatch color is the picked one, which in base mode is the base color itself.
            colorPreviewButton.action = () -> {
                if (ThemeManager.getCurrentTheme().getName().equals("default")) {
                    if (currentScreen instanceof SettingsScreen)
                        createNewTheme((SettingsScreen) currentScreen);
                    else
                        new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
                    return;
                }
                openColorPicker(currentScreen, props.getColor(state.selectedComponent), newColor -> {
                    props.setColor(state.selectedComponent, newColor);
                    Accent newAccent = props.toAccent();
                    currentTheme.addAccent(newAccent);
                    ThemeManager.saveConfiguration();
                    preview.setAccent(newAccent);
                    colorPreviewButton.setIcon(createColorPreviewImage(newColor));
                });
            };
            // Resets the selected component to its value in the accent of the same name in the
            // theme named "default". If that theme or accent is missing, it uses the accent as it
            // was when the tab was built. On the "default" theme it only shows a notification.
            colorPreviewButton.rightClickAction = () -> {
                if (ThemeManager.getCurrentTheme().getName().equals("default")) {
                    new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
                    return;
                }
                Theme defaultTheme = ThemeManager.getTheme("default");
                Accent baseAccent = defaultTheme != null ? defaultTheme.getAccent(accent.getName()) : null;
                if (baseAccent == null) baseAccent = accent;
                // In base mode the reset either sets the reference accent's base color, which
                // recomputes every field, or, when the reference accent has no base, leaves base
                // mode and copies all seven explicit colors.
                if (MutableAccentProps.BASE_COLOR_COMPONENT.equals(state.selectedComponent)) {
                    if (baseAccent.getBaseColor() != null) {
                        props.setColor(MutableAccentProps.BASE_COLOR_COMPONENT, baseAccent.getBaseColor());
                    } else {
                        props.baseColor = null;
                        props.updateFromAccent(baseAccent);
                    }
                } else {
                    // In explicit mode only the selected field is copied from the reference
                    // accent; the other six keep their edited values.
                    if (state.selectedComponent.equals("accentHoverColor"))
                        props.setColor("accentHoverColor", baseAccent.getAccentHoverColor());
                    else if (state.selectedComponent.equals("accentColor"))
                        props.setColor("accentColor", baseAccent.getAccentColor());
                    else if (state.selectedComponent.equals("accentDarkHoverColor"))
                        props.setColor("accentDarkHoverColor", baseAccent.getAccentDarkHoverColor());
                    else if (state.selectedComponent.equals("accentDarkColor"))
                        props.setColor("accentDarkColor", baseAccent.getAccentDarkColor());
                    else if (state.selectedComponent.equals("bottomHoverColor"))
                        props.setColor("bottomHoverColor", baseAccent.getBottomHoverColor());
                    else if (state.selectedComponent.equals("bottomColor"))
                        props.setColor("bottomColor", baseAccent.getBottomColor());
                    else if (state.selectedComponent.equals("outerBorderColor"))
                        props.setColor("outerBorderColor", baseAccent.getOuterBorderColor());
                }
                Accent newAccent = props.toAccent();
                currentTheme.addAccent(newAccent);
                ThemeManager.saveConfiguration();
                preview.setAccent(newAccent);
                // The swatch is read back from props because in base mode the component changed
                // may be the base color, not a single field.
                colorPreviewButton.setIcon(createColorPreviewImage(props.getColor(state.selectedComponent)));
            };

            // For base-derived accents every click on the preview selects the base color,
            // whichever part was hit, since only the base color affects the rebuilt accent.
            if (props.baseColor != null) {
                preview.onComponentClick = c -> {
                    onComponentClick.accept(MutableAccentProps.BASE_COLOR_COMPONENT);
                };
            }

            // Calls the handler directly to fill the label, the swatch and the preview highlight
            // before the row is shown; this does not depend on the redirect just above.
            onComponentClick.accept(state.selectedComponent);
            accentSetting.addRow("Selected", "", false, 18,
                    colorPreviewButton,
                    selectedLabel
            );

            // Checks for the "default" theme and a SettingsScreen first; the rules on which
            // accents may be deleted live in deleteAccent.
            AnimatedButton deleteButton = new AnimatedButton.Builder().label("Delete").accentType(ThemeManager.getAccent("danger")).onClick(() -> {
                if (ThemeManager.getCurrentTheme().getName().equals("default")) {
                    if (currentScreen instanceof SettingsScreen)
                        createNewTheme((SettingsScreen) currentScreen);
                    else
                        new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
                    return;
                }
                if (currentScreen instanceof SettingsScreen)
                    deleteAccent((SettingsScreen) currentScreen, accent.getName());
            }).build();
            accentSetting.addRow("Actions", false, 20, deleteButton);

            settings.add(accentSetting.build());
        }
        return settings;
    }

    /**
     * Adds a color picker to the given screen, placed at the pointer but clamped so that it fits
     * inside the screen. Example: a width of 400, a picker width of 150 and a pointer x of 300
     * give min(300, 250) = 250; if the picker is wider than the screen, the max with 0 pins it to
     * the left edge. onColorConfirm receives the chosen color.
     */
    private void openColorPicker(Screen parent, int initialColor, Consumer<Integer> onColorConfirm) {
        ColorPickerWidget picker = new ColorPickerWidget(initialColor, onColorConfirm);
        // At the pointer, but kept inside the screen so the whole picker can be reached
        picker.setPosition(Math.max(0, Math.min(parent.getMouseX(), parent.width - picker.getWidth())),
                Math.max(0, Math.min(parent.getMouseY(), parent.height - picker.getHeight())));
        parent.addDrawableChild(picker);
        picker.show();
    }

    /**
     * Shows a Swing open dialog for .properties files, with no parent component, and reads the
     * chosen file through ThemePersistence. A null result ends the import without any message. The
     * theme is copied into a new Theme, so that its name can be changed before it is registered.
     */
    private void importTheme(SettingsScreen screen) {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Import Theme");
        fileChooser.setFileFilter(new FileNameExtensionFilter("Theme Files", "properties"));
        if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            Theme importedTheme = ThemePersistence.importTheme(file.toPath());
            if (importedTheme != null) {
                String themeName = importedTheme.getName();
                // An imported theme named "default" is renamed to the first free "Default (n)",
                // counting from 1. Example: if "Default (1)" is already registered, the loop stops
                // at 2 and the theme becomes "Default (2)".
                if ("default".equals(themeName)) {
                    int suffix = 1;
                    while (ThemeManager.getTheme("Default (" + suffix + ")") != null) suffix++;
                    themeName = "Default (" + suffix + ")";
                }
                Theme newTheme = new Theme(themeName);
                importedTheme.getColors().forEach(newTheme::setColor);
                importedTheme.getAccents().values().forEach(newTheme::addAccent);
                newTheme.setDefaultAccentName(importedTheme.getDefaultAccentName());
                ThemeManager.registerTheme(newTheme);
                // Makes the imported theme current in both ThemeManager and the config, and saves
                // before the tab is rebuilt.
                ThemeManager.setCurrentTheme(themeName);
                Config.configManager.setCurrentTheme(themeName);
                ThemeManager.saveConfiguration();
                new Notification("Theme Imported", themeName + " has been imported.", Notification.Type.SUCCESS);
                screen.refreshTab("Themes");
                // Refills the dropdown with the new theme selected.
                themeSelection.setItems(new ArrayList<>(ThemeManager.getRegisteredThemes().keySet()), themeName);
            }
        }
    }

    /**
     * Proposes "<theme name>.properties" as the file name and writes the theme through
     * ThemePersistence. The success notification appears whenever the dialog is approved, without
     * any check on the result of the export.
     */
    private void exportTheme(Theme theme) {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Export Theme");
        fileChooser.setSelectedFile(new File(theme.getName() + ".properties"));
        fileChooser.setFileFilter(new FileNameExtensionFilter("Theme Files", "properties"));
        if (fileChooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            ThemePersistence.exportTheme(theme, file.toPath());
            new Notification("Theme Exported", theme.getName() + " has been exported.", Notification.Type.SUCCESS);
        }
    }

    /**
     * Opens a popup that asks for a name, with a confirm button in its title bar. The proposed
     * name counts the registered themes: with 3 registered it is "New Theme 4".
     */
    private void createNewTheme(SettingsScreen screen) {
        TextInputWidget nameInput = new TextInputWidget.Builder().text("New Theme " + (ThemeManager.getRegisteredThemes().size() + 1)).build();
        PopupWidget popup = new PopupWidget.Builder("Create New Theme")
                .size(250, 100)
                .addRow("Name", true, 20, nameInput)
                .build();
        AnimatedButton okButton = new AnimatedButton.Builder()
                .size(12, 8)
                .onClick(() -> {
                    // An empty name or a name already registered shows an error and leaves the
                    // popup open so the name can be corrected.
                    String newName = nameInput.getText();
                    if (!newName.isEmpty() && ThemeManager.getTheme(newName) == null) {
                        Theme newTheme = new Theme(newName);
                        Theme currentTheme = ThemeManager.getCurrentTheme();
                        // The new theme starts as a copy of the current theme's colors, accents
                        // and default accent name; when opened from an edit on "default", this is
                        // a copy of "default".
                        currentTheme.getColors().forEach(newTheme::setColor);
                        currentTheme.getAccents().values().forEach(newTheme::addAccent);
                        newTheme.setDefaultAccentName(currentTheme.getDefaultAccentName());
                        ThemeManager.registerTheme(newTheme);
                        // Switches to the new theme in config and ThemeManager, saves, then
                        // rebuilds the tab and refills the dropdown before closing the popup.
                        Config.configManager.setCurrentTheme(newName);
                        ThemeManager.setCurrentTheme(newName);
                        ThemeManager.saveConfiguration();
                        screen.refreshTab("Themes");
                        themeSelection.setItems(new ArrayList<>(ThemeManager.getRegisteredThemes().keySet()), newTheme.getName());
                        popup.hide();
                    } else {
                        new Notification("Error", "Invalid or duplicate theme name.", Notification.Type.ERROR);
                    }
                })
                .accentType(ThemeManager.getAccent("nice"))
                .animateElevation(false)
                .hint("Confirm")
                .build();
        popup.titleButtons.add(okButton);
        screen.addDrawableChild(popup);
        popup.show();
    }

    /**
     * Only deletes when more than one theme is registered and the name is not "default". Example:
     * with "default" and one other theme registered, the size is 2, so the other one can be
     * deleted. Afterwards the current theme becomes "default".
     */
    private void deleteTheme(SettingsScreen screen, String themeName) {
        if (ThemeManager.getRegisteredThemes().size() > 1 && !"default".equals(themeName)) {
            ThemeManager.removeTheme(themeName);
            ThemePersistence.deleteTheme(themeName); // else its file brings it back at the next start
            Config.configManager.setCurrentTheme("default");
            ThemeManager.setCurrentTheme("default");
            ThemeManager.saveConfiguration();
            screen.refreshTab("Themes");
            // Refills the dropdown with "default" selected, matching the switch made just above.
            themeSelection.setItems(new ArrayList<>(ThemeManager.getRegisteredThemes().keySet()), "default");
        } else {
            new Notification("Error", "Cannot delete the last or default theme.", Notification.Type.ERROR);
        }
    }

    /**
     * Opens a popup that asks for an accent name. The proposed number counts ThemeManager's
     * registered accents, while the duplicate check below only looks at the current theme's
     * accents.
     */
    private void createNewAccent(SettingsScreen screen) {
        TextInputWidget nameInput = new TextInputWidget.Builder().text("New Accent " + (ThemeManager.getRegisteredAccents().size() + 1)).build();
        PopupWidget popup = new PopupWidget.Builder("Create New Accent")
                .size(250, 100)
                .addRow("Name", true, 20, nameInput)
                .build();
        AnimatedButton okButton = new AnimatedButton.Builder()
                .size(12, 8)
                .onClick(() -> {
                    String newName = nameInput.getText();
                    Theme currentTheme = ThemeManager.getCurrentTheme();
                    // An empty name or a name the current theme already has shows an error and
                    // keeps the popup open.
                    if (!newName.isEmpty() && currentTheme.getAccent(newName) == null) {
                        Accent defaultAccent = ThemeManager.getAccent("default");
                        // The new accent is built from the seven explicit colors of ThemeManager's
                        // "default" accent, copied one by one.
                        Accent newAccent = new Accent(newName, defaultAccent.getAccentHoverColor(), defaultAccent.getAccentColor(),
                                defaultAccent.getAccentDarkHoverColor(), defaultAccent.getAccentDarkColor(),
                                defaultAccent.getBottomHoverColor(), defaultAccent.getBottomColor(), defaultAccent.getOuterBorderColor());
                        currentTheme.addAccent(newAccent);
                        ThemeManager.saveConfiguration();
                        // Rebuilds the Accents tab so the new accent gets its own group.
                        screen.refreshTab("Accents");
                        popup.hide();
                    } else {
                        new Notification("Error", "Invalid or duplicate accent name.", Notification.Type.ERROR);
                    }
                })
                .accentType(ThemeManager.getAccent("nice"))
                .animateElevation(false)
                .hint("Confirm")
                .build();
        popup.titleButtons.add(okButton);
        screen.addDrawableChild(popup);
        popup.show();
    }

    /**
     * Refuses to delete the accent named "default" or the theme's only accent. If the deleted
     * accent was the theme's default, "default" becomes the default first, so the default name
     * never points at a removed accent.
     */
    private void deleteAccent(SettingsScreen screen, String accentName) {
        Theme theme = ThemeManager.getCurrentTheme();
        if ("default".equals(accentName) || theme.getAccents().size() <= 1) {
            new Notification("Error", "Cannot delete the default or last accent.", Notification.Type.ERROR);
            return;
        }
        if (theme.getDefaultAccentName().equals(accentName)) {
            theme.setDefaultAccentName("default");
        }
        theme.removeAccent(accentName);
        ThemeManager.saveConfiguration();
        screen.refreshTab("Accents");
    }

    /**
     * Renders a 16 by 16 solid swatch. Color(color, true) reads the top byte as alpha, so a
     * translucent theme color shows as translucent. The graphics context is disposed once the fill
     * is done.
     */
    private static BufferedImage createColorPreviewImage(int color) {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(color, true));
        g.fillRect(0, 0, 16, 16);
        g.dispose();
        return img;
    }

    /**
     * Single-key form of the swatch and label pair used in the loops of getThemeSettings. Here the
     * pair goes on a row of its own, labelled with the key name and 18 high, and the left click,
     * right click and "default" checks work the same way.
     */
    private void addColorEntry(Setting.Builder group, ThemeColor key, Screen currentScreen) {
        SquareButtonWidget btn = new SquareButtonWidget.Builder().size(16, 16).build();
        btn.setIcon(createColorPreviewImage(ThemeManager.getCurrentTheme().getColor(key, 0)));
        btn.action = () -> {
            if (ThemeManager.getCurrentTheme().getName().equals("default")) {
                if (currentScreen instanceof SettingsScreen) createNewTheme((SettingsScreen) currentScreen);
                else new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
                return;
            }
            openColorPicker(currentScreen, ThemeManager.getCurrentTheme().getColor(key, 0), newColor -> {
                ThemeManager.getCurrentTheme().setColor(key, newColor);
                ThemeManager.saveConfiguration();
                btn.setIcon(createColorPreviewImage(newColor));
            });
        };
        btn.rightClickAction = () -> {
            if (ThemeManager.getCurrentTheme().getName().equals("default")) {
                new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
                return;
            }
            Theme def = ThemeManager.getTheme("default");
            int dv = def != null ? def.getColor(key, 0) : 0;
            ThemeManager.getCurrentTheme().setColor(key, dv);
            ThemeManager.saveConfiguration();
            btn.setIcon(createColorPreviewImage(dv));
        };
        IconButton nameLabel = new IconButton.Builder().label(key.name()).size(0, 16).autoWidthOnTextChange(true).active(false).build();
        group.addRow(key.name(), "", false, 18, btn, nameLabel);
    }
}
