/*
 * Stand-in for the phone's M3G (JSR-184) implementation: javax.microedition.m3g.TriangleStripArray.
 * Draws nothing; the stand-in Loader builds meshes with it. Keeps the strips it is given.
 */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
	private int firstIndex;
	private int[] stripLengths;

	public TriangleStripArray(int firstIndex, int[] stripLengths) {
		if (stripLengths.length == 0 || firstIndex < 0) {
			throw new IllegalArgumentException();
		}
		for (int i = 0; i < stripLengths.length; i++) {
			if (stripLengths[i] < 3) {
				throw new IllegalArgumentException("strip shorter than 3");
			}
		}
		this.firstIndex = firstIndex;
		this.stripLengths = (int[]) stripLengths.clone();
	}
}
