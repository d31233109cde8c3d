package beldavex.rescreen.ui.screens;

import beldavex.rescreen.ui.core.InfiniteScreen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.ContextMenuWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;

public class SpaceScreen extends InfiniteScreen {
    private ContextMenuWidget contextMenu;

    @Override
    public void init() {
        super.init();

        int buttonSize = 20;
        int buttonPos = 5;

        int textInputWidth = width - (buttonSize * 2) - (buttonPos * 3);
        int textInputCenteredX = (width - textInputWidth) / 2;

        TextInputWidget textInput = new TextInputWidget.Builder()
                .placeholder("Search...")
                .size(textInputWidth, buttonSize)
                .pos(textInputCenteredX, height - buttonSize - buttonPos)
                .entranceAnimationStrength(10)
                .entranceCorner(AnimatedWidget.EntranceCorner.CENTER)
                .roundedCorners(true)
                .roundness(50)
                .animateLayout(true)
                .build();

        SquareButtonWidget idk = new SquareButtonWidget.Builder()
                .pos(buttonPos, height - buttonSize - buttonPos)
                .size(buttonSize, buttonSize)
                .entranceAnimationStrength(5)
                .entranceAnimationSpeed(0.5f)
                .entranceCorner(AnimatedWidget.EntranceCorner.CENTER)
                .roundedCorners(true)
                .onClick(() -> ScreenManager.getInstance().setScreen(new ContainerTestingScreen()))
                .roundness(50)
                .imagePath("")
                .build();

        SquareButtonWidget send = new SquareButtonWidget.Builder()
                .pos(width - buttonPos - buttonSize, height - buttonSize - buttonPos)
                .size(buttonSize, buttonSize)
                .entranceAnimationStrength(5)
                .entranceAnimationSpeed(0.5f)
                .entranceCorner(AnimatedWidget.EntranceCorner.CENTER)
                .roundedCorners(true)
                .roundness(50)
                .imagePath("start.png")
                .build();

        SquareButtonWidget test = new SquareButtonWidget.Builder()
                .pos((width / 2) + buttonSize, (height / 2) + 1)
                .size(buttonSize, buttonSize)
                .entranceAnimationStrength(1)
                .entranceCorner(AnimatedWidget.EntranceCorner.CENTER)
                .imagePath("newChat.png")
                .animateLayout(true)
                .build();

        SquareButtonWidget test2 = new SquareButtonWidget.Builder()
                .pos((width / 2) - buttonSize, (height / 2) + 1)
                .size(buttonSize, buttonSize)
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

        addHudWidget(idk, textInput, send);
        addWorldWidget(test, test2, test3);

        contextMenu = new ContextMenuWidget.Builder(this)
                .addItem("Test", () -> {}, "Oi!")
                .build();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 1) {
            contextMenu.show((int) mouseX, (int) mouseY);
            System.out.println("Showing");
            return true;
        }

        return false;
    }
}
