/*
 * Runs an Agar-style arena game inside an overlay screen. Cells, food, ejected pellets and viruses
 * are world widgets whose float positions are simulated here and then copied into widget bounds.
 * Each render call turns the mouse into world coordinates, advances one step through updateGame
 * while a match is running and unpaused, and refreshes the score label, leaderboard and minimap. A
 * step runs in a fixed order: steer, integrate and clamp to the world, eat food, eat pellets,
 * resolve cell-versus-cell eating, handle viruses, regrow food, add newcomer bots, then move the
 * camera. allCells, bots and playerCells share the same Cell objects, so removing a cell means
 * taking it out of every list and out of the world widgets. The start menu writes the bot and food
 * counts before resetMatch builds a fresh match.
 */
package beldavex.rescreen.ui.screens;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.Render;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.Accent;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.InfiniteScreen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.DoubleSliderWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;

/**
 * Nebula Agar – Agar-like overlay:
 * • HSB vibrant random colors (cells & foods)
 * • Auto situational zoom (fits all player cells + small padding)
 * • Start menu with Bots + Food sliders
 * • Spatial-grid eating
 * • Exponential splitting (every piece splits in half)
 * • Viruses: feed-to-split, pop large cells into clusters
 */
public class NebulaAgarOverlay extends InfiniteScreen {

    // World
    private final float WORLD_WIDTH = 5200f, WORLD_HEIGHT = 3400f;
    /**
     * Food count that resetMatch spawns and that maintainFoods refills toward; it is not final
     * because the start menu's Start button overwrites it with the Food slider value, which ranges
     * from 300 to 1500.
     */
    private int TARGET_FOODS = 900;
    /**
     * Number of bots placed by resetMatch, and the cap spawnNewcomers refills toward; the Start
     * button overwrites it with the Bots slider value, which ranges from 5 to 60.
     */
    private int BOT_COUNT = 22;

    // Constants
    private static final float FOOD_MASS = 2.2f;
    /**
     * Used as an acceleration scale: speedForCell multiplies it by mass^-0.31, so a 52-mass cell
     * gets about 360 × 0.294 ≈ 106 units/s² added toward its target.
     */
    private static final float BASE_SPEED = 360f;
    /**
     * Multiplied into every cell's velocity once per step; under constant acceleration a, velocity
     * settles near a·dt/(1−0.90) = 10·a·dt.
     */
    private static final float FRICTION = 0.90f;
    /**
     * Base sensing range for bot decisions; decideBot adds 0.6 × the bot's radius, so a bot of
     * radius 30 sees cells within 838 units.
     */
    private static final float BOT_AWARE_RADIUS = 820f;
    /**
     * A cell can only eat another whose mass it exceeds by more than 3%: a 100-mass cell can eat
     * anything below about 97.09. Cells whose masses are within this ratio of each other ignore
     * one another in decideBot.
     */
    private static final float EAT_RATIO = 1.03f;
    /**
     * Spacing of the drawn background grid and bucket size of the pellet grid; the food grid uses
     * 120 instead.
     */
    private static final float WORLD_GRID_STEP = 160f;

    /**
     * The player's team id. Bots get 10+i or 10+nextInt(1000), so they never share it. Cells of
     * the same team never eat each other.
     */
    private static final int PLAYER_TEAM = 1;
    /**
     * Seconds every player piece must have lived, counted from its last split or pop, before the
     * pieces start pulling together and merging.
     */
    private static final float MERGE_DELAY = 10f;           // s
    /**
     * Two player pieces merge once their centers are closer than this fraction of the smaller
     * radius, with a floor of 10 units.
     */
    private static final float MERGE_CORE_FACTOR = 0.55f;
    /**
     * Seconds that must pass after a successful split before Space splits again.
     */
    private static final float SPLIT_COOLDOWN = 0.22f;
    /**
     * Piece cap per team, checked by both splitPlayerExponential and virusPop.
     */
    private static final int MAX_PIECES = 16;

    /**
     * Mass moved from the player's largest piece into each pellet ejected with W.
     */
    private static final float PELLET_MASS = 7f;
    private static final float PELLET_RADIUS = 4f;
    /**
     * Launch speed of an ejected pellet; PELLET_FRICTION below is applied once per step.
     */
    private static final float PELLET_SPEED = 920f;
    private static final float PELLET_FRICTION = 0.93f;

    /**
     * Fixed radius shared by all viruses, used both for drawing and for hit tests.
     */
    private static final float VIRUS_RADIUS = 32f;
    private static final float VIRUS_FEED_THRESHOLD = 35f; // mass fed to pop
    /**
     * Number of viruses placed by resetMatch; fed viruses add more during play.
     */
    private static final int INITIAL_VIRUSES = 14;

    // Entities
    private final Random rng = new Random();
    /**
     * Holds every live cell. Each Cell is also in exactly one of bots or playerCells, and every
     * add or remove keeps the three lists in step.
     */
    private final List<Cell> allCells = new ArrayList<>();
    /**
     * Bot cells, including pieces produced when a bot pops on a virus; steerBots iterates this
     * list.
     */
    private final List<Cell> bots = new ArrayList<>();
    /**
     * The player's pieces; the camera, aiming, splitting, merging and death detection all read
     * this list.
     */
    private final List<Cell> playerCells = new ArrayList<>();

    /**
     * Live food, pellets and viruses; each entry is also registered as a world widget and must be
     * removed from both places together.
     */
    private final List<Food> foods = new ArrayList<>();
    private final List<Ejected> ejected = new ArrayList<>();
    private final List<Virus> viruses = new ArrayList<>();

    // UI
    private LeaderboardWidget leaderboard;
    /**
     * Reads the cell list each frame through updateWith and draws it scaled into a corner.
     */
    private MiniMapWidget miniMap;
    private AnimatedButton scoreLabel;
    private AnimatedButton hintLabel;
    private AnimatedButton respawnButton;
    private WorldGrid gridVis;
    private WorldBounds boundsVis;

    /**
     * Start and pause popups are HUD widgets that are shown or hidden, never removed.
     */
    private StartMenu startMenu;
    private PauseMenu pauseMenu;

    /**
     * Stays false until the first start, so render does not simulate anything behind the start
     * menu.
     */
    private boolean running = false;
    /**
     * Set by Esc and the pause menu, and also set when the player's last cell is eaten, which
     * freezes the match behind the respawn button.
     */
    private boolean paused = false;
    /**
     * Recomputed at the top of every render, before updateGame, so steering, splitting and
     * ejecting all aim at the current cursor.
     */
    private float worldMouseX, worldMouseY;

    // Camera
    private float camPanX, camPanY;

    /**
     * Counts down in seconds each step; keyPressed only splits once it reaches zero or below.
     */
    private float splitCooldown = 0f;
    /**
     * Accumulates step time; maintainFoods resets it each time it passes 0.16 s.
     */
    private float foodRegenTimer = 0f;

    /**
     * Accumulates step time; spawnNewcomers resets it every 4.5 s.
     */
    private float newcomerTimer = 0f;

    /**
     * The food buckets are rebuilt every step. A 5200 × 3400 world at 120 units per bucket gives
     * 44 columns and 29 rows.
     */
    private final SpatialGrid<Food> foodGrid = new SpatialGrid<>(WORLD_WIDTH, WORLD_HEIGHT, 120);
    /**
     * The pellet buckets are rebuilt every step: 160 units per bucket gives 33 columns and 22
     * rows.
     */
    private final SpatialGrid<Ejected> ejectGrid = new SpatialGrid<>(WORLD_WIDTH, WORLD_HEIGHT, WORLD_GRID_STEP);

    /**
     * Sets up the view. Manual panning is switched off because autoZoomCamera writes the pan
     * target each step, while wheel zoom stays on between 0.65 and 2.60.
     */
    @Override
    public void init() {
        super.init();
        allowPan = false;
        allowZoom = true;
        clampWidgets = false;
        minZoom = 0.65f;
        maxZoom = 2.60f;
        targetZoomLevel = 1.20f;
        zoomSpeed = 10f;
        panSpeed = 12f;

        // Reseeding from the clock gives food, bot and virus layouts that differ between sessions.
        rng.setSeed(System.nanoTime());

        // World visuals
        gridVis = new WorldGrid();
        boundsVis = new WorldBounds();
        // The grid and bounds are added first and are the only world widgets resetMatch keeps.
        addWorldWidget(gridVis);
        addWorldWidget(boundsVis);

        // HUD
        leaderboard = new LeaderboardWidget();
        leaderboard.setSize(210, 150);

        miniMap = new MiniMapWidget();
        miniMap.setSize(200, 140);

        scoreLabel = new AnimatedButton.Builder().label("Mass: 0   Cells: 0").size(120, 26).centered(false).build();
        hintLabel = new AnimatedButton.Builder().label("Esc: pause | Space: split | W: eject").size(200, 24).centered(false).build();
        respawnButton = new AnimatedButton.Builder().label("Respawn").onClick(this::respawn).size(160, 26).build();
        // The respawn button stays hidden until resolveEatsFast finds the player has lost every
        // piece.
        respawnButton.setVisible(false);

        addHudWidget(scoreLabel, hintLabel, respawnButton, leaderboard, miniMap);

        // Menus
        startMenu = new StartMenu();
        pauseMenu = new PauseMenu();
        addHudWidget(startMenu, pauseMenu);
        // Opening state is the start menu with the game not running; Start or Esc begins the first
        // match.
        startMenu.show();
        pauseMenu.hide();

        // The HUD is placed once here and again on every resize.
        updateUiPositions();
    }

