/*
 * Builds a test screen with one selectable container of forty buttons under a header that has a
 * back control. init lets the base screen set up first, then adds the header, sizes and lays out
 * the grid, fills it, and only then hands the container to setActiveContainer.
 */
package beldavex.rescreen.ui.screens;

import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.util.Notification;

/**
 * A playground for {@link Container}: a scrolling, selectable grid of buttons.
 */
public class ContainerTestingScreen extends ReScreen {

    @Override
    public void init() {
        super.init();
        header().addLeft("back.png", this::close, "Back").build();
        // The container leaves a 5-pixel margin at the sides and bottom and 30 pixels at the top
        // for the header, so a 400-wide screen gives a 390-wide grid.
        Container grid = createContainer("container-testing", 5, 30, width - 10, height - 35)
                .layout(new ManagedLayout())
                .columns(4)
                .enableSelecting(true);
        for (int i = 1; i <= 40; i++) {
            // A fresh label per pass means each lambda captures its own text, so the seventh
            // button notifies with "Item 7".
            String label = "Item " + i;
            grid.addWidget(new AnimatedButton.Builder()
                    .label(label)
                    .onClick(() -> new Notification(label, "Clicked in the container", Notification.Type.INFO))
                    .size(80, 24)
                    .setSelectable(true)
                    .build());
        }
        setActiveContainer(grid);
    }
}
