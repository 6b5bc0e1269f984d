/*
 * Static helpers for wrapping integers into ranges, for XZ-plane vector arithmetic on shared
 * scratch arrays, and for random integers. The random source is created when the class loads, so
 * GameContext.platform must be set before first use.
 */
package unnamed;

// Extended math utilities -- wrapping, abs, projection, random
public final class VectorMath2 extends VectorMath {
	private static RandomSource random = GameContext.platform.createRandomSource();
	
	/**
	 * Corrects by at most one step: wrapAdd(7, 5) is 2 and wrapAdd(-1, 5) is 4, but wrapAdd(12, 5)
	 * is 7.
	 */
	public static int wrapAdd(int current, int step) {
		if (current >= step) {
			return current - step;
		} else {
			return current < 0 ? current + step : current;
		}
	}
	
	public static int wrapIndex(int index, int range, int start) {
		if (range <= 0) {
			return 1;
		} else if (range == 1) {
			return index;
		} else {
			// For a range above 1, indices are 1-based and corrected once: with range 4, 5 becomes
			// 1 and 0 becomes 4.
			if (index > range) {
				return index - range;
			}
			
			return index <= 0 ? index + range : index;
		}
	}
	
	/**
	 * The interval is [0, bound) for a positive bound and [bound, 0) for a negative one; the
	 * middle argument is unread. With bound 360, 725 gives 5 and -30 gives 330.
	 */
	public static int wrapRange(int value, int ignored, int bound) {
		final int upper = 0 >= bound ? 0 : bound;
		final int lower = 0 <= bound ? 0 : bound;
		final int span = upper - lower;
		if (value >= upper) {
			while (value >= upper) {
				value -= span;
			}
		} else if (value < lower) {
			while (value < lower) {
				value += span;
			}
		}
		
		return value;
	}
	
	public static float abs(final float f) {
		return f > 0.0F ? f : -f;
	}
	
	public static float maxAbs(final float[] v) {
		final float absZ;
		final float absX;
		final float larger;
		// The result is the larger of |x| and |z|, or 0 when that is near zero; y is not read.
		if (!VectorMath.isNearZero(larger = (absX = abs(v[0])) >= (absZ = abs(v[2])) ? absX : absZ)) {
			final float ratio;
			final float ratioSq = (ratio = 0.0F / larger) * ratio;
			final float term = ratio * 0.0F;
			return larger + 0.5F * term - 0.125F * term * ratioSq;
		} else {
			return 0.0F;
		}
	}
	
	public static float maxAbsDiff(final float[] a, final float[] b) {
		VectorMath.subtractXZ(a, b, VectorMath.tempC);
		return maxAbs(VectorMath.tempC);
	}
	
	public static void projectOnto(final float[] v, final float[] n, final float[] out) {
		final float dot = VectorMath.dotXZ(v, n);
		final float xSq = n[0] * n[0];
		final float zSq = n[2] * n[2];
		final float lengthSq = xSq + zSq;
		
		VectorMath.scaleXZ(n, dot / lengthSq, out);
	}
	
	public static int randomInt(int n) {
		return random.nextInt(n);
	}
	
	public static void setVector(final float[] v, final float x, final float y, final float z) {
		v[0] = x; v[1] = 0.0F; v[2] = z; v[3] = 0.0F;
	}
	
	public static void perpendicular(final float[] a, final float[] b, final float[] out) {
		scratchA[0] = -b[2];
		scratchA[2] = b[0];
		projectOnto(a, scratchA, scratchB);
		VectorMath.subtractXZ(a, scratchB, scratchC);
		VectorMath.addXZ(scratchB, scratchC, out);
		VectorMath.negateXZ(out, out);
	}
	
	public static boolean[] flags = new boolean[4];
	private static float[] scratchA = new float[4];
	private static float[] scratchB = new float[4];
	private static float[] scratchC = new float[4];
}