    /**
     * Simulation is driven from render, so the game advances only while the screen is drawn. delta
     * is treated as seconds and clamped in updateGame.
     */
    @Override
    public void render(IDrawContext context, int mouseX, int mouseY, float delta) {
        // screen->world for player aiming
        double[] wm = screenToWorld(mouseX, mouseY);
        // screenToWorld is inherited; the result is kept as floats for the steering math.
        worldMouseX = (float) wm[0];
        worldMouseY = (float) wm[1];

        if (running && !paused) {
            updateGame(delta);
        }

        // The label shows the player's summed mass but the size of allCells, so its "Cells" count
        // includes bots.
        float totalMass = 0f;
        for (Cell c : playerCells) totalMass += c.mass;

        scoreLabel.setMessage("Mass: " + (int) totalMass + "   Cells: " + allCells.size());
        leaderboard.updateWith(allCells);
        Cell focus = getPlayerFocus();
        // Passes the pan negated, and the minimap negates it again when it centers its view
        // rectangle.
        miniMap.updateWith(allCells, WORLD_WIDTH, WORLD_HEIGHT, zoomLevel, -panX, -panY, width, height, focus);
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        updateUiPositions();
    }

    /**
     * Stacks the score, hint and respawn widgets down the top-left corner in 28-pixel rows, pins
     * the leaderboard top-right and the minimap bottom-right, and recenters both menus.
     */
    private void updateUiPositions() {
        int pad = 8;
        scoreLabel.setPosition(pad, pad);
        hintLabel.setPosition(pad, pad + 28);
        respawnButton.setPosition(pad, pad + 56);
        leaderboard.setPosition(width - leaderboard.getWidth() - pad, pad);
        miniMap.setPosition(width - miniMap.getWidth() - pad, height - miniMap.getHeight() - pad);
        startMenu.center(this);
        pauseMenu.center(this);
    }

    /**
     * Used by the Start button and by Esc before the first match. Only the button copies the
     * slider values into BOT_COUNT and TARGET_FOODS first; Esc starts with the current values.
     */
    private void startGame() {
        running = true;
        paused = false;
        startMenu.hide();
        pauseMenu.hide();
        resetMatch();
    }

    /**
     * Ignored until a match has started; it otherwise unpauses and builds a fresh match just like
     * Restart.
     */
    private void respawn() {
        if (!running) return;
        paused = false;
        pauseMenu.hide();
        resetMatch();
        respawnButton.setVisible(false);
    }

    /**
     * Tears down every world entity and builds a new match: food first, then viruses, then the
     * bots, then the player at the world center with the camera snapped onto it.
     */
    private void resetMatch() {
        // Clear (keep grid, bounds, HUD, UI)
        for (Widget w : new ArrayList<>(worldWidgets)) {
            // The background grid and bounds survive; every cell, food, pellet and virus widget is
            // removed.
            if (w == gridVis || w == boundsVis) continue;
            removeWorldWidget(w);
        }

        allCells.clear();
        bots.clear();
        playerCells.clear();
        for (Food f : foods) removeWorldWidget(f);
        for (Ejected ej : ejected) removeWorldWidget(ej);
        for (Virus v : viruses) removeWorldWidget(v);
        foods.clear();
        ejected.clear();
        viruses.clear();

        // Food and viruses are spawned before the cells, so they sit earlier in the world widget
        // order.
        spawnFoods(TARGET_FOODS);
        spawnViruses(INITIAL_VIRUSES);

        // Bots with HSB bright random colors
        for (int i = 0; i < BOT_COUNT; i++) {
            // Bots start anywhere in the world, with no spacing from each other or from the
            // player.
            float x = rng.nextFloat() * WORLD_WIDTH;
            float y = rng.nextFloat() * WORLD_HEIGHT;
            float mass;
            // Mass tiers by index: with 22 bots, i < 4.4 takes bots 0–4 at 200–380 mass, i < 13.2
            // takes bots 5–13 at 60–180, and bots 14–21 get 22–60.
            if (i < BOT_COUNT * 0.2f) mass = 200f + rng.nextFloat() * 180f;
            else if (i < BOT_COUNT * 0.6f) mass = 60f + rng.nextFloat() * 120f;
            else mass = 22f + rng.nextFloat() * 38f;

            int rgb = randomBrightRGB();
            // randomBrightRGB returns RGB without alpha, so full opacity is ORed in before the
            // accent is built.
            Accent a = Accent.fromBaseColor("bot" + i, 0xFF000000 | rgb);
            // Team 10+i gives each starting bot its own team, so bots can eat each other as well
            // as the player.
            Cell b = new Cell(10 + i, randomBotName(), x, y, mass, a, false);
            b.brain = new Brain();
            // Bravery runs from 0.55 to 0.95 and lowers how often decideBot flees; wanderPeriod
            // runs from 1.4 to 2.5 s and sets how long food and wander targets last.
            b.brain.bravery = 0.55f + rng.nextFloat() * 0.4f;
            b.brain.wanderPeriod = 1.4f + rng.nextFloat() * 1.1f;
            bots.add(b);
            allCells.add(b);
            addWorldWidget(b);
        }

        // Player
        int prgb = randomBrightRGB();
        // The player gets a random bright color each match and is highlighted through the selected
        // flag passed to Cell.
        Accent pal = Accent.fromBaseColor("player", 0xFF000000 | prgb);
        // (2600, 1700) is the center of the 5200 × 3400 world; the starting mass of 52 gives a
        // radius of about 26.
        Cell p = new Cell(PLAYER_TEAM, startMenu.playerName, 2600, 1700, 52f, pal, true);
        playerCells.add(p);
        allCells.add(p);
        addWorldWidget(p);

        // Pan is the screen half-size minus the world position: on an 800-wide screen, 400 − 2600
        // = −2200. Setting both the current and the target pan avoids a glide from the old view.
        camPanX = width / 2f - p.cx;
        camPanY = height / 2f - p.cy;
        targetPanX = camPanX;
        targetPanY = camPanY;

        // Timers restart so that a leftover split cooldown or food or newcomer timer does not
        // carry into the new match.
        splitCooldown = 0f;
        foodRegenTimer = 0f;
        newcomerTimer = 0f;
    }

    /**
     * Advances the whole game by one step; the order of the calls below decides who eats what
     * within a step.
     */
    private void updateGame(float delta) {
        // dt is clamped to [0, 0.0333], so a long frame simulates at most about 1/30 s and cells
        // cannot jump past each other or a wall.
        float dt = Math.min(0.0333f, Math.max(0f, delta));

        // May go below zero; keyPressed only checks for <= 0.
        if (splitCooldown > 0f) splitCooldown -= dt;

        // Steering runs before integration so that this step's acceleration moves the cells this
        // step.
        steerPlayer(dt);
        steerBots(dt);

        // Cell integration: age, boost decay, friction, movement, wall clamp, then syncing the
        // widget bounds.
        for (Cell c : allCells) {
            c.age += dt;
            // The boost decays by a factor of 0.30 per second, independent of frame rate: starting
            // from 0.90 it is 0.27 after 1 s and is cut to zero after about 3.2 s, when it falls
            // below 0.02.
            if (c.splitBoost > 0f) {
                c.splitBoost *= (float) Math.pow(0.30f, dt);
                if (c.splitBoost < 0.02f) c.splitBoost = 0f;
            }
            // Friction is applied before the position update, so this step's velocity is already
            // damped.
            c.vx *= FRICTION;
            c.vy *= FRICTION;
            c.cx += c.vx * dt;
            c.cy += c.vy * dt;

            // Each wall test keeps the whole disk inside the world and reflects the velocity at
            // 35%, so a cell hitting a wall at 100 units/s comes back at 35.
            if (c.cx - c.radius < 0) {
                c.cx = c.radius;
                c.vx *= -0.35f;
            }
            if (c.cy - c.radius < 0) {
                c.cy = c.radius;
                c.vy *= -0.35f;
            }
            if (c.cx + c.radius > WORLD_WIDTH) {
                c.cx = WORLD_WIDTH - c.radius;
                c.vx *= -0.35f;
            }
            if (c.cy + c.radius > WORLD_HEIGHT) {
                c.cy = WORLD_HEIGHT - c.radius;
                c.vy *= -0.35f;
            }
            // Copies the simulated center and radius into the widget position and size used for
            // drawing.
            c.refreshBounds();
        }

        // Pellets use the same scheme but keep their own friction and bounce back harder, at 55%.
        for (Ejected ej : ejected) {
            ej.vx *= PELLET_FRICTION;
            ej.vy *= PELLET_FRICTION;
            ej.x += ej.vx * dt;
            ej.y += ej.vy * dt;
            if (ej.x - ej.r < 0) {
                ej.x = ej.r;
                ej.vx *= -0.55f;
            }
            if (ej.y - ej.r < 0) {
                ej.y = ej.r;
                ej.vy *= -0.55f;
            }
            if (ej.x + ej.r > WORLD_WIDTH) {
                ej.x = WORLD_WIDTH - ej.r;
                ej.vx *= -0.55f;
            }
            if (ej.y + ej.r > WORLD_HEIGHT) {
                ej.y = WORLD_HEIGHT - ej.r;
                ej.vy *= -0.55f;
            }
            // Without this the pellet's widget would stay drawn where it was spawned.
            ej.refreshBounds();
        }

        // Food and pellets are eaten before the cell-versus-cell check, so mass gained this step
        // already counts toward eating another cell; viruses come last, so a cell that grows past
        // 90 mass this step can pop at once.
        eatFoodsFast();
        eatEjectedFast();
        resolveEatsFast();
        interactViruses(); // feed viruses & pop big cells

        // Food regrowth and newcomer bots run after eating, so they cannot be eaten in the step
        // they appear.
        maintainFoods(dt);
        spawnNewcomers(dt);

        // The camera runs last so that it frames the positions produced by this step.
        autoZoomCamera(dt); // <- situational/smooth zoom fitting all player pieces
    }

