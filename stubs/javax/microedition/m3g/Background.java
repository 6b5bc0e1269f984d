/*
 * Stand-in for the phone's M3G (JSR-184) implementation: javax.microedition.m3g.Background.
 * Draws nothing; keeps what is set.
 */
package javax.microedition.m3g;

public class Background extends Object3D {
	private int color;
	private boolean colorClear = true;
	private boolean depthClear = true;

	public Background() {
	}

	/** ARGB */
	public void setColor(int argb) {
		color = argb;
	}

	public void setColorClearEnable(boolean enable) {
		colorClear = enable;
	}

	public void setDepthClearEnable(boolean enable) {
		depthClear = enable;
	}
}
