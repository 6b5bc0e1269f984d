/*
 * Panel that paints a box of three nested layers behind its paged text, drawn from the outside in
 * with each layer inset from the last, and then lets the text box paint on top. Without setBorder
 * it uses fixed default colors with rounded corners. After setBorder it uses the stored colors,
 * with square corners when flat is set.
 */
package unnamed;

public final class BorderedPanel extends PagedTextBox {

	private boolean hasColors = false;
	private int outlineColor;
	private int fillColor;
	private int innerColor;
	private boolean flat = false;

	public final void setBorder(int outlineColor, int fillColor, int innerColor, boolean flat) {
		// hasColors switches paintExtra from the default palette to the stored fields.
		this.hasColors = true;
		this.outlineColor = 0;
		this.fillColor = fillColor;
		this.innerColor = innerColor;
		this.flat = flat;
	}

	public final void paintExtra(GraphicsWrapper graphics) {
		// A zero or negative size skips the box, but super.paintExtra still runs.
		if (this.width > 0 && this.height > 0) {
			int x = this.x;
			int y = this.y;
			int w = this.width;
			int h = this.height;
			if (this.hasColors) {
				if (this.flat) {
					graphics.setColor(this.fillColor);
					graphics.fillRect(x, y, w, h);
					graphics.setColor(this.innerColor);
					// Flat mode gives a 2-pixel frame of fillColor around innerColor. A 100x40
					// panel at (0,0) gets an inner rect of (2,2,96,36).
					graphics.fillRect(x + 2, y + 2, w - 4, h - 4);
				} else {
					graphics.setColor(this.outlineColor);
					// The rounded layers are inset by 0, 1 and 4 pixels with arc 20, so a 100x40
					// panel gives 100x40, 98x38, then 92x32.
					graphics.fillRoundRect(x, y, w, h, 20, 20);
					graphics.setColor(this.fillColor);
					graphics.fillRoundRect(x + 1, y + 1, w - 2, h - 2, 20, 20);
					graphics.setColor(this.innerColor);
					graphics.fillRoundRect(x + 4, y + 4, w - 8, h - 8, 20, 20);
				}
			} else {
				graphics.setColor(0);
				graphics.fillRoundRect(x, y, w, h, 20, 20);
				graphics.setColor(16777215);
				graphics.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 20, 20);
				graphics.setColor(12906495);
				graphics.fillRoundRect(x + 5, y + 5, w - 10, h - 10, 20, 20);
			}
		}
		// This is called last so the text is drawn over the box.
		super.paintExtra(graphics);
	}
}