    /**
     * Fits the bounding box of all player pieces plus a margin on screen, eases the zoom toward
     * that fit, and eases the pan toward the mass-weighted center of the pieces.
     */
    private void autoZoomCamera(float dt) {
        // compute bbox of player pieces
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        // The box starts at ±infinity; the empty-list return below keeps those values from
        // reaching the zoom math, and it leaves the camera still after the player dies.
        float largestR = 0f;
        if (playerCells.isEmpty()) return;
        for (Cell c : playerCells) {
            if (c.radius > largestR) largestR = c.radius;
            float l = c.cx - c.radius, r = c.cx + c.radius;
            float t = c.cy - c.radius, b = c.cy + c.radius;
            if (l < minX) minX = l;
            if (r > maxX) maxX = r;
            if (t < minY) minY = t;
            if (b > maxY) maxY = b;
        }
        // Worked example: one piece of radius 40 gives a margin of 130 and spans of 80 + 260 =
        // 340. On an 800 × 450 screen the fits are 2.35 and 1.32, so desired is 1.32; with a GUI
        // scale of 2 it becomes 0.66, which is inside [0.65, 2.60].
        float margin = 120f + largestR * 0.25f;
        float spanW = (maxX - minX) + margin * 2f;
        float spanH = (maxY - minY) + margin * 2f;

        // compute desired zoom so everything fits
        float fitZoomW = (float) width / Math.max(1f, spanW);
        // The spans are floored at 1 to guard the division.
        float fitZoomH = (float) height / Math.max(1f, spanH);
        float desired = Math.min(fitZoomW, fitZoomH);
        // factor in GUI scale to avoid over-zooming on higher scales
        float gui = Math.max(0.5f, getScale());
        // The GUI scale is read from getScale and floored at 0.5; dividing by it keeps the world
        // area shown similar across interface scales.
        desired *= (1.0f / gui); // compensate to world-space occupancy
        desired = Math.clamp(desired, minZoom, maxZoom);

        // smooth to it
        targetZoomLevel += (desired - targetZoomLevel) * (6.5f * dt);

        // Smooth pan to center of mass with small dead-zone (reduces jitter)
        float cx = 0, cy = 0, m = 0;
        // Each piece's center is weighted by its mass, so the view follows the heaviest pieces.
        for (Cell c : playerCells) {
            cx += c.cx * c.mass;
            cy += c.cy * c.mass;
            m += c.mass;
        }
        // Guards the division; when the total mass is not positive the first piece's center is
        // used.
        if (m > 0f) {
            cx /= m;
            cy /= m;
        } else {
            cx = playerCells.getFirst().cx;
            cy = playerCells.getFirst().cy;
        }
        // Dead zone in pan units, for example 8 / 1.2 ≈ 6.7 at zoom 1.2 and GUI scale 1. Smaller
        // offsets are left alone so the view does not jitter.
        float guiDead = 8f / Math.max(0.6f, zoomLevel) * (1.0f / gui); // small dead zone
        float desiredPX = width / 2f - cx;
        float desiredPY = height / 2f - cy;
        // Each axis closes 7·dt of its gap per step, at most about 23% at the clamped dt.
        if (Math.abs(desiredPX - camPanX) > guiDead) camPanX += (desiredPX - camPanX) * (7f * dt);
        if (Math.abs(desiredPY - camPanY) > guiDead) camPanY += (desiredPY - camPanY) * (7f * dt);
        // Writes the result into the inherited pan target so the base screen's own pan easing
        // follows this camera.
        targetPanX = camPanX;
        targetPanY = camPanY;
    }

    /**
     * Each piece accelerates toward the cursor on its own, at 1.05 × its mass-based speed.
     */
    private void steerPlayer(float dt) {
        for (Cell c : playerCells) {
            float dx = worldMouseX - c.cx, dy = worldMouseY - c.cy;
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            // Skipped when the cursor sits on the piece's center, where the direction would be
            // undefined.
            if (d > 0.0001f) {
                float spd = speedForCell(c);
                float k = 1.05f;
                c.vx += (dx / d) * spd * k * dt;
                c.vy += (dy / d) * spd * k * dt;
            }
        }
        // Merging starts only once every piece is older than MERGE_DELAY.
        if (canMergePlayer()) mergePlayer(dt);
    }

    /**
     * Moves every bot toward its brain's target and calls decideBot each time the brain's timer
     * runs out.
     */
    private void steerBots(float dt) {
        for (Cell b : bots) {
            // Pieces created by virusPop have no brain, so one is created with default values the
            // first time they are steered.
            if (b.brain == null) b.brain = new Brain();
            b.brain.timer -= dt;
            // The timer value set by decideBot controls how often the bot re-plans; fleeing sets
            // 0.45 s, so a fleeing bot reacts quickly.
            if (b.brain.timer <= 0) decideBot(b);

            float dx = b.brain.tx - b.cx, dy = b.brain.ty - b.cy;
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            if (d > 0.001f) {
                // speedMul lets fleeing (×1.20) and virus avoidance (×1.05) go faster than normal.
                float spd = speedForCell(b) * b.brain.speedMul;
                b.vx += (dx / d) * spd * dt;
                b.vy += (dy / d) * spd * dt;
            }
        }
    }

    /**
     * Picks a bot's next target. It flees the strongest threat (chance depends on bravery),
     * otherwise chases the best prey, otherwise heads for a random food or wanders; near a virus,
     * a food or wander target is replaced by a point away from it.
     */
    private void decideBot(Cell b) {
        // The sensing range grows with the bot's size.
        float aware = BOT_AWARE_RADIUS + b.radius * 0.6f;
        Cell bestThreat = null;
        float bestThreatScore = 0f;
        Cell bestPrey = null;
        float bestPreyScore = 0f;

        // Compares squared distances first and only takes a square root for cells inside the
        // range.
        for (Cell o : allCells) {
            if (o == b) continue;
            float dx = o.cx - b.cx, dy = o.cy - b.cy;
            float dist2 = dx * dx + dy * dy;
            if (dist2 > aware * aware) continue;
            float dist = (float) Math.sqrt(dist2);

            // Threat score is the mass ratio divided by distance/100, floored at 1: a cell twice
            // as heavy 300 units away scores 2 / 3 ≈ 0.67, and within 100 units the score is the
            // plain ratio.
            if (o.mass > b.mass * EAT_RATIO) {
                float score = (o.mass / Math.max(1f, b.mass)) / Math.max(1f, dist * 0.01f);
                if (score > bestThreatScore) {
                    bestThreatScore = score;
                    bestThreat = o;
                }
            } else if (b.mass > o.mass * EAT_RATIO && o.team != b.team) {
                // Prey must belong to another team. Its distance is scaled by 0.012 per unit, so
                // prey loses score faster with distance than threats do.
                float score = (b.mass / Math.max(1f, o.mass)) / Math.max(1f, dist * 0.012f);
                if (score > bestPreyScore) {
                    bestPreyScore = score;
                    bestPrey = o;
                }
            }
        }

        // find the nearest virus
        boolean nearbyVirus = false;
        // The nearest virus is found by squared distance over all viruses, regardless of the
        // sensing range.
        Virus nearestVirus = null;
        float nvDist = Float.MAX_VALUE;
        for (Virus v : viruses) {
            float dx = v.x - b.cx, dy = v.y - b.cy;
            float d2 = dx * dx + dy * dy;
            if (d2 < nvDist) {
                nvDist = d2;
                nearestVirus = v;
            }
        }
        if (nearestVirus != null) {
            float d = (float) Math.sqrt(nvDist);
            // "Nearby" means within 2.8 × 32 = 89.6 units plus the bot's radius of the virus
            // center.
            if (d < VIRUS_RADIUS * 2.8f + b.radius) nearbyVirus = true;
        }

        // Flees only if a threat scores above 0.10 and a random roll beats bravery × 0.65; a bot
        // with bravery 0.8 flees on about 48% of such decisions.
        if (bestThreat != null && bestThreatScore > 0.10f && rng.nextFloat() > b.brain.bravery * 0.65f) {
            float dx = b.cx - bestThreat.cx, dy = b.cy - bestThreat.cy;
            float dist = (float) Math.sqrt(dx * dx + dy * dy);
            // Unit vector away from the threat, defaulting to +x when the two centers coincide.
            float nx = dist > 0.0001f ? dx / dist : 1f, ny = dist > 0.0001f ? dy / dist : 0f;
            // The escape point is 420 units away, clamped to the world; the short 0.45 s timer
            // makes the bot re-check soon.
            float tx = b.cx + nx * 420f, ty = b.cy + ny * 420f;
            b.brain.tx = Math.clamp(tx, 0, WORLD_WIDTH);
            b.brain.ty = Math.clamp(ty, 0, WORLD_HEIGHT);
            b.brain.timer = 0.45f;
            b.brain.speedMul = 1.20f;
            return;
        }

        // Aims where the prey will be after 0.28–0.40 s at its current velocity.
        if (bestPrey != null) {
            float lead = 0.28f + rng.nextFloat() * 0.12f;
            float tx = bestPrey.cx + bestPrey.vx * lead;
            float ty = bestPrey.cy + bestPrey.vy * lead;
            b.brain.tx = Math.clamp(tx, 0, WORLD_WIDTH);
            b.brain.ty = Math.clamp(ty, 0, WORLD_HEIGHT);
            b.brain.timer = 0.55f + rng.nextFloat() * 0.35f;
            b.brain.speedMul = 1.0f;
            return;
        }

        // 80% of calm decisions target a random food anywhere in the world; the other 20% pick a
        // point within ±400 units of the bot.
        if (!foods.isEmpty() && rng.nextFloat() < 0.80f) {
            Food f = foods.get(rng.nextInt(foods.size()));
            b.brain.tx = f.x;
            b.brain.ty = f.y;
            b.brain.timer = b.brain.wanderPeriod * (0.6f + rng.nextFloat() * 0.3f);
            b.brain.speedMul = 1.0f;
        } else {
            float tx = (b.cx + rng.nextFloat() * 800 - 400), ty = (b.cy + rng.nextFloat() * 800 - 400);
            b.brain.tx = Math.clamp(tx, 0, WORLD_WIDTH);
            b.brain.ty = Math.clamp(ty, 0, WORLD_HEIGHT);
            b.brain.timer = b.brain.wanderPeriod;
            b.brain.speedMul = 1.0f;
        }

        // Reached only when the bot neither fled nor chased; it overrides the food or wander
        // target with a point 300 units away from the nearest virus.
        if (nearbyVirus) {
            // drift away a bit from viruses to avoid pop
            float dx = b.cx - nearestVirus.x, dy = b.cy - nearestVirus.y;
            // If the bot sits exactly on the virus center, it moves away along +x.
            float dist = (float) Math.sqrt(dx * dx + dy * dy);
            float nx = dist > 0.0001f ? dx / dist : 1f, ny = dist > 0.0001f ? dy / dist : 0f;
            float tx = b.cx + nx * 300f, ty = b.cy + ny * 300f;
            b.brain.tx = Math.clamp(tx, 0, WORLD_WIDTH);
            b.brain.ty = Math.clamp(ty, 0, WORLD_HEIGHT);
            b.brain.timer = 0.35f;
            b.brain.speedMul = 1.05f;
        }
    }

