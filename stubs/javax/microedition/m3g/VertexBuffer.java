/*
 * Stand-in for the phone's M3G (JSR-184) implementation: javax.microedition.m3g.VertexBuffer.
 * Draws nothing and holds no vertex arrays; keeps the default colour.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
	private int defaultColor = 0xFFFFFFFF;

	public VertexBuffer() {
	}

	/** ARGB */
	public void setDefaultColor(int argb) {
		defaultColor = argb;
	}
}
