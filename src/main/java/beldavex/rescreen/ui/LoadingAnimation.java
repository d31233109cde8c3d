/*
 * Builds and drives a decorative loading animation of three bobbing squares, each randomly
 * subdivided into a tree of smaller squares. The owner calls initialize once with the area to
 * center in, then calls update each frame with whether loading is active, and draws and routes
 * input through the list from getWidgets. Each leaf square bobs on a sine curve in its own tick,
 * while split squares hide. update runs two independent timed waves that sweep across the leaves
 * in depth-first order, flagging them as hovered or selected. Users can also drag a square, or
 * triple-click it to split it.
 */
package beldavex.rescreen.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.widgets.AnimatedButton;

public class LoadingAnimation {
	/**
	 * Top-level squares, each the root of a tree whose splits live in its children list; the wave
	 * and clear methods all start from here.
	 */
	private final List<LoadingSquare> rootSquares = new ArrayList<>();
	/**
	 * Flat list handed out by getWidgets, filled by initialize and extended by later splits
	 * through addWidgets.
	 */
	private final List<Widget> allWidgets = new ArrayList<>();
	private boolean initialized = false;
	private final Random random = new Random();
	
	// Wave animation state
	private float hoverWaveProgress = 0.0f;
	private float selectWaveProgress = 0.0f;
	private boolean hoverWaveActive = false;
	private boolean selectWaveActive = false;
	/**
	 * Time left before the next wave starts, counted down by Config.deltaTime only while that wave
	 * is inactive.
	 */
	private float hoverWaveDelay = 0.0f;
	private float selectWaveDelay = 0.0f;
	
	/**
	 * Initialize the animation with given screen dimensions
	 * @param screenWidth the screen width
	 * @param screenHeight the screen height
	 */
	public void initialize(int screenWidth, int screenHeight) {
		initialize(screenWidth, screenHeight, 0, 0);
	}
	
