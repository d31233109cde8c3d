/*
 * Runs a vertical jumping game as an overlay screen, where every object lives in a fixed 480 by
 * 854 virtual space that is mapped to window pixels through one uniform scale and centring
 * offsets. Each render call is also the game tick: it moves the player, eases an upward-only
 * camera, resolves landings on platforms, springs and monsters, prunes what fell below the view or
 * was used up, and spawns platforms above until the view is filled. The inner entity classes read
 * the outer camera, score and input flags directly, so their screen positions depend on
 * updateRenderBounds having set the scale first. resetGame rebuilds every entity and is called
 * from init, the restart button, Space or Enter after game over, and resize.
 */
package beldavex.rescreen.ui.screens;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.Accent;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;

public class DoodleJumpOverlay extends Screen {

    // --- Virtual Rendering Settings ---
    private static final float VIRTUAL_WIDTH = 480f;
    private static final float VIRTUAL_HEIGHT = 854f;

    /**
     * Screen pixels per virtual unit; the same factor serves both axes so the play area keeps its
     * shape, with renderXOffset and renderYOffset centring it.
     */
    private float scaleFactor;
    private float renderXOffset;
    private float renderYOffset;
    private float renderWidth;
    private float renderHeight;

    // --- Game State ---
    private Player player;
    private List<Platform> platforms;
    private List<Monster> monsters;
    private List<Spring> springs;

    private Random random;
    /**
     * Virtual Y of the top of the view; up is negative Y, so climbing makes this more negative,
     * and objects are drawn at realY - cameraY.
     */
    private float cameraY = 0;
    /**
     * Point the camera eases toward; it is only lowered while the player rises, and the score is
     * derived from it.
     */
    private float targetCameraY = 0;
    private int score = 0;
    private boolean gameOver = false;
    private boolean moveLeft = false;
    private boolean moveRight = false;
    /**
     * Set to 0.15 by W or Up; a landing while it is positive becomes a boosted jump, after which
     * it is cleared.
     */
    private float jumpBoostTimer = 0f;

    // --- UI Elements ---
    private AnimatedButton restartButton;
    private AnimatedButton scoreLabel;
    private AnimatedButton gameOverLabel;

    // --- Accent Colors from Theme Manager ---
    private final Accent ACCENT_NICE = ThemeManager.getAccent("nice");
    private final Accent ACCENT_DANGER = ThemeManager.getAccent("danger");
    private final Accent ACCENT_CALM = ThemeManager.getAccent("calm");

    // --- Player Class ---
    private class Player extends SquareButtonWidget {
        float vx = 0;
        float vy = 0;
        /**
         * Top-left corner in world coordinates, independent of the camera; the widget position is
         * derived from these.
         */
        float realX, realY;
        private float boostVisualTimer = 0f;
        private float immunityTimer = 0f; // For monster immunity

        public Player(float x, float y) {
            // The widget starts with zero bounds, and its real size is set below from the current
            // scale.
            super(0, 0, 0, 0, new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB));
            this.accentType = ACCENT_NICE;
            this.realX = x;
            this.realY = y;
            this.setSize(toScreenSize(getWidthInVirtual()), toScreenSize(getHeightInVirtual()));
        }

        /**
         * Velocity takes gravity before position moves; with gravity 2400, a 1200 jump stops
         * rising after 0.5 time units, about 300 units up.
         */
        public void update(float delta) {
            float gravity = 2400f;
            float moveSpeed = 600f;

            // Left wins when both keys are held, and with neither key held horizontal motion stops
            // at once.
            if (moveLeft) this.vx = -moveSpeed;
            else if (moveRight) this.vx = moveSpeed;
            else this.vx = 0;

            this.vy += gravity * delta;

            this.realX += this.vx * delta;
            this.realY += this.vy * delta;

            // Once fully past one edge the 40-unit body reappears just beyond the other edge.
            if (realX > VIRTUAL_WIDTH) realX = -getWidthInVirtual();
            else if (realX < -getWidthInVirtual()) realX = VIRTUAL_WIDTH;

            // The immunity colour takes precedence, and the boost timer only counts down after
            // immunity has run out.
            if (immunityTimer > 0) {
                immunityTimer -= delta;
                accentType = ACCENT_CALM; // Visual cue for immunity
            } else if (boostVisualTimer > 0) {
                boostVisualTimer -= delta;
                this.accentType = ACCENT_DANGER;
            } else {
                this.accentType = ACCENT_NICE;
            }

            updateScreenPosition();
        }