    /**
     * Needs at least two pieces, all older than MERGE_DELAY.
     */
    private boolean canMergePlayer() {
        if (playerCells.size() < 2) return false;
        for (Cell c : playerCells) if (c.age < MERGE_DELAY) return false;
        return true;
    }

    /**
     * Two passes: every pair of pieces pulls together at 22 units/s² each, then pairs whose
     * centers are close enough merge into the heavier one, or into the earlier one on equal mass.
     * Mass is summed in full and the survivor keeps its own age.
     */
    private void mergePlayer(float dt) {
        float pull = 22f;
        for (int i = 0; i < playerCells.size(); i++) {
            Cell a = playerCells.get(i);
            for (int j = i + 1; j < playerCells.size(); j++) {
                Cell b = playerCells.get(j);
                float dx = b.cx - a.cx, dy = b.cy - a.cy;
                float d2 = dx * dx + dy * dy;
                float d = (float) Math.sqrt(Math.max(1e-6f, d2));
                float nx = dx / d, ny = dy / d;
                a.vx += nx * pull * dt;
                a.vy += ny * pull * dt;
                b.vx -= nx * pull * dt;
                b.vy -= ny * pull * dt;
            }
        }
        // Merged pieces are collected and removed after the scan so the indexed loops stay valid;
        // the contains checks stop a piece from being absorbed twice.
        List<Cell> rem = new ArrayList<>();
        for (int i = 0; i < playerCells.size(); i++) {
            Cell a = playerCells.get(i);
            for (int j = i + 1; j < playerCells.size(); j++) {
                Cell b = playerCells.get(j);
                float dx = b.cx - a.cx, dy = b.cy - a.cy;
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                // Merge distance, for example 0.55 × 30 = 16.5 when the smaller piece has radius
                // 30, and never less than 10.
                float req = Math.max(10f, Math.min(a.radius, b.radius) * MERGE_CORE_FACTOR);
                if (d < req && !rem.contains(a) && !rem.contains(b)) {
                    if (a.mass >= b.mass) {
                        a.mass += b.mass;
                        a.recomputeRadius();
                        rem.add(b);
                    } else {
                        b.mass += a.mass;
                        b.recomputeRadius();
                        rem.add(a);
                    }
                }
            }
        }
        // Merged pieces leave all three places: playerCells, allCells and the world widgets.
        if (!rem.isEmpty()) for (Cell c : rem) {
            playerCells.remove(c);
            allCells.remove(c);
            removeWorldWidget(c);
        }
    }

    // eating
    private void eatFoodsFast() {
        // The grid is rebuilt from the current food list every step because food is added and
        // removed between steps.
        foodGrid.clear();
        for (Food f : foods) foodGrid.add(f, f.x, f.y, f.r);

        // Eaten food is collected first and removed after every cell has been checked. Cells
        // earlier in allCells get first claim on contested food.
        List<Food> toRemove = new ArrayList<>();
        for (Cell c : allCells) {
            // A food is eaten when its center lies within the cell radius plus 3.2. The reach is
            // fixed per cell before the scan, so growth within this step counts from the next
            // step.
            float r = c.radius + 3.2f;
            float r2 = r * r;
            // Column and row ranges are clamped by the grid, so cells near the walls only scan
            // buckets that exist.
            int minCx = foodGrid.colAt(c.cx - r), maxCx = foodGrid.colAt(c.cx + r);
            int minCy = foodGrid.rowAt(c.cy - r), maxCy = foodGrid.rowAt(c.cy + r);

            for (int gy = minCy; gy <= maxCy; gy++) for (int gx = minCx; gx <= maxCx; gx++) {
                List<Food> bucket = foodGrid.bucket(gx, gy);
                if (bucket == null) continue;
                for (int i = bucket.size() - 1; i >= 0; i--) {
                    Food f = bucket.get(i);
                    float dx = f.x - c.cx, dy = f.y - c.cy;
                    if (dx * dx + dy * dy <= r2) {
                        // a food may sit in several buckets; count it only once
                        if (!toRemove.contains(f)) {
                            toRemove.add(f);
                            c.mass += FOOD_MASS;
                            c.recomputeRadius();
                        }
                    }
                }
            }
        }
        // Removes the food from both the list and the world widgets.
        if (!toRemove.isEmpty()) for (Food f : toRemove) {
            foods.remove(f);
            removeWorldWidget(f);
        }
    }

    /**
     * Same pattern as eatFoodsFast, for pellets, with a reach of radius + 2.8.
     */
    private void eatEjectedFast() {
        ejectGrid.clear();
        for (Ejected ej : ejected) ejectGrid.add(ej, ej.x, ej.y, ej.r);

        List<Ejected> toRemove = new ArrayList<>();
        for (Cell c : allCells) {
            // A pellet is ejected 6 units beyond its piece's rim and flies outward, so it starts
            // outside this reach and is not swallowed back at once.
            float r = c.radius + PELLET_RADIUS * 0.7f;
            float r2 = r * r;
            int minCx = ejectGrid.colAt(c.cx - r), maxCx = ejectGrid.colAt(c.cx + r);
            int minCy = ejectGrid.rowAt(c.cy - r), maxCy = ejectGrid.rowAt(c.cy + r);

            for (int gy = minCy; gy <= maxCy; gy++) for (int gx = minCx; gx <= maxCx; gx++) {
                List<Ejected> bucket = ejectGrid.bucket(gx, gy);
                if (bucket == null) continue;
                for (int i = bucket.size() - 1; i >= 0; i--) {
                    Ejected ej = bucket.get(i);
                    float dx = ej.x - c.cx, dy = ej.y - c.cy;
                    if (dx * dx + dy * dy <= r2) {
                        // a pellet may sit in several buckets; count it only once
                        if (!toRemove.contains(ej)) {
                            toRemove.add(ej);
                            // The eater gains the pellet's mass. Any cell can eat it, including
                            // another piece of the player that ejected it.
                            c.mass += ej.mass;
                            c.recomputeRadius();
                        }
                    }
                }
            }
        }
        if (!toRemove.isEmpty()) for (Ejected ej : toRemove) {
            ejected.remove(ej);
            removeWorldWidget(ej);
        }
    }

    /**
     * Checks every unordered pair of cells on different teams. When their circles overlap and one
     * can engulf the other, the eater gains 99.5% of the victim's mass; victims are removed after
     * the scan.
     */
    private void resolveEatsFast() {
        List<Cell> toRemove = new ArrayList<>();
        for (int i = 0; i < allCells.size(); i++) {
            Cell a = allCells.get(i);
            for (int j = i + 1; j < allCells.size(); j++) {
                Cell b = allCells.get(j);
                // Cells already marked as eaten this step can neither eat nor be eaten again.
                if (a.team == b.team || toRemove.contains(a) || toRemove.contains(b)) continue;

                float dx = b.cx - a.cx, dy = b.cy - a.cy;
                float dist = (float) Math.sqrt(dx * dx + dy * dy);
                // Pairs whose circles do not overlap are skipped before the engulf test.
                if (dist >= a.radius + b.radius) continue;

                boolean aEat = canEngulf(a, b, dist);
                boolean bEat = canEngulf(b, a, dist);
                // If both directions qualify, the strictly heavier cell wins.
                if (aEat && bEat) {
                    if (a.mass > b.mass) bEat = false;
                    else aEat = false;
                }

                if (aEat) {
                    // Example: a 200-mass cell eating a 100-mass cell ends at 299.5.
                    a.mass += b.mass * 0.995f;
                    a.recomputeRadius();
                    if (!toRemove.contains(b)) toRemove.add(b);
                } else if (bEat) {
                    b.mass += a.mass * 0.995f;
                    b.recomputeRadius();
                    if (!toRemove.contains(a)) toRemove.add(a);
                }
            }
        }
        // Whether the victim was a player piece is read before the lists change. Losing the last
        // player piece pauses the game and shows the respawn button without opening the pause
        // menu.
        if (!toRemove.isEmpty()) for (Cell c : toRemove) {
            boolean wasPlayer = playerCells.contains(c);
            allCells.remove(c);
            bots.remove(c);
            playerCells.remove(c);
            removeWorldWidget(c);
            if (wasPlayer && playerCells.isEmpty()) {
                paused = true;
                respawnButton.setVisible(true);
            }
        }
    }

