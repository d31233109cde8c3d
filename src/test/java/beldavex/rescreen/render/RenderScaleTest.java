/*
 * Drives GUI zoom through the same static calls as the render loop. scaleScroll takes Ctrl with
 * plus, minus or keypad plus and moves the target by one step. Each animatedScaling call moves the
 * applied scale toward the target by scaleAnimationSpeed × deltaTime, never past it. The scale is
 * saved once when it settles, and both ScreenManager and ConfigManager clamp it to 1 through 4.
 * Config's static fields are saved and restored around every test, and a ConfigManager subclass
 * counts saves.
 */
package beldavex.rescreen.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.config.ConfigManager;
import beldavex.rescreen.ui.core.ScreenManager;

/** GUI zoom as Main drives it: Ctrl +/- through Render.scaleScroll, then Render.animatedScaling once per frame. */
class RenderScaleTest {
    @TempDir
    Path appDir;

    private final ScreenManager screens = ScreenManager.getInstance();
    private ConfigManager previousConfig;
    private boolean animations;
    private float deltaTime;
    private int saves;

    @BeforeEach
    void start() {
        previousConfig = Config.configManager;
        animations = Config.animationsEnabled;
        deltaTime = Config.deltaTime;
        // The subclass counts save calls while still writing config.properties into the temp
        // folder.
        Config.configManager = new ConfigManager(appDir) {
            @Override
            public void save() {
                saves++;
                super.save();
            }
        };
        Config.animationsEnabled = true;
        // At 10 × 1/60 each frame covers a sixth of the way, so three frames leave the scale
        // between 2 and 3.
        Config.scaleAnimationSpeed = 10f;
        Config.deltaTime = 1f / 60f;
        Config.targetScaleFactor = Config.animScaleFactor = Config.globalScaleFactor = 2f;
        Config.lastRounding = false;
        screens.setGuiScale(2f);
        // A 1600 wide window at scale 3 gives a scaled width of 533, by integer division.
        screens.updateDimensions(1600, 800);
    }

    @AfterEach
    void restore() {
        Config.configManager = previousConfig;
        Config.animationsEnabled = animations;
        Config.deltaTime = deltaTime;
        // Resets the shared scale fields to 2 so other tests start from the same zoom.
        Config.targetScaleFactor = Config.animScaleFactor = Config.globalScaleFactor = 2f;
        screens.setGuiScale(2f);
    }

    /**
     * Every key goes in with Ctrl held, the only modifier on which scaleScroll acts.
     */
    private static boolean key(int keyCode) {
        return Render.scaleScroll(keyCode, GLFW.GLFW_MOD_CONTROL);
    }

    private static void frames(int n) {
        for (int i = 0; i < n; i++) Render.animatedScaling();
    }

    @Test
    void zoomAnimatesToTheTargetAndIsSavedOnceWhenItSettles() throws Exception {
        // Equal raises the target by one step, from 2 to 3; the applied scale only follows over
        // later frames.
        assertTrue(key(GLFW.GLFW_KEY_EQUAL));
        frames(3);
        assertTrue(screens.getGuiScale() > 2f && screens.getGuiScale() < 3f, "mid-animation");
        assertEquals(0, saves, "nothing is written while the scale moves");

        // 200 frames is far more than needed, so the scale has settled and its single save has
        // happened.
        frames(200);
        assertEquals(3f, screens.getGuiScale());
        assertEquals(1600 / 3, screens.getScaledWidth());
        assertEquals(1, saves);
        assertEquals(3f, Config.configManager.getGuiScale());
        assertTrue(Files.readString(appDir.resolve("config.properties")).contains("ui.guiScale=3.0"));
        // A new ConfigManager on the same folder reads the saved file, as a restart would.
        assertEquals(3f, new ConfigManager(appDir).getGuiScale(), "a restart reads the saved scale");
    }

    @Test
    void zoomStaysWithinOneToFourWhereverItIsSet() {
        // Six steps up from 2 would reach 8, but the target stops at the maximum of 4.
        for (int i = 0; i < 6; i++) key(GLFW.GLFW_KEY_KP_ADD);
        assertEquals(ScreenManager.MAX_GUI_SCALE, Config.targetScaleFactor);
        for (int i = 0; i < 6; i++) key(GLFW.GLFW_KEY_MINUS);
        assertEquals(ScreenManager.MIN_GUI_SCALE, Config.targetScaleFactor);
        assertFalse(Render.scaleScroll(GLFW.GLFW_KEY_MINUS, 0), "without Ctrl the key is the screen's");

        // setGuiScale clamps too: 0.5 becomes 1 and 9 becomes 4.
        screens.setGuiScale(0.5f);
        assertEquals(1f, screens.getGuiScale());
        screens.setGuiScale(9f);
        assertEquals(4f, screens.getGuiScale());

        // ConfigManager applies the same bounds to a stored scale.
        Config.configManager.setGuiScale(9f);
        assertEquals(4f, Config.configManager.getGuiScale());
    }

    @Test
    void aSlowFrameThatReachesTheTargetAtOnceStillAppliesIt() {
        Config.deltaTime = 0.1f; // 10 * 0.1: the whole way in one frame
        key(GLFW.GLFW_KEY_MINUS);
        // The first frame reaches 1 and saves; the second finds nothing to do, so the count stays
        // at 1.
        frames(2);
        assertEquals(1f, screens.getGuiScale());
        assertEquals(1, saves);

        // 60 × 0.1 is six times the gap from 1 to 2, so only the bound of one step per frame keeps
        // the scale at exactly 2.
        Config.scaleAnimationSpeed = 60f; // would overshoot without the one-frame bound
        key(GLFW.GLFW_KEY_EQUAL);
        frames(1);
        assertEquals(2f, screens.getGuiScale());
    }
}