        /**
         * Only the velocity is replaced, so a jump cancels any downward speed; negative vy is
         * upward.
         */
        public void jump(float power, boolean isBoosting) {
            this.vy = -power;
            if (isBoosting) {
                boostVisualTimer = 0.3f;
            }
        }

        public void grantImmunity(float duration) {
            this.immunityTimer = duration;
        }

        /**
         * Must be repeated whenever cameraY changes, since the widget stores screen pixels, not
         * world units.
         */
        public void updateScreenPosition() {
            this.setPosition(toScreenX(realX), toScreenY(realY - cameraY));
        }

        public float getWidthInVirtual() { return 40f; }
        public float getHeightInVirtual() { return 40f; }

        @Override
        protected void drawContent(IDrawContext context, int mouseX, int mouseY) {
        }
    }

    // --- Abstract Platform Class ---
    private abstract class Platform extends AnimatedButton {
        /**
         * realY is the top surface that landings are tested against.
         */
        float realX, realY;
        float virtualWidth, virtualHeight;

        public Platform(float x, float y, float width, float height) {
            super(0,0,0,0, "");
            this.realX = x;
            this.realY = y;
            this.virtualWidth = width;
            this.virtualHeight = height;
            this.animateElevation = false;
            this.setSize(toScreenSize(width), toScreenSize(height));
        }

        /**
         * Called when the player's bottom crosses the top edge while falling; isBoosting reflects
         * a recent W or Up press.
         */
        public abstract void onCollision(Player player, boolean isBoosting);

        public void update(float delta) {
            this.setPosition(toScreenX(realX), toScreenY(realY - cameraY));
        }

        /**
         * A platform reporting true is pruned from the screen in the same frame.
         */
        public boolean isBroken() { return false; }
    }

    // --- Platform Types ---
    private class NormalPlatform extends Platform {
        public NormalPlatform(float x, float y, float width) {
            super(x, y, width, 20f);
            this.accentType = ACCENT_NICE;
        }
        @Override
        public void onCollision(Player player, boolean isBoosting) {
            float power = 1200f;
            // A boosted landing turns 1200 into 1800, about 675 units high instead of 300.
            if (isBoosting) power *= 1.5f;
            player.jump(power, isBoosting);
        }
    }

    private class BouncyPlatform extends Platform {
        public BouncyPlatform(float x, float y, float width) {
            super(x, y, width, 20f);
            this.accentType = ACCENT_NICE;
            this.enableGradient = true;
        }
        @Override
        public void onCollision(Player player, boolean isBoosting) {
            // Base 2000 rises about 833 units; the boosted 3600 rises about 2700.
            float power = 2000f;
            if (isBoosting) {
                power *= 1.8f; // Super bounce!
                player.grantImmunity(2.0f); // 2 seconds of monster immunity
            }
            player.jump(power, isBoosting);
        }
    }

    private class MovingPlatform extends Platform {
        private final float speed;
        private final float startX;

        /**
         * Speed is fixed from the score at spawn time: score 2000 gives 150 + 100 = 250, and the
         * 450 ceiling is reached at score 6000.
         */
        public MovingPlatform(float x, float y, float width) {
            super(x, y, width, 20f);
            this.accentType = ACCENT_CALM;
            this.startX = x;

            // Speed grows with score, capped at 300 above the base
            this.speed = 150f + Math.min(300f, score / 20f);
        }

        @Override
        public void update(float delta) {
            // Position follows a wall-clock sine up to 100 units either side of startX, at
            // speed/100 radians per second, so speed 150 gives a cycle of about 4.2 seconds.
            float range = 100f;
            // Oscillation frequency follows the platform's speed
            this.realX = startX + (float)Math.sin(System.currentTimeMillis() / 1000.0 * (speed / 100.0)) * range;

            // Keep platform within bounds
            if (realX < 0) realX = 0;
            // With the left clamp, a platform spawned near a wall rests against it for part of
            // each swing.
            if (realX + virtualWidth > VIRTUAL_WIDTH) realX = VIRTUAL_WIDTH - virtualWidth;
            super.update(delta);
        }

        @Override
        public void onCollision(Player player, boolean isBoosting) {
            float power = 1200f;
            if (isBoosting) power *= 1.5f;
            player.jump(power, isBoosting);
        }
    }

    /**
     * Never bounces the player: a landing only starts a half-second fall, after which isBroken is
     * true and render removes it.
     */
    private class BreakingPlatform extends Platform {
        private boolean broken = false;
        private float breakTimer = 0.5f;

        public BreakingPlatform(float x, float y, float width) {
            super(x, y, width, 20f);
            this.accentType = ACCENT_DANGER;
        }

        @Override
        public void update(float delta) {
            // The timer only runs once the platform has been landed on.
            if (broken) {
                breakTimer -= delta;
                this.realY += 400f * delta; // Falls down when broken
                if (breakTimer <= 0) this.visible = false;
            }
            super.update(delta);
        }

        @Override
        public void onCollision(Player player, boolean isBoosting) {
            if (!broken) {
                broken = true;
            }
        }

        @Override
        public boolean isBroken() { return breakTimer <= 0; }
    }

    // --- Monster Entity ---
    private class Monster extends SquareButtonWidget {
        Platform platform;
        float realX, realY;
        float offsetX;
        /**
         * Set by a stomp; render prunes the monster later in the same frame.
         */
        boolean isDead = false;

        /**
         * Centred on its platform, so on a 120-wide platform offsetX is (120 - 30) / 2 = 45;
         * update(0) places it before the first frame.
         */
        public Monster(Platform platform) {
            super(0, 0, 0, 0, new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB));
            this.platform = platform;
            this.setSize(toScreenSize(getWidthInVirtual()), toScreenSize(getHeightInVirtual()));
            this.accentType = ACCENT_DANGER;
            this.enableGradient = true;
            this.offsetX = (platform.virtualWidth - getWidthInVirtual()) / 2f;
            update(0);
        }

        /**
         * The bottom sits on the platform top and tracks its realX, so the monster rides moving
         * platforms.
         */
        public void update(float delta) {
            this.realX = platform.realX + offsetX;
            this.realY = platform.realY - getHeightInVirtual();
            this.setPosition(toScreenX(realX), toScreenY(realY - cameraY));
        }

        public float getWidthInVirtual() { return 30f; }
        public float getHeightInVirtual() { return 30f; }

        @Override
        protected void drawContent(IDrawContext context, int mouseX, int mouseY) {}
    }

    // --- Spring Entity ---
    private class Spring extends SquareButtonWidget {
        Platform platform;
        float realX, realY;
        float offsetX;
        /**
         * Set on the first touch, after which the spring is pruned, so each spring fires once.
         */
        boolean used = false;

        /**
         * On a 120-wide platform offsetX is (120 - 20) / 2 = 50.
         */
        public Spring(Platform platform) {
            super(0, 0, 0, 0, new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB));
            this.platform = platform;
            this.setSize(toScreenSize(getWidthInVirtual()), toScreenSize(getHeightInVirtual()));
            this.accentType = ACCENT_DANGER;
            this.enableGradient = true;
            this.offsetX = (platform.virtualWidth - getWidthInVirtual()) / 2f;
            update(0);
        }

        public void update(float delta) {
            this.realX = platform.realX + offsetX;
            this.realY = platform.realY - getHeightInVirtual();
            this.setPosition(toScreenX(realX), toScreenY(realY - cameraY));
        }

        public float getWidthInVirtual() { return 20f; }
        public float getHeightInVirtual() { return 20f; }

        @Override
        protected void drawContent(IDrawContext context, int mouseX, int mouseY) {}
    }

    /**
     * Render bounds must exist before any entity sizes itself, and the lists must exist before
     * resetGame clears them.
     */
    @Override
    public void init() {
        super.init();
        updateRenderBounds();
        random = new Random();
        platforms = new ArrayList<>();
        monsters = new ArrayList<>();
        springs = new ArrayList<>();

        restartButton = new AnimatedButton.Builder().label("Restart").onClick(this::resetGame).build();
        scoreLabel = new AnimatedButton.Builder().label("Score: 0").active(true).accentType(ACCENT_CALM).build();
        gameOverLabel = new AnimatedButton.Builder().label("Game Over").active(false).accentType(ACCENT_DANGER).build();

        addDrawableChild(restartButton).setPriority(2);
        addDrawableChild(scoreLabel).setPriority(2);
        addDrawableChild(gameOverLabel).setPriority(2);

        resetGame();
    }

    /**
     * Entity widgets are removed from the screen before their lists are cleared so none stay
     * drawn.
     */
    private void resetGame() {
        gameOver = false;
        score = 0;
        cameraY = 0;
        targetCameraY = 0;

        widgets.removeAll(platforms);
        platforms.clear();
        widgets.removeAll(monsters);
        monsters.clear();
        widgets.removeAll(springs);
        springs.clear();

        if (player != null) remove(player);
        // The 40-unit player spans 220 to 260, centred over the start platform spanning 180 to
        // 300; its bottom is at 794, 20 above the platform top, and it starts already jumping.
        player = new Player(220, 754);
        addDrawableChild(player);
        player.jump(1200f, false);

        Platform startPlatform = new NormalPlatform(180, 814, 120);
        platforms.add(startPlatform);
        addDrawableChild(startPlatform);

        // Fifteen rows 120 apart, from y 654 up to -1026; the score is 0 here, so all are 120-wide
        // normal platforms without extras.
        for (int i = 0; i < 15; i++) generatePlatform(654 - (i * 120));
        // UI placement uses the current scale, so it is redone on every reset, including after
        // resize.
        updateUiPositions();
        restartButton.setVisible(false);
        gameOverLabel.setVisible(false);
    }

    /**
     * A single roll picks the type, checked rarest first, so the thresholds stack: at score 15000
     * (difficulty 1.0) it is bouncy below 0.10, breaking from 0.10 to 0.30, moving from 0.30 to
     * 0.50, and normal otherwise.
     */
    private void generatePlatform(float y) {
        float platformWidth = 120;
        if (score > 10000) platformWidth = 100;
        if (score > 25000) platformWidth = 80;

        float x = random.nextFloat() * (VIRTUAL_WIDTH - platformWidth);
        double chance = random.nextDouble();
        double difficulty = Math.min(1.0, score / 15000.0);

        Platform p;
        if (score > 500 && chance < 0.05 + (difficulty * 0.05)) {
            p = new BouncyPlatform(x, y, platformWidth);
        } else if (score > 800 && chance < 0.1 + (difficulty * 0.2)) {
            p = new BreakingPlatform(x, y, platformWidth);
        } else if (score > 300 && chance < 0.2 + (difficulty * 0.3)) {
            p = new MovingPlatform(x, y, platformWidth);
        } else {
            p = new NormalPlatform(x, y, platformWidth);
        }

        platforms.add(p);
        addDrawableChild(p);

        // Only normal and moving platforms carry extras, and one roll is tried for a monster
        // first: at score 3000 (difficulty 0.2) a monster appears below 0.08 and a spring from
        // 0.08 up to 0.11.
        if (p instanceof NormalPlatform || p instanceof MovingPlatform) {
            double extraChance = random.nextDouble();
            if (score > 1000 && extraChance < 0.05 + (difficulty * 0.15)) {
                Monster m = new Monster(p);
                monsters.add(m);
                addDrawableChild(m);
            } else if (score > 2500 && extraChance < 0.1 + (difficulty * 0.05)) {
                Spring s = new Spring(p);
                springs.add(s);
                addDrawableChild(s);
            }
        }
    }

    /**
     * Also advances the game; delta is the time step for every timer and velocity.
     */
    @Override
    public void render(IDrawContext context, int mouseX, int mouseY, float delta) {
        Accent defaultAccent = ThemeManager.getDefaultAccent();
        // The mask keeps only some alpha bits of the accent colour and zeroes its RGB, giving a
        // translucent dark layer over the whole window.
        context.fill(0, 0, width, height, defaultAccent.getAccentHoverColor() & 0x70000000);
        context.fillGradient((int) renderXOffset, (int) renderYOffset, (int) (renderXOffset + renderWidth), (int) (renderYOffset + renderHeight), ThemeManager.getColor(ThemeColor.elementBorder), 0, false);

        if (!gameOver) {
            if (jumpBoostTimer > 0) jumpBoostTimer -= delta;

            // Bottoms before and after the move are both kept so landings are found by crossing,
            // which catches falls that would skip past a 20-unit platform in one step.
            float playerPrevBottomY = player.realY + player.getHeightInVirtual();
            player.update(delta);
            float playerCurrBottomY = player.realY + player.getHeightInVirtual();

            // The target moves only while rising above the view's midline, for example cameraY
            // -1000 and player at -1500 give a target of -1927.
            if (player.vy < 0) {
                float threshold = VIRTUAL_HEIGHT / 2f;
                if (player.realY < cameraY + threshold) targetCameraY = player.realY - threshold;
            }
            // Eases 5 times the gap per time unit, so a 100 gap at delta 0.016 moves 8; the guard
            // keeps the camera from moving back down.
            if (targetCameraY < cameraY) cameraY += (targetCameraY - cameraY) * 5.0f * delta;

            for (Platform p : platforms) {
                p.update(delta);
                // Landings count only while falling, so the player passes up through platforms.
                if (player.vy > 0) {
                    boolean horizontal_collision = player.realX + player.getWidthInVirtual() > p.realX && player.realX < p.realX + p.virtualWidth;
                    boolean vertical_collision = playerPrevBottomY <= p.realY && playerCurrBottomY >= p.realY;

                    if (horizontal_collision && vertical_collision) {
                        boolean isBoosting = jumpBoostTimer > 0;
                        p.onCollision(player, isBoosting);
                        // A boost is used up by the first landing that takes it.
                        if (isBoosting) jumpBoostTimer = 0;
                    }
                }
            }

            // Collision logic for springs and monsters
            for (Spring s : springs) {
                // Unlike platforms this is a plain overlap test; the 3000 launch rises about 1875
                // units.
                s.update(delta);
                boolean horizontal_collision = player.realX + player.getWidthInVirtual() > s.realX && player.realX < s.realX + s.getWidthInVirtual();
                boolean vertical_collision = player.realY + player.getHeightInVirtual() > s.realY && player.realY < s.realY + s.getHeightInVirtual();

                if (horizontal_collision && vertical_collision && player.vy > 0) {
                    player.jump(3000f, true); // Springs provide much higher jump
                    s.used = true;
                }
            }

            for (Monster m : monsters) {
                m.update(delta);
                boolean horizontal_collision = player.realX + player.getWidthInVirtual() > m.realX && player.realX < m.realX + m.getWidthInVirtual();
                boolean vertical_collision = player.realY + player.getHeightInVirtual() > m.realY && player.realY < m.realY + m.getHeightInVirtual();

                // A stomp needs falling with the feet above the monster's top before this step;
                // any other overlap ends the game unless immunity remains.
                if (horizontal_collision && vertical_collision) {
                    // Stomped!
                    if (player.vy > 0 && playerPrevBottomY <= m.realY) {
                        m.isDead = true;
                        player.jump(1400f, false); // Mini-boost from stomping
                        player.grantImmunity(2.0f); // Immunity from stomp!
                    } else {
                        // If immune, don't die
                        if (player.immunityTimer <= 0) {
                            gameOver = true;
                        }
                    }
                }
            }
            // The camera moved after player.update, so the widget is placed again.
            player.updateScreenPosition();
            // One point per 10 units the camera target has risen: a target of -1927 gives 192.
            score = Math.max(score, (int) (-targetCameraY / 10));

            // Pruning removes from both the list and the screen; a platform is out once its top
            // passes below the view.
            platforms.removeIf(platform -> {
                boolean outOfBounds = platform.realY - cameraY > VIRTUAL_HEIGHT;
                boolean isBroken = platform.isBroken();
                if (outOfBounds || isBroken) {
                    remove(platform);
                    return true;
                }
                return false;
            });

            monsters.removeIf(monster -> {
                boolean isOffscreen = monster.realY - cameraY > VIRTUAL_HEIGHT;
                // Extras whose platform was just pruned go too, which is why platforms are pruned
                // first.
                if (monster.isDead || isOffscreen || !platforms.contains(monster.platform)) {
                    remove(monster);
                    return true;
                }
                return false;
            });

            springs.removeIf(spring -> {
                boolean isOffscreen = spring.realY - cameraY > VIRTUAL_HEIGHT;
                if (spring.used || isOffscreen || !platforms.contains(spring.platform)) {
                    remove(spring);
                    return true;
                }
                return false;
            });

            // Starting from the highest platform (smallest Y), or the view bottom if none remain,
            // new rows are spawned 60 to 179 units apart until one lies at least 200 above the
            // view top.
            float highestPlatformY = Float.MAX_VALUE;
            if (!platforms.isEmpty()) {
                for (Platform p : platforms) highestPlatformY = Math.min(highestPlatformY, p.realY);
            } else {
                highestPlatformY = cameraY + VIRTUAL_HEIGHT;
            }

            while (highestPlatformY > cameraY - 200) {
                highestPlatformY -= (random.nextInt(120) + 60);
                generatePlatform(highestPlatformY);
            }

            // The game ends once the player's top falls below the view bottom.
            if (player.realY - cameraY > VIRTUAL_HEIGHT) gameOver = true;

            // The game-over UI is shown only on the ending frame; later frames skip the whole
            // block, freezing the scene.
            if (gameOver) {
                updateUiPositions();
                restartButton.setVisible(true);
                gameOverLabel.setVisible(true);
            }
        }
        scoreLabel.setMessage("Score: " + score);
    }

    /**
     * Entity sizes were computed with the old scale, so a resize restarts the run; the null check
     * skips it when no game has been set up yet.
     */
    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        updateRenderBounds();
        if(player != null) resetGame();
    }

    /**
     * Fits the virtual area inside the window: 1920 by 1080 gives scale 1080 / 854 of about 1.265,
     * width about 607 and x offset about 657.
     */
    private void updateRenderBounds() {
        float screenAspect = (float) this.width / this.height;
        float virtualAspect = VIRTUAL_WIDTH / VIRTUAL_HEIGHT;
        if (screenAspect > virtualAspect) {
            this.scaleFactor = this.height / VIRTUAL_HEIGHT;
            this.renderWidth = VIRTUAL_WIDTH * this.scaleFactor;
            this.renderHeight = this.height;
            this.renderXOffset = (this.width - this.renderWidth) / 2;
            this.renderYOffset = 0;
        } else {
            this.scaleFactor = this.width / VIRTUAL_WIDTH;
            this.renderWidth = this.width;
            this.renderHeight = VIRTUAL_HEIGHT * this.scaleFactor;
            this.renderXOffset = 0;
            this.renderYOffset = (this.height - this.renderHeight) / 2;
        }
    }

    /**
     * Labels are half the play width and start at a quarter; the 200-wide restart button starts at
     * 140, centring it at 240.
     */
    private void updateUiPositions() {
        scoreLabel.setSize(toScreenSize(VIRTUAL_WIDTH / 2), toScreenSize(40));
        scoreLabel.setPosition(toScreenX(VIRTUAL_WIDTH / 4), toScreenY(20));
        gameOverLabel.setSize(toScreenSize(VIRTUAL_WIDTH / 2), toScreenSize(60));
        gameOverLabel.setPosition(toScreenX(VIRTUAL_WIDTH / 4), toScreenY(327));
        restartButton.setSize(toScreenSize(VIRTUAL_WIDTH / 2 - 40), toScreenSize(40));
        restartButton.setPosition(toScreenX(VIRTUAL_WIDTH / 2 - 100), toScreenY(407));
    }

    /**
     * Casting truncates, so positions and sizes can be a pixel short at fractional scales.
     */
    private int toScreenX(float virtualX) { return (int) (this.renderXOffset + (virtualX * this.scaleFactor)); }
    private int toScreenY(float virtualY) { return (int) (this.renderYOffset + (virtualY * this.scaleFactor)); }
    private int toScreenSize(float virtualSize) { return (int) (virtualSize * this.scaleFactor); }

    // Key codes: 256 Escape, 65 A, 263 Left, 68 D, 262 Right, 87 W, 265 Up, 32 Space, 257 Enter
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape closes the overlay even mid-game; movement flags stay set until the matching
        // release, and W or Up opens a boost window rather than jumping.
        if (keyCode == 256) { ScreenManager.getInstance().removeOverlay(this); return true; }
        if (!gameOver) {
            if (keyCode == 65 || keyCode == 263) { moveLeft = true; return true; }
            if (keyCode == 68 || keyCode == 262) { moveRight = true; return true; }
            if (keyCode == 87 || keyCode == 265) { jumpBoostTimer = 0.15f; return true; }
        }
        // Space and Enter restart only after game over; other keys fall through to the base
        // screen.
        if (gameOver && (keyCode == 32 || keyCode == 257)) { resetGame(); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        // Releases are handled even after game over, and resetGame does not clear these flags, so
        // no direction stays stuck.
        if (keyCode == 65 || keyCode == 263) { moveLeft = false; return true; }
        if (keyCode == 68 || keyCode == 262) { moveRight = false; return true; }
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // While playing, every click is swallowed; after game over clicks reach the widgets so the
        // restart button works.
        if (gameOver) return super.mouseClicked(mouseX, mouseY, button);
        return true;
    }
}