    /**
     * Runs in two phases: pellets touching viruses are consumed and counted as feed, creating new
     * viruses at the threshold; then cells over 90 mass touching any virus pop. Viruses are never
     * removed.
     */
    private void interactViruses() {
        // Feed virus: any pellet fed to any virus -> increment counter; on threshold, virus pops, sending out a new virus
        List<Ejected> eaten = new ArrayList<>();
        // New viruses are collected and added after the feed loop, so they cannot be fed in the
        // step they appear.
        List<Virus> spawned = new ArrayList<>();

        for (Ejected ej : ejected) {
            for (Virus v : viruses) {
                float dx = ej.x - v.x, dy = ej.y - v.y;
                float d2 = dx * dx + dy * dy;
                float rr = ej.r + VIRUS_RADIUS;
                // Contact means center distance at most pellet radius + 32, which is 36 for a
                // standard pellet.
                if (d2 <= rr * rr) {
                    // feed
                    v.feed += ej.mass;
                    // Every standard pellet adds 7 feed, so the fifth pellet reaches the threshold
                    // of 35 exactly and the counter resets to zero.
                    eaten.add(ej);
                    // pop at threshold
                    if (v.feed >= VIRUS_FEED_THRESHOLD) {
                        v.feed = 0f;
                        // spawn a new virus beyond the fed one, in the feeding direction
                        float len = (float) Math.sqrt(dx * dx + dy * dy);
                        // (nx, ny) points from the virus center to the pellet, defaulting to +x
                        // when they coincide.
                        float nx = len > 1e-3f ? dx / len : 1f;
                        float ny = len > 1e-3f ? dy / len : 0f;
                        // The new virus is placed 3.2 × 32 = 102.4 units out on the side the
                        // pellet touched, and clamped to stay 40 units inside every wall.
                        float sx = v.x + nx * (VIRUS_RADIUS * 3.2f);
                        float sy = v.y + ny * (VIRUS_RADIUS * 3.2f);
                        Virus nv = new Virus(Math.clamp(sx, 40, WORLD_WIDTH - 40), Math.clamp(sy, 40, WORLD_HEIGHT - 40));
                        spawned.add(nv);
                    }
                }
            }
        }
        // Consumed pellets leave both the pellet list and the world widgets.
        if (!eaten.isEmpty()) for (Ejected ej : eaten) {
            ejected.remove(ej);
            removeWorldWidget(ej);
        }
        // New viruses join the list before the cell check below, so they can pop cells in this
        // same step.
        if (!spawned.isEmpty()) for (Virus nv : spawned) {
            viruses.add(nv);
            addWorldWidget(nv);
        }

        // Cell vs virus: large cells pop into many pieces
        List<Cell> toSplit = new ArrayList<>();
        // A cell touches a virus when its center is closer than its radius plus 19.2 (0.6 × 32).
        // It is listed once for each virus it touches, and each listing pops it again.
        for (Cell c : allCells) {
            for (Virus v : viruses) {
                float dx = c.cx - v.x, dy = c.cy - v.y;
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                if (d < c.radius + VIRUS_RADIUS * 0.6f) {
                    // virus pop only for big enough cells
                    if (c.mass > 90f) toSplit.add(c);
                }
            }
        }
        // virusPop runs after the scan because it appends to allCells.
        if (!toSplit.isEmpty()) for (Cell c : toSplit) virusPop(c);
    }

    /**
     * The big cell must outweigh the small one by more than EAT_RATIO and cover most of it: the
     * center distance has to be below big.radius − 0.3 × small.radius, for example under 44 for
     * radii 50 and 20.
     */
    private boolean canEngulf(Cell big, Cell small, float dist) {
        if (big.mass <= small.mass * EAT_RATIO) return false;
        float coreGate = big.radius - small.radius * 0.30f;
        return dist < coreGate;
    }

    // food system
    private void maintainFoods(float dt) {
        // Every 0.16 s it adds up to 32 food toward TARGET_FOODS, which is at most about 200 food
        // per second.
        foodRegenTimer += dt;
        if (foodRegenTimer >= 0.16f) {
            foodRegenTimer = 0f;
            int deficit = TARGET_FOODS - foods.size();
            if (deficit > 0) spawnFoods(Math.min(32, deficit));
        }
    }

    /**
     * Every 4.5 s it adds at most one bot of 22–48 mass, placed 80 units in from a random wall,
     * and only while the bot count is below BOT_COUNT.
     */
    private void spawnNewcomers(float dt) {
        newcomerTimer += dt;
        if (newcomerTimer >= 4.5f) {
            newcomerTimer = 0f;
            // bots also contains bot pieces from virus pops, so those pieces count toward the cap.
            if (bots.size() < BOT_COUNT) {
                float m = 22f + rng.nextFloat() * 26f;
                float x, y;
                float edge = 80f;
                // The first coin picks the left or right wall versus the top or bottom wall; the
                // second coin picks which one of the pair.
                if (rng.nextBoolean()) {
                    x = rng.nextBoolean() ? edge : WORLD_WIDTH - edge;
                    y = rng.nextFloat() * WORLD_HEIGHT;
                } else {
                    x = rng.nextFloat() * WORLD_WIDTH;
                    y = rng.nextBoolean() ? edge : WORLD_HEIGHT - edge;
                }
                int rgb = randomBrightRGB();
                Accent a = Accent.fromBaseColor("new" + System.nanoTime(), 0xFF000000 | rgb);
                // The team is drawn from 10–1009, so a newcomer can share a team with an existing
                // bot and the two will not eat each other.
                Cell b = new Cell(10 + rng.nextInt(1000), randomBotName(), x, y, m, a, false);
                b.brain = new Brain();
                b.brain.bravery = 0.5f + rng.nextFloat() * 0.4f;
                b.brain.wanderPeriod = 1.2f + rng.nextFloat() * 1.3f;
                bots.add(b);
                allCells.add(b);
                addWorldWidget(b);
            }
        }
    }

    /**
     * Places food uniformly across the world with radii of 2.8–5.0; the radius only sizes the dot,
     * since each food is worth FOOD_MASS.
     */
    private void spawnFoods(int count) {
        for (int i = 0; i < count; i++) {
            float x = rng.nextFloat() * WORLD_WIDTH;
            float y = rng.nextFloat() * WORLD_HEIGHT;
            float r = 2.8f + rng.nextFloat() * 2.2f;
            int rgb = randomBrightRGB();
            Accent a = Accent.fromBaseColor("food" + System.nanoTime() + i, 0xFF000000 | rgb);
            Food f = new Food(x, y, r, a);
            foods.add(f);
            addWorldWidget(f);
        }
    }

    private void spawnViruses(int count) {
        for (int i = 0; i < count; i++) {
            // Viruses are kept at least 120 units away from every wall.
            float x = 120 + rng.nextFloat() * (WORLD_WIDTH - 240);
            float y = 120 + rng.nextFloat() * (WORLD_HEIGHT - 240);
            Virus v = new Virus(x, y);
            viruses.add(v);
            addWorldWidget(v);
        }
    }

    // utility
    private float speedForCell(Cell c) {
        // Speed falls with mass as mass^-0.31, with mass floored at 12: mass 12 gives about 167
        // and mass 400 gives about 56.
        float s = BASE_SPEED * (float) Math.pow(Math.max(12.0, c.mass), -0.31);
        // An active split boost raises speed, up to ×1.90 right after a split.
        s *= (1f + c.splitBoost);
        return s;
    }

    /**
     * Returns the heaviest player piece, the first one on ties, or null when the player has no
     * pieces.
     */
    private Cell getPlayerFocus() {
        if (playerCells.isEmpty()) return null;
        Cell largest = playerCells.getFirst();
        for (Cell c : playerCells) if (c.mass > largest.mass) largest = c;
        return largest;
    }

    /**
     * Hue is random over the whole wheel, saturation 0.70–1.0 and brightness 0.85–1.0. The alpha
     * byte is masked off, so callers add their own.
     */
    private int randomBrightRGB() {
        float h = rng.nextFloat();
        float s = 0.70f + rng.nextFloat() * 0.30f;
        float v = 0.85f + rng.nextFloat() * 0.15f;
        return Color.HSBtoRGB(h, s, v) & 0x00FFFFFF;
    }

