/*
 * Builds an infinite screen with a fixed bottom row of HUD widgets and three world widgets near
 * the centre, and opens a context menu on one mouse button. The HUD row is a square button on the
 * left that switches to a ContainerTestingScreen, a centred rounded text input, and a square
 * button on the right. init creates the widgets and sets their first positions, and
 * updatePositions lays the same row out again from the current width and height. Other clicks go
 * to the InfiniteScreen handling.
 */
package beldavex.rescreen.ui.screens;

import beldavex.rescreen.ui.core.InfiniteScreen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.ContextMenuWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;

public class SpaceScreen extends InfiniteScreen {
    /**
     * Side length of each square HUD button and height of the text input, in pixels.
     */
    private static final int BUTTON_SIZE = 20;
    /**
     * Margin from the screen edges and gap between the HUD row's widgets, in pixels.
     */
    private static final int BUTTON_POS = 5;

    private ContextMenuWidget contextMenu;
    private TextInputWidget textInput;
    private SquareButtonWidget containerTestButton;
    private SquareButtonWidget send;

    @Override
    public void init() {
        super.init();

        // The input fills the width left after two buttons and three margins; for a width of 400
        // it is 400 - 40 - 15 = 345 pixels wide and starts at x = (400 - 345) / 2 = 27.
        int textInputWidth = width - (BUTTON_SIZE * 2) - (BUTTON_POS * 3);
        int textInputCenteredX = (width - textInputWidth) / 2;

        // The row's y keeps its bottom edge one margin above the screen bottom; for a height of
        // 300 the row sits at y = 275 and ends at 295.
        textInput = new TextInputWidget.Builder()
                .placeholder("Search...")
                .size(textInputWidth, BUTTON_SIZE)
                .pos(textInputCenteredX, height - BUTTON_SIZE - BUTTON_POS)
                .entranceAnimationStrength(10)
                .entranceCorner(AnimatedWidget.EntranceCorner.CENTER)
                .roundedCorners(true)
                .roundness(50)
                .animateLayout(true)
                .build();

        containerTestButton = new SquareButtonWidget.Builder()
                .pos(BUTTON_POS, height - BUTTON_SIZE - BUTTON_POS)
                .size(BUTTON_SIZE, BUTTON_SIZE)
                .entranceAnimationStrength(5)
                .entranceAnimationSpeed(0.5f)
                .entranceCorner(AnimatedWidget.EntranceCorner.CENTER)
                .roundedCorners(true)
                .onClick(() -> ScreenManager.getInstance().setScreen(new ContainerTestingScreen()))
                .roundness(50)
                .imagePath("")
                .build();

        send = new SquareButtonWidget.Builder()
                .pos(width - BUTTON_POS - BUTTON_SIZE, height - BUTTON_SIZE - BUTTON_POS)
                .size(BUTTON_SIZE, BUTTON_SIZE)
                .entranceAnimationStrength(5)
                .entranceAnimationSpeed(0.5f)
                .entranceCorner(AnimatedWidget.EntranceCorner.CENTER)
                .roundedCorners(true)
                .roundness(50)
                .imagePath("start.png")
                .build();

        // The two world buttons sit one button width to the right and to the left of the screen
        // centre, one pixel below it.
        SquareButtonWidget test = new SquareButtonWidget.Builder()
                .pos((width / 2) + BUTTON_SIZE, (height / 2) + 1)
                .size(BUTTON_SIZE, BUTTON_SIZE)
                .entranceAnimationStrength(1)
                .entranceCorner(AnimatedWidget.EntranceCorner.CENTER)
                .imagePath("newChat.png")
                .animateLayout(true)
                .build();

        SquareButtonWidget test2 = new SquareButtonWidget.Builder()
                .pos((width / 2) - BUTTON_SIZE, (height / 2) + 1)
                .size(BUTTON_SIZE, BUTTON_SIZE)
                .entranceAnimationStrength(1)
                .entranceCorner(AnimatedWidget.EntranceCorner.CENTER)
                .imagePath("external.png")
                .animateLayout(true)
                .build();

        AnimatedButton test3 = new AnimatedButton.Builder()
                .size(100, 200)
                .label("Bergers")
                .pos(width / 2, height / 2)
                .animateLayout(true)
                .entranceCorner(AnimatedWidget.EntranceCorner.CENTER)
                .entranceAnimationStrength(1)
                .animateLayout(true)
                .roundness(10)
                .roundedCorners(true)
                .build();

        // The HUD widgets and the world widgets are added through separate methods of the infinite
        // screen.
        addHudWidget(containerTestButton, textInput, send);
        addWorldWidget(test, test2, test3);

        contextMenu = new ContextMenuWidget.Builder(this)
                .addItem("Test", () -> {}, "Oi!")
                .build();
    }

    /** The HUD row follows the screen's size (a desktop window can be resized or maximised). */
    @Override
    public void updatePositions() {
        super.updatePositions();
        // Until init has built the HUD widgets their fields are null, so only the superclass
        // layout runs.
        if (textInput == null) return;
        int textInputWidth = width - (BUTTON_SIZE * 2) - (BUTTON_POS * 3);
        int rowY = height - BUTTON_SIZE - BUTTON_POS;
        textInput.setPosition((width - textInputWidth) / 2, rowY);
        // The width is set again along with the position, because the input's width depends on the
        // screen width.
        textInput.setWidth(textInputWidth);
        containerTestButton.setPosition(BUTTON_POS, rowY);
        send.setPosition(width - BUTTON_POS - BUTTON_SIZE, rowY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Button 1 opens the context menu at the cursor and consumes the click before the
        // superclass sees it.
        if (button == 1) {
            contextMenu.show((int) mouseX, (int) mouseY);
            System.out.println("Showing");
            return true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }
}