	/**
	 * Initialize the animation centered in the given area
	 * @param areaWidth the width of the area to center within
	 * @param areaHeight the height of the area to center within
	 * @param areaX the x offset of the area
	 * @param areaY the y offset of the area
	 */
	public void initialize(int areaWidth, int areaHeight, int areaX, int areaY) {
		// Repeated calls are ignored until reset clears the flag, so a new area size alone does
		// not rebuild the layout.
		if (initialized) return;

		// Restarts numbering so each rebuild's squares get ids from 1; ids decide equals and
		// hashCode.
		LoadingSquare.nextId = 1;
		
		// Calculate centered position
		int squareSize = 30;
		int spacing = 20; // Gap between squares
		float totalWidth = 3 * squareSize + 2 * spacing; // Width of three squares plus two gaps
		// Example: an area 400 wide at x 0 gives a total width of 3*30+2*20 = 130, so startX =
		// 200-65 = 135 and the roots sit at x 135, 185 and 235.
		float startX = areaX + (areaWidth / 2.0f) - (totalWidth / 2.0f);
		float baseY = areaY + (areaHeight / 2.0f);
		
		rootSquares.clear();
		allWidgets.clear();

		for (int i = 0; i < 3; i++) {
			float x = startX + i * (squareSize + spacing);
			// A null parent marks these as roots with no extra hit padding; phases 0, 0.5 and 1.0
			// stagger their bobbing.
			LoadingSquare square = new LoadingSquare(this, x, baseY, squareSize, null, i * 0.5f);
			rootSquares.add(square);
		}

		for (LoadingSquare square : rootSquares) {
			// Splits must be done before collecting, so the flat list includes every child created
			// here.
			randomSplit(square, 0);
		}

		for (LoadingSquare square : rootSquares) {
			collectWidgets(square, allWidgets);
		}
		initialized = true;
		
		// Reset wave state
		hoverWaveProgress = 0.0f;
		selectWaveProgress = 0.0f;
		hoverWaveActive = false;
		selectWaveActive = false;
		hoverWaveDelay = getNextWaveDelay();
		selectWaveDelay = getNextWaveDelay();
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	
	public void reset() {
		initialized = false;
		rootSquares.clear();
		allWidgets.clear();
	}
	
	private void collectWidgets(LoadingSquare square, List<Widget> widgets) {
		widgets.add(square);
		if (square.isSplit) {
			for (LoadingSquare child : square.children) {
				collectWidgets(child, widgets);
			}
		}
	}
	
	private void randomSplit(LoadingSquare square, int depth) {
		// Random splits stop at depth 3, giving at most three levels below a root; triple-click
		// splits in mouseClicked have no such limit.
		if (depth >= 3) return;
		
		// Slightly higher split probability at depth 2
		double split_probability = 0.5;
		if (depth == 2) {
			split_probability += 0.01; 
		}
		
		// Each child draws independently; at depth 2 the threshold is 0.51, and roots get a second
		// 1% draw if the first one fails.
		if (random.nextDouble() < split_probability || depth == 0 && random.nextDouble() < 0.01) {
			square.split();
			for (LoadingSquare child : square.children) {
				randomSplit(child, depth + 1);
			}
		}
	}
	
	/**
	 * nextFloat lies in [0, 1), so the delay lies in [1.5, 4).
	 */
	private float getNextWaveDelay() {
		// Random delay between 1.5 and 4 seconds
		return 1.5f + random.nextFloat() * 2.5f;
	}

	public static class LoadingSquare extends AnimatedButton {
		/**
		 * Shared by all instances and advanced by every constructor, so ids stay unique until
		 * initialize resets it.
		 */
		static int nextId = 1;
		final int id;
		final LoadingAnimation animation;
		float baseX, baseY;
		/**
		 * Vertical distance the bobbing moves above and below baseY.
		 */
		float amplitude = 15.0f;
		float phase;
		boolean dragging = false;
		float dragOffsetX, dragOffsetY;
		int clickCount = 0;
		long lastClickTime = 0;
		boolean advancedMode = false;
		boolean isSplit = false;
		List<LoadingSquare> children = new ArrayList<>();
		boolean isChild;
		
		// Wave animation states
		boolean animatedHover = false;

		boolean animatedSelected = false;
		
		public LoadingSquare(LoadingAnimation animation, float x, float y, int size, LoadingSquare parent, float phase) {
			super((int)x, (int)y, size, size, "");
			this.id = nextId++;
			this.animation = animation;
			this.baseX = x;
			this.baseY = y;
			this.isChild = parent != null;
			this.phase = phase;
			this.animateLayout = true;
		}
		
		@Override
		public void tick() {
			// A split square is replaced on screen by its four children, so it hides and skips
			// movement and selection updates.
			if (isSplit) {
				visible = false;
				return;
			} else {
				visible = true;
			}

			if (!dragging) {
				// Bobbing animation
				targetX = baseX;
				// All squares read the same clock, so only phase offsets one square's bob from
				// another's.
				float time = (float)(System.nanoTime() / 1e9);
				targetY = baseY + amplitude * (float)Math.sin(Config.globalMovementSpeed * time + phase);
			}

			// Update selected states based on animation
			setSelected(dragging || animatedSelected);
			
			super.tick();
		}
		
		@Override
		public boolean isHovered() {
			// Wave hover counts like real hover, but a hidden square never reports hover.
			return (super.isHovered() || animatedHover) && visible;
		}
		
		@Override
		public boolean isMouseOver(double mouseX, double mouseY) {
			if (!visible) return false;
			// Child squares get 2 extra pixels of hit area on every side, easing clicks on small
			// pieces.
			int padding = isChild ? 2 : 0;
			return mouseX >= getX() - padding && mouseX <= getX() + getWidth() + padding &&
				   mouseY >= getY() - padding && mouseY <= getY() + getHeight() + padding;
		}
		
		@Override
		public boolean mouseClicked(double mouseX, double mouseY, int button) {
			if (!visible) return false;
			if (isMouseOver(mouseX, mouseY)) {
				if (button == 0) { // Left click
					dragging = true;
					dragOffsetX = (float)mouseX - getX();
					dragOffsetY = (float)mouseY - getY();
					
					// Handle triple-click for split
					long currentTime = System.currentTimeMillis();
					// Clicks less than 500 ms apart build up a count; a slower click restarts it
					// at 1, and the third quick click splits the square and clears the count.
					if (currentTime - lastClickTime < 500) {
						clickCount++;
					} else {
						clickCount = 1;
					}
					lastClickTime = currentTime;
					
					if (clickCount >= 3) {
						if (!isSplit) {
							split();
						}
						clickCount = 0;
					}
				} else if (button == 1) { // Right click
					toggleAdvancedMode();
				}
				return true;
			}
			return false;
		}
		
		@Override
		public boolean mouseReleased(double mouseX, double mouseY, int button) {
			// Only the release that ends a left-button drag is consumed.
			if (dragging && button == 0) {
				dragging = false;
				return true;
			}

			return false;
		}
		
		@Override
		public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
			if (dragging) {
				float newX = (float)mouseX - dragOffsetX;
				float newY = (float)mouseY - dragOffsetY;

				// Target, animated and widget coordinates are all set to the cursor minus the grab
				// offset, so the square follows the cursor and bobbing is paused while dragging.
				targetX = newX;
				animatedX = newX;
				targetY = newY;
				animatedY = newY;
				super.setX(Math.round(newX));
				super.setY(Math.round(newY));
				return true;
			}
			return false;
		}
		
		public void toggleAdvancedMode() {
			advancedMode = !advancedMode;
		}
		
		public void split() {
			if (isSplit) return;
			
			isSplit = true;
			visible = false;
			children.clear();
			
			// Example: width 30 gives padding max(2, 3) = 3 and child size (30-3)/2 = 13 at
			// offsets 0 and 16; a 13 child then gives padding 2 and size 5.
			int padding = Math.max(2, getWidth() / 10);
			int newSize = (getWidth() - padding) / 2;
			
			for (int row = 0; row < 2; row++) {
				for (int col = 0; col < 2; col++) {
					// Children are laid out row by row from baseX/baseY, so the order is top-left,
					// top-right, bottom-left, bottom-right, with phase offsets 0, 0.2, 0.2 and
					// 0.4.
					float childX = baseX + col * (newSize + padding);
					float childY = baseY + row * (newSize + padding);

					LoadingSquare child = new LoadingSquare(animation, childX, childY, newSize, this, phase + (row + col) * 0.2f);
					children.add(child);
				}
			}
			
			// Add all children to widget list
			animation.addWidgets(children);
		}
		
		@Override
		public int hashCode() {
			// Identity rests on id alone, matching equals.
			return id;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null || getClass() != obj.getClass()) return false;
			LoadingSquare that = (LoadingSquare) obj;
			return id == that.id;
		}
	}
	
	/**
	 * Returns the live list, so later splits appear in it without another call.
	 */
	public List<Widget> getWidgets() {
		return allWidgets;
	}
	
	// Lets LoadingSquare register the children it creates when splitting
	protected void addWidgets(Collection<LoadingSquare> widgets) {
		allWidgets.addAll(widgets);
	}
	
	public void update(boolean loading) {
		// Leaving the loading state tears the squares down once, so the next initialize builds a
		// fresh random layout.
		if (!loading) {
			if (initialized) {
				reset();
			}
			return;
		}
		
		if (!initialized) return;
		
		float deltaTime = Config.deltaTime;
		
		// Update wave delays and start new waves
		if (!hoverWaveActive) {
			hoverWaveDelay -= deltaTime;
			if (hoverWaveDelay <= 0) {
				hoverWaveActive = true;
				hoverWaveProgress = 0.0f;
			}
		}
		
		if (!selectWaveActive) {
			selectWaveDelay -= deltaTime;
			if (selectWaveDelay <= 0) {
				selectWaveActive = true;
				selectWaveProgress = 0.0f;
			}
		}
		
		// Update hover wave
		if (hoverWaveActive) {
			// Progress climbs 1.5 per unit of deltaTime, so a full sweep from 0 to 1 takes about
			// 0.67 of those units.
			hoverWaveProgress += deltaTime * 1.5f;
			if (hoverWaveProgress >= 1.0f) {
				hoverWaveActive = false;
				hoverWaveDelay = getNextWaveDelay();
				hoverWaveProgress = 0.0f;
				clearHoverWave(rootSquares);
			} else {
				animateHoverWave(hoverWaveProgress);
			}
		} else {
			// Flags are cleared every frame between waves so no square keeps a stale wave state.
			clearHoverWave(rootSquares);
		}
		
		// Update select wave
		if (selectWaveActive) {
			selectWaveProgress += deltaTime * 1.5f;
			if (selectWaveProgress >= 1.0f) {
				selectWaveActive = false;
				selectWaveDelay = getNextWaveDelay();
				selectWaveProgress = 0.0f;
				clearSelectWave(rootSquares);
			} else {
				animateSelectWave(selectWaveProgress);
			}
		} else {
			clearSelectWave(rootSquares);
		}
	}
	
	private void animateHoverWave(float progress) {
		// Create wave effect across the leaf squares
		List<LoadingSquare> allSquares = new ArrayList<>();
		flattenSquares(rootSquares, allSquares);
		
		int totalSquares = allSquares.size();
		// With fewer than two leaves the divisor below would be zero, so no wave is drawn.
		if (totalSquares <= 1) return;
		
		float waveWidth = 0.25f; // Width of the wave region
		
		for (int i = 0; i < totalSquares; i++) {
			// Example: with 5 leaves their positions are 0, 0.25, 0.5, 0.75 and 1, and each is lit
			// while progress is within 0.125 of it; at progress 0.3 only leaf 1 is lit.
			float squareProgress = (float)i / (totalSquares - 1);
			boolean inWave = progress >= squareProgress - waveWidth/2 &&
							progress <= squareProgress + waveWidth/2;
			allSquares.get(i).animatedHover = inWave;
		}
	}
	
	private void animateSelectWave(float progress) {
		// Create wave effect across the leaf squares
		List<LoadingSquare> allSquares = new ArrayList<>();
		flattenSquares(rootSquares, allSquares);
		
		int totalSquares = allSquares.size();
		if (totalSquares <= 1) return;
		
		float waveWidth = 0.25f; // Width of the wave region
		
		for (int i = 0; i < totalSquares; i++) {
			float squareProgress = (float)i / (totalSquares - 1);
			boolean inWave = progress >= squareProgress - waveWidth/2 &&
							progress <= squareProgress + waveWidth/2;
			allSquares.get(i).animatedSelected = inWave;
		}
	}
	
	/**
	 * Clears every node, split or not, since a square may have been a leaf when the wave flagged
	 * it.
	 */
	private void clearHoverWave(List<LoadingSquare> squares) {
		for (LoadingSquare square : squares) {
			square.animatedHover = false;
			if (square.isSplit) {
				clearHoverWave(square.children);
			}
		}
	}
	
	private void clearSelectWave(List<LoadingSquare> squares) {
		for (LoadingSquare square : squares) {
			square.animatedSelected = false;
			if (square.isSplit) {
				clearSelectWave(square.children);
			}
		}
	}
	
	private void flattenSquares(List<LoadingSquare> squares, List<LoadingSquare> result) {
		for (LoadingSquare square : squares) {
			// Only leaves are collected, in depth-first order, which fixes the order in which the
			// wave sweeps across them.
			if (!square.isSplit) {
				result.add(square);
			}
			if (square.isSplit) {
				flattenSquares(square.children, result);
			}
		}
	}
}