    /**
     * Joins one of 15 prefixes with one of 15 suffixes, giving 225 combinations, so names can
     * repeat.
     */
    private String randomBotName() {
        String[] left = {"Nova", "Quark", "Ion", "Flux", "Echo", "Vex", "Zeta", "Astra", "Pulse", "Nyx", "Kiro", "Luna", "Orion", "Vanta", "Kova"};
        String[] right = {"Core", "Drift", "Void", "Prime", "Arc", "Node", "Ghost", "Loop", "Wave", "Bit", "Net", "Spark", "Bloom", "Ray", "Edge"};
        return left[rng.nextInt(left.length)] + right[rng.nextInt(right.length)];
    }

    // input (GLFW key codes: 256 Esc, 32 Space, 87 W, 258 Tab)
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Shift+Esc closes the overlay, Esc before the first match starts it, and Esc during a
        // match toggles pause together with the pause menu.
        if (keyCode == 256) {
            if(hasShiftDown()){
                ScreenManager.getInstance().removeOverlay(this);
                return true;
            }
            if (!running) {
                startGame();
                return true;
            }
            // After the player's last piece is eaten this toggle also clears the paused flag, and
            // the match keeps running with no player pieces until Respawn.
            paused = !paused;
            if (paused) pauseMenu.show();
            else pauseMenu.hide();
            return true;
        }
        // Space only splits during live play and after the cooldown; a press during the cooldown
        // falls through to the base screen.
        if (running && !paused && keyCode == 32 && splitCooldown <= 0f) {
            splitPlayerExponential();
            return true;
        }
        // W ejects on every press with no cooldown.
        if (running && !paused && keyCode == 87) {
            ejectFromPlayer();
            return true;
        }
        // Tab shows the leaderboard and the release hides it; the press still reaches the base
        // screen's handler.
        if (keyCode == 258) leaderboard.setVisible(true);
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        // The release is consumed here and not passed to the base screen.
        if (keyCode == 258) {
            leaderboard.setVisible(false);
            return true;
        }
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    /**
     * Ejects a pellet only from the heaviest piece, toward the cursor.
     */
    private void ejectFromPlayer() {
        if (playerCells.isEmpty()) return;
        Cell largest = getPlayerFocus();
        if (largest == null) return;
        // The piece must weigh more than 27 (7 + 20), so ejecting can never take it below 20.
        if (largest.mass <= PELLET_MASS + 20f) return;

        float dx = worldMouseX - largest.cx, dy = worldMouseY - largest.cy;
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        float nx = d > 0.0001f ? dx / d : 1f, ny = d > 0.0001f ? dy / d : 0f;

        // The pellet starts 6 units past the rim along the aim direction, outside the eat reach of
        // the piece that fired it.
        float sx = largest.cx + nx * (largest.radius + 6f);
        float sy = largest.cy + ny * (largest.radius + 6f);

        // The mass taken here goes into the pellet, so the total mass is kept.
        largest.mass -= PELLET_MASS;
        largest.recomputeRadius();

        // Ejected with theme color
        int rgb = ThemeManager.getAccent("nice").getAccentColor() & 0x00FFFFFF;
        // The pellet color comes from the "nice" theme accent, forced opaque.
        Accent a = Accent.fromBaseColor("pel" + System.nanoTime(), 0xFF000000 | rgb);
        Ejected ej = new Ejected(sx, sy, PELLET_RADIUS, PELLET_MASS, a);
        ej.vx = nx * PELLET_SPEED;
        ej.vy = ny * PELLET_SPEED;
        ejected.add(ej);
        addWorldWidget(ej);
    }

    // exponential splitting
    private void splitPlayerExponential() {
        // Nothing happens once the player already has MAX_PIECES pieces.
        if (playerCells.size() >= MAX_PIECES) return;

        // Pieces are split from a snapshot taken before the loop, so new halves do not split again
        // on the same press. Each press can therefore double the count, 1 → 2 → 4 → 8 → 16.
        List<Cell> base = new ArrayList<>(playerCells);
        List<Cell> created = new ArrayList<>();

        for (Cell piece : base) {
            // Stops as soon as existing plus new pieces would reach the cap.
            if (playerCells.size() + created.size() >= MAX_PIECES) break;
            // Pieces under 18 mass do not split.
            if (piece.mass < 18f) continue;

            float dx = worldMouseX - piece.cx, dy = worldMouseY - piece.cy;
            float dist = (float) Math.sqrt(dx * dx + dy * dy);
            float nx = dist > 0.0001f ? dx / dist : 1f, ny = dist > 0.0001f ? dy / dist : 0f;

            // The piece keeps half its mass and the new piece gets the other half.
            float newMass = piece.mass * 0.5f;
            piece.mass = newMass;
            // Resetting age means merging waits a full MERGE_DELAY after the latest split, because
            // canMergePlayer requires every piece to be old enough.
            piece.age = 0f;
            piece.recomputeRadius();

            // The new piece appears just past the halved piece's rim toward the cursor and copies
            // its team, name and accent.
            Cell split = new Cell(piece.team, piece.name, piece.cx + nx * (piece.radius + 8f), piece.cy + ny * (piece.radius + 8f), newMass, piece.accentType, true);
            // Launch speed uses the radius after halving: a 100-mass piece becomes 50 with radius
            // ≈ 25.5, giving 1160 + 173.6 ≈ 1334. The speed is capped at 1680.
            float launch = 1160f + Math.min(520f, piece.radius * 6.8f);
            split.vx = nx * launch;
            split.vy = ny * launch;
            // The boost raises speedForCell for a few seconds after launch; the integration loop
            // in updateGame decays it.
            split.splitBoost = 0.90f;
            created.add(split);
        }

        if (!created.isEmpty()) {
            for (Cell c : created) {
                playerCells.add(c);
                allCells.add(c);
                addWorldWidget(c);
            }
            // The cooldown starts only when at least one piece actually split.
            splitCooldown = SPLIT_COOLDOWN;
        }
    }

    // virus pop
    private void virusPop(Cell c) {
        // The room left under MAX_PIECES is counted from playerCells for the player and by
        // scanning allCells for a bot team.
        int available = MAX_PIECES - (c.team == PLAYER_TEAM ? playerCells.size() : countTeamPieces(c.team));
        // Up to 8 new pieces per pop; a team already at the cap does not pop, and the cell keeps
        // its mass.
        int pieces = Math.min(available, 8);
        if (pieces <= 0) return;
        // Mass is divided into pieces + 1 equal shares, one of which stays with the original cell:
        // 180 mass with 8 pieces leaves nine cells of 20.
        float eachMass = c.mass / (pieces + 1);
        c.mass = eachMass;
        c.age = 0f;
        c.recomputeRadius();

        List<Cell> created = new ArrayList<>();
        for (int i = 0; i < pieces; i++) {
            // The pieces are spread at equal angles around the cell, 45° apart for 8 pieces.
            float ang = (float) (i * (2.0 * Math.PI / pieces));
            float nx = (float) Math.cos(ang), ny = (float) Math.sin(ang);
            // New pieces keep the team, name and accent, and are highlighted only if they belong
            // to the player; bot pieces get no brain here.
            Cell s = new Cell(c.team, c.name, c.cx + nx * (c.radius + 10f), c.cy + ny * (c.radius + 10f), eachMass, c.accentType, c.team == PLAYER_TEAM);
            // Launch speeds of 760–1000 are random, so the ring of pieces spreads unevenly.
            float launch = 760f + rng.nextFloat() * 240f;
            s.vx = nx * launch;
            s.vy = ny * launch;
            s.splitBoost = 0.85f;
            created.add(s);
        }
        // Each piece goes into allCells and the world widgets, plus playerCells or bots depending
        // on the team.
        for (Cell s : created) {
            allCells.add(s);
            addWorldWidget(s);
            if (c.team == PLAYER_TEAM) playerCells.add(s);
            else bots.add(s);
        }
    }

    /**
     * Linear scan of allCells counting members of one team.
     */
    private int countTeamPieces(int team) {
        int n = 0;
        for (Cell x : allCells) if (x.team == team) n++;
        return n;
    }

    // visuals
    private class WorldGrid extends Widget {
        /**
         * Covers the whole world; priority −10 places it below every other world widget.
         */
        public WorldGrid() {
            super(0, 0, (int) WORLD_WIDTH, (int) WORLD_HEIGHT, "");
            setPriority(-10);
        }

        @Override
        public void renderWidget(IDrawContext ctx, int mouseX, int mouseY, float delta) {
            // Theme colors are read on every draw, so a theme change shows up right away.
            int bg = ThemeManager.getColor(ThemeColor.innerBackground);
            int alt = ThemeManager.getColor(ThemeColor.inClickableBackground);
            // The mask keeps only the top four bits of the background color's alpha.
            ctx.fill(0, 0, (int) WORLD_WIDTH, (int) WORLD_HEIGHT, bg & 0xF0FFFFFF);

            // Grid lines use the clickable-background color with alpha capped at 0x40.
            int line = (alt & 0x40FFFFFF);
            // Lines are drawn every 160 units: 33 vertical lines from 0 to 5120 and 22 horizontal
            // lines from 0 to 3360.
            for (float x = 0; x <= WORLD_WIDTH; x += WORLD_GRID_STEP) {
                ctx.fill((int) x, 0, (int) x + 1, (int) WORLD_HEIGHT, line);
            }
            for (float y = 0; y <= WORLD_HEIGHT; y += WORLD_GRID_STEP) {
                ctx.fill(0, (int) y, (int) WORLD_WIDTH, (int) y + 1, line);
            }
        }
    }

    private class WorldBounds extends Widget {
        public WorldBounds() {
            super(0, 0, (int) WORLD_WIDTH, (int) WORLD_HEIGHT, "");
            // Priority −9 draws the bounds just above the grid.
            setPriority(-9);
        }

