/*
 * Stand-in for the phone's M3G (JSR-184) implementation: javax.microedition.m3g.PolygonMode.
 * Draws nothing; keeps what is set.
 */
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
	public static final int CULL_BACK = 160;
	public static final int CULL_FRONT = 161;
	public static final int CULL_NONE = 162;

	private int culling = CULL_BACK;
	private boolean perspectiveCorrection;

	public PolygonMode() {
	}

	public void setCulling(int mode) {
		culling = mode;
	}

	public void setPerspectiveCorrectionEnable(boolean enable) {
		perspectiveCorrection = enable;
	}
}
