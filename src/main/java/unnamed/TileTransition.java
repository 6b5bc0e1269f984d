/*
 * Draws an 8 by 8 grid of filled tiles, each one eighth of the screen, that shrink or grow about
 * their cell centres. initOpen or initClose sets the sizes and positions, then shrinkStep or
 * growStep is called once per frame, and draw fills the tiles while active.
 */
package unnamed;

// Screen transition via tile shrink/grow effect
public final class TileTransition {
	private boolean active;
	private int[] xPositions;
	private int[] yPositions;
	private int currentWidth;
	private int currentHeight;
	private int fullWidth;
	private int fullHeight;
	private int step;
	private int rowStep;
	
	public TileTransition() {
		this.active = false;
		this.xPositions = new int[64];
		this.yPositions = new int[64];
		this.active = false;
	}
	
	public final void activate() {
		this.active = true;
	}
	
	public final void initOpen() {
		this.fullWidth = GameContext.screenWidth >> 3;
		this.fullHeight = GameContext.screenHeight >> 3;
		this.step = 3;
		// Height steps are scaled so height and width finish together: for a 240 by 320 screen the
		// cells are 30 by 40, 30 / 3 gives 10 steps, so rowStep is 4. A screen narrower than 24
		// pixels makes fullWidth / step zero and throws ArithmeticException.
		this.rowStep = this.fullHeight / (this.fullWidth / this.step);
		this.currentWidth = this.fullWidth;
		this.currentHeight = this.fullHeight;

		for(int i = 0; i < 64; ++i) {
			this.xPositions[i] = i % 8 * this.fullWidth;
			this.yPositions[i] = i / 8 * this.fullHeight;
		}
	}
	
	public final void initClose() {
		this.fullWidth = GameContext.screenWidth >> 3;
		this.fullHeight = GameContext.screenHeight >> 3;
		this.step = 3;
		this.rowStep = this.fullHeight / (this.fullWidth / this.step);
		this.currentWidth = 0;
		this.currentHeight = 0;

		for(int i = 0; i < 64; ++i) {
			this.xPositions[i] = i % 8 * this.fullWidth + (this.fullWidth >> 1);
			this.yPositions[i] = i / 8 * this.fullHeight + (this.fullHeight >> 1);
		}
	}
	
	public final void draw(GraphicsWrapper gfx) {
		if(!this.active) {
			return;
		} else {
			gfx.setColor(2521472);

			for(int i = 0; i < 64; ++i) {
				gfx.fillRect(this.xPositions[i], this.yPositions[i], this.currentWidth, this.currentHeight);
			}
		}
		
	}
	
	public final boolean shrinkStep() {
		if(this.currentWidth > 0) {
			this.currentWidth -= this.step;
			this.currentHeight -= this.rowStep;

			for(int i = 0; i < 64; ++i) {
				// The half-difference keeps the tile centred in its cell: with a 30 wide cell and
				// width 24, the tile starts 3 in.
				this.xPositions[i] = (this.fullWidth - this.currentWidth >> 1) + i % 8 * this.fullWidth;
				this.yPositions[i] = (this.fullHeight - this.currentHeight >> 1) + i / 8 * this.fullHeight;
			}

			this.active = true;
			return false;
		} else {
			// Returns true once the width is at or below zero, and clears active so draw stops.
			this.active = false;
			return true;
		}
	}
	
	public final boolean growStep() {
		if(this.currentWidth < this.fullWidth) {
			this.currentWidth += this.step;
			this.currentHeight += this.rowStep;

			for(int i = 0; i < 64; ++i) {
				this.xPositions[i] = (this.fullWidth - this.currentWidth >> 1) + i % 8 * this.fullWidth;
				this.yPositions[i] = (this.fullHeight - this.currentHeight >> 1) + i / 8 * this.fullHeight;
			}

			this.active = true;
			return false;
		} else {
			this.active = false;
			return true;
		}
	}
}