        @Override
        public void renderWidget(IDrawContext ctx, int mouseX, int mouseY, float delta) {
            int bc = ThemeManager.getColor(ThemeColor.elementBorder);
            int oc = ThemeManager.getColor(ThemeColor.globalOuterBorder);
            int f = ThemeManager.getColor(ThemeColor.innerBackground);
            // A translucent fill and faint borders frame the world with an 18-unit corner radius.
            ctx.fillRoundedRectWithBorders(0, 0, (int) WORLD_WIDTH, (int) WORLD_HEIGHT, 18f, f & 0x5FFFFFFF, (bc & 0x30FFFFFF), (oc & 0x30FFFFFF));
        }
    }

    // entities
    private static class Cell extends AnimatedWidget {
        /**
         * Team id used for friend-or-foe checks: 1 for the player, 10 and above for bots.
         */
        int team;
        String name;
        /**
         * (cx, cy) is the simulated center and the source of truth; the widget's own position and
         * size are only derived from it by refreshBounds.
         */
        float cx, cy, vx, vy, mass, radius;
        float age = 0f;
        float splitBoost = 0f;
        /**
         * Null for player pieces and for bot pieces created by virusPop until steerBots creates
         * one.
         */
        Brain brain;

        /**
         * Keeps only the theme accent for coloring and switches off elevation, hover and entrance
         * animations, since the widget is moved every step.
         */
        public Cell(int team, String name, float x, float y, float mass, Accent accent, boolean highlight) {
            super(0, 0, 0, 0, "");
            this.team = team;
            this.name = name;
            this.cx = x;
            this.cy = y;
            this.mass = mass;
            this.accentType = accent;
            this.animateElevation = false;
            this.enableHoverColors = false;
            this.roundedCorners = true;
            this.entranceAnimationEnabled = false;
            // The radius must be computed before refreshBounds, which sizes the widget from it.
            recomputeRadius();
            refreshBounds();
            this.selected = highlight;
        }

        /**
         * Convenience form that builds a fresh accent from a raw color.
         */
        public Cell(int team, String name, float x, float y, float mass, int fillRgb, boolean highlight) {
            this(team, name, x, y, mass, Accent.fromBaseColor("tmp" + System.nanoTime(), fillRgb), highlight);
        }

        void recomputeRadius() {
            // The radius grows with the square root of mass: 6.4 × √(mass/π). Mass 52 gives ≈ 26.0
            // and mass 200 gives ≈ 51.1, with mass floored at 1.
            radius = (float) Math.sqrt(Math.max(1f, mass) / Math.PI) * 6.4f;
            this.roundness = Math.max(10f, radius);
        }

        void refreshBounds() {
            // The widget is a square of side 2R around the center, with R at least 6 so tiny cells
            // stay visible; positions are truncated to int.
            int R = Math.max(6, Math.round(radius));
            setPosition((int) (cx - R), (int) (cy - R));
            setSize(R * 2, R * 2);
            this.roundness = Math.max(10f, R);
        }

        @Override
        protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
            // draw name + mass
            String label = name + " " + (int) mass;
            // The label is centered horizontally and placed 4 pixels above the vertical middle.
            int tw = TextRenderer.getTr().getWidth(label);
            int tc = ThemeManager.getColor(ThemeColor.text);
            // These locals shadow the cell's cx and cy fields and hold screen text coordinates.
            int cx = getX() + (getWidth() - tw) / 2;
            int cy = getY() + getHeight() / 2 - 4;
            ctx.drawText(label, cx, cy, tc, false);
        }
    }

    /**
     * Food never moves, so its widget bounds are set once in the constructor and never refreshed.
     */
    private static class Food extends AnimatedWidget {
        float x, y, r;

        public Food(float x, float y, float r, Accent accent) {
            super((int) (x - r), (int) (y - r), (int) (r * 2), (int) (r * 2), "");
            this.x = x;
            this.y = y;
            this.r = r;
            this.accentType = accent;
            this.animateElevation = false;
            this.enableHoverColors = false;
            this.roundedCorners = true;
            this.roundness = r;
            this.entranceAnimationEnabled = false;
            // Priority −1 draws food above viruses (−2) and below pellets (0).
            setPriority(-1);
        }

        @Override
        protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
            // dot only
        }
    }

    /**
     * A moving pellet. updateGame integrates x, y, vx and vy and then calls refreshBounds.
     */
    private static class Ejected extends AnimatedWidget {
        float x, y, r, mass, vx, vy;

        public Ejected(float x, float y, float r, float mass, Accent accent) {
            super((int) (x - r), (int) (y - r), (int) (r * 2), (int) (r * 2), "");
            this.x = x;
            this.y = y;
            this.r = r;
            this.mass = mass;
            this.accentType = accent;
            this.animateElevation = false;
            this.enableHoverColors = false;
            this.roundedCorners = true;
            this.roundness = r;
            this.entranceAnimationEnabled = false;
            setPriority(0);
        }

        /**
         * Pellet radius never changes; only the position moves.
         */
        void refreshBounds() {
            setPosition((int) (x - r), (int) (y - r));
            setSize((int) (r * 2), (int) (r * 2));
        }

        @Override
        protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        }
    }

    private static class Virus extends AnimatedWidget {
        /**
         * feed accumulates pellet mass until VIRUS_FEED_THRESHOLD, then interactViruses resets it
         * to zero.
         */
        float x, y, feed = 0f;

        /**
         * The virus takes the theme's "nice" accent at construction and its fixed 64-unit square
         * is centered on (x, y).
         */
        public Virus(float x, float y) {
            super((int) (x - VIRUS_RADIUS), (int) (y - VIRUS_RADIUS), (int) (VIRUS_RADIUS * 2), (int) (VIRUS_RADIUS * 2), "");
            this.x = x;
            this.y = y;
            this.roundedCorners = true;
            this.roundness = VIRUS_RADIUS;
            this.flat = false;
            this.animateElevation = false;
            this.enableHoverColors = false;
            this.accentType = ThemeManager.getAccent("nice");
            this.entranceAnimationEnabled = false;
            setPriority(-2);
        }

        @Override
        protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
            // spiky indicator
            int spikes = 8;
            // Body and ring colors come from the "nice" accent with alpha capped at 0xB0 and 0xC0.
            int core = ThemeManager.getAccent("nice").getAccentColor() & 0xB0FFFFFF;
            int ring = ThemeManager.getAccent("nice").getAccentHoverColor() & 0xC0FFFFFF;
            int cx = getX(), cy = getY(), w = getWidth(), h = getHeight();
            ctx.fillRoundedRectWithBorders(cx, cy, w, h, VIRUS_RADIUS, core, ring, ring);
            // spikes
            int s = 16, step = 19;
            // Eight 2×1 marks alternate between the top and bottom edges. Their x offsets are 16 +
            // (i × 19) % 64, which gives 16, 35, 54, 73, 28, 47, 66, 21.
            for (int i = 0; i < spikes; i++) {
                int px = cx + s + i * step % (Math.max(1, 2 * (int) VIRUS_RADIUS));
                int py = cy + ((i % 2 == 0) ? 2 : h - 3);
                ctx.fill(px, py, px + 2, py + 1, ring);
            }
        }
    }

    // UI widgets
    private static class LeaderboardWidget extends AnimatedWidget {
        /**
         * Holds the eight heaviest cells from the last update, rebuilt each frame.
         */
        private final List<Cell> top = new ArrayList<>();

        public LeaderboardWidget() {
            super(0, 0, 110, 150, "");
            animateElevation = false;
            enableHoverColors = false;
            this.flat = false;
        }

        /**
         * Copies all cells, sorts them by mass from high to low and trims the list to eight. Bot
         * and player pieces are ranked separately, even when they share a name.
         */
        public void updateWith(List<Cell> all) {
            top.clear();
            top.addAll(all);
            top.sort((a, b) -> Float.compare(b.mass, a.mass));
            while (top.size() > 8) top.removeLast();
        }

        @Override
        protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
            // The title is inset 6 pixels and each entry sits 14 pixels below the previous one.
            int tx = getX() + 6, ty = getY() + 6;
            int titleC = ThemeManager.getColor(ThemeColor.text);
            ctx.drawText("Leaderboard", tx, ty, titleC, false);

            int lineC = ThemeManager.getColor(ThemeColor.textDark);
            int y = ty + 14;
            for (int i = 0; i < top.size(); i++) {
                Cell c = top.get(i);
                String line = (i + 1) + ". " + c.name + "  " + (int) c.mass;
                ctx.drawText(line, tx, y, lineC, false);
                y += 14;
            }
        }
    }

    private static class MiniMapWidget extends AnimatedWidget {
        private final List<Cell> ref = new ArrayList<>();
        /**
         * A copy of the world size, zoom, pan and screen size from the last update, used to draw
         * the view rectangle.
         */
        private float ww, wh, zoom, panX, panY;
        private int sw, sh;

        public MiniMapWidget() {
            super(0, 0, 200, 140, "");
            animateElevation = false;
            this.flat = false;
        }

        /**
         * Called every frame from render with a fresh copy of all cells.
         */
        public void updateWith(List<Cell> cells, float ww, float wh, float zoom, float panX, float panY, int sw, int sh, Cell me) {
            ref.clear();
            ref.addAll(cells);
            this.ww = ww;
            this.wh = wh;
            this.zoom = zoom;
            this.panX = panX;
            this.panY = panY;
            this.sw = sw;
            this.sh = sh;
        }

        @Override
        protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
            // background
            int bg = ThemeManager.getColor(ThemeColor.innerBackground);
            int br = ThemeManager.getColor(ThemeColor.innerBorder);
            int ob = ThemeManager.getColor(ThemeColor.globalOuterBorder);
            ctx.fillRoundedRectWithBorders(getX(), getY(), getWidth(), getHeight(), 8f, bg, br, ob);

            // Scale from world units to the widget inset 6 pixels on each side: (200 − 12) / 5200
            // ≈ 0.036 horizontally.
            float sx = (getWidth() - 12f) / Math.max(1f, ww);
            float sy = (getHeight() - 12f) / Math.max(1f, wh);
            int gx = getX() + 6, gy = getY() + 6;

            int playerC = ThemeManager.getAccent("nice").getAccentColor();
            int botC = ThemeManager.getAccent("danger").getAccentColor();

            for (Cell c : ref) {
                int px = gx + (int) (c.cx * sx);
                int py = gy + (int) (c.cy * sy);
                // Dot size is 1 + 0.06 × radius, kept between 2 and 6 pixels: radius 50 gives 4.
                int size = Math.max(2, (int) Math.min(6f, 1f + c.radius * 0.06f));
                // Player pieces use the "nice" accent and every other team uses "danger".
                int col = c.team == PLAYER_TEAM ? playerC : botC;
                ctx.fill(px - size / 2, py - size / 2, px - size / 2 + size, py - size / 2 + size, col);
            }

            // view rect
            float vw = sw / Math.max(0.001f, zoom);
            // The view is the screen size divided by zoom, and its center is the negated stored
            // pan, which is the screen's own pan because render passed it negated.
            float vh = sh / Math.max(0.001f, zoom);
            float vcx = -panX, vcy = -panY;
            int rx = gx + (int) ((vcx - vw / 2f) * sx);
            int ry = gy + (int) ((vcy - vh / 2f) * sy);
            // The rectangle is at least 6 pixels on each side so it stays visible when zoomed far
            // in.
            int rw = Math.max(6, (int) (vw * sx));
            int rh = Math.max(6, (int) (vh * sy));
            int viewC = ThemeManager.getAccent("calm").getAccentHoverColor();
            Render.drawInnerBorder(ctx, rx, ry, rw, rh, viewC);
        }

        /**
         * drawBorder and drawBackground are emptied so the rounded frame drawn in drawContent is
         * the only frame.
         */
        @Override
        protected void drawBorder(IDrawContext ctx) {
        }

        @Override
        protected void drawBackground(IDrawContext ctx) {
        }
    }

    /**
     * Per-bot plan: target point (tx, ty), seconds until the next decision, speed multiplier, and
     * the two personality values set at spawn.
     */
    private static class Brain {
        float tx, ty;
        float timer = 0f;
        float speedMul = 1f;
        float bravery = 0.6f;
        float wanderPeriod = 2f;
    }

    // menus
    private class StartMenu extends PopupWidget {
        /**
         * Read by resetMatch for the player cell's name. Start replaces it with the trimmed text
         * field, or "You" when that is blank.
         */
        String playerName = "You";
        /**
         * Slider-backed values. They only reach BOT_COUNT and TARGET_FOODS when Start is pressed,
         * and keep their last setting while the menu is reopened through Settings.
         */
        int botsValue = BOT_COUNT;
        int foodsValue = TARGET_FOODS;

        public StartMenu() {
            super(0, 0, 480, 300, "Nebula Agar");
            minWidth = 360;
            minHeight = 230;

            var name = new TextInputWidget.Builder().text(playerName).placeholder("Player name").build();

            // The change callback must read its own slider, which does not exist until build
            // returns, so the slider is reached through a reference set just after building.
            final AtomicReference<DoubleSliderWidget> ref = new AtomicReference<>();
            // The slider's 0–1 value maps to 5–60 bots. The default 22 starts at (22 − 5) / 55 ≈
            // 0.31, and a value of 0.5 gives 5 + round(27.5) = 33.
            var botSlider = new DoubleSliderWidget.Builder().value((botsValue - 5) / 55.0).label("Bots").onChange(() -> {
                double v = ref.get().getValue();
                botsValue = 5 + (int) Math.round(v * 55);
            }).build();
            ref.set(botSlider);

            final AtomicReference<DoubleSliderWidget> ref2 = new AtomicReference<>();
            // Maps 0–1 to 300–1500 food; the default 900 starts exactly at 0.5.
            var foodSlider = new DoubleSliderWidget.Builder().value((foodsValue - 300) / 1200.0).label("Food").onChange(() -> {
                double v = ref2.get().getValue();
                foodsValue = 300 + (int) Math.round(v * 1200);
            }).build();
            ref2.set(foodSlider);

            var start = new AnimatedButton.Builder().label("Start").onClick(() -> {
                // The name is trimmed, and an empty result falls back to "You".
                playerName = name.getText().trim().isEmpty() ? "You" : name.getText().trim();
                // Start applies the values and builds a new match even if one is in progress, so
                // opening Settings from pause and pressing Start restarts with the new counts.
                BOT_COUNT = botsValue;
                TARGET_FOODS = foodsValue;
                startGame();
            }).build();

            clearRows();
            addRow("Player", List.of(name), 20, true, false);
            addRow("Bots", List.of(botSlider), 20, true, false);
            addRow("Food", List.of(foodSlider), 20, true, false);
            addRow("", List.of(start), 24, true, false);
        }

        /**
         * Both menus are recentered by updateUiPositions on init and on every resize.
         */
        void center(NebulaAgarOverlay s) {
            setPosition((s.width - getWidth()) / 2, (s.height - getHeight()) / 2);
        }
    }

    /**
     * The pause menu buttons clear paused and hide the menu, except Settings and Exit. Restart
     * rebuilds the match but does not re-read the slider values.
     */
    private class PauseMenu extends PopupWidget {
        public PauseMenu() {
            super(0, 0, 360, 220, "Paused");
            minWidth = 320;
            minHeight = 200;
            var resume = new AnimatedButton.Builder().label("Resume").onClick(() -> {
                paused = false;
                hide();
            }).build();
            var restart = new AnimatedButton.Builder().label("Restart").onClick(() -> {
                paused = false;
                hide();
                resetMatch();
            }).build();
            // Settings opens the start menu on top and leaves the pause menu showing; Start then
            // hides both.
            var settings = new AnimatedButton.Builder().label("Settings").onClick(() -> startMenu.show()).build();
            var quit = new AnimatedButton.Builder().label("Exit Overlay").onClick(() -> ScreenManager.getInstance().removeOverlay(NebulaAgarOverlay.this)).build();
            clearRows();
            addRow("", List.of(resume), 22, true, false);
            addRow("", List.of(restart), 22, true, false);
            addRow("", List.of(settings), 22, true, false);
            addRow("", List.of(quit), 22, true, false);
        }

        void center(NebulaAgarOverlay s) {
            setPosition((s.width - getWidth()) / 2, (s.height - getHeight()) / 2);
        }
    }

    // Spatial Grid
    private static class SpatialGrid<T> {
        /**
         * Uniform bucket grid over the world. An item is stored in every bucket its bounding
         * square touches, so one item can show up in several buckets.
         */
        private final float cell;
        private final int cols, rows;
        /**
         * One list per bucket in row-major order; all of them are created up front and reused
         * across clears.
         */
        private final List<T>[] buckets;

        @SuppressWarnings("unchecked")
        public SpatialGrid(float w, float h, float cell) {
            // Bucket size is floored at 16, and the world dimension is rounded up to a whole
            // number of buckets.
            this.cell = Math.max(16f, cell);
            this.cols = Math.max(1, (int) Math.ceil(w / this.cell));
            this.rows = Math.max(1, (int) Math.ceil(h / this.cell));
            // Java cannot create a generic array directly, so a raw ArrayList array is created,
            // which needs the unchecked suppression.
            this.buckets = new ArrayList[cols * rows];
            for (int i = 0; i < buckets.length; i++) buckets[i] = new ArrayList<>();
        }

        public void clear() {
            for (List<T> b : buckets) b.clear();
        }

        /**
         * Positions outside the world clamp to the edge column or row, so edge items and queries
         * always map to a valid bucket.
         */
        public int colAt(float x) {
            return Math.clamp((int) Math.floor(x / cell), 0, cols - 1);
        }

        public int rowAt(float y) {
            return Math.clamp((int) Math.floor(y / cell), 0, rows - 1);
        }

        /**
         * Example with 120-unit buckets: a food at x = 119 with r = 3 spans columns 0 and 1 and is
         * stored twice, which is why the eat loops guard against counting an item twice.
         */
        public void add(T t, float x, float y, float r) {
            int minX = colAt(x - r), maxX = colAt(x + r);
            int minY = rowAt(y - r), maxY = rowAt(y + r);
            for (int gy = minY; gy <= maxY; gy++)
                for (int gx = minX; gx <= maxX; gx++)
                    buckets[index(gx, gy)].add(t);
        }

        /**
         * Returns null outside the grid; the callers' ranges come from colAt and rowAt and are
         * already clamped.
         */
        public List<T> bucket(int gx, int gy) {
            if (gx < 0 || gy < 0 || gx >= cols || gy >= rows) return null;
            return buckets[index(gx, gy)];
        }

        /**
         * Row-major index: gy × cols + gx.
         */
        private int index(int gx, int gy) {
            return gy * cols + gx;
        }
    }
}
