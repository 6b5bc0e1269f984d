/*
 * Stand-in for the phone's M3G (JSR-184) implementation: javax.microedition.m3g.KeyframeSequence.
 * Keeps its keyframes and samples them for real (STEP, LINEAR and SLERP; SPLINE is sampled as
 * LINEAR and SQUAD as SLERP). Times outside the keyframes take the first or last value (the
 * CONSTANT repeat mode, the only one the game uses).
 */
package javax.microedition.m3g;

public class KeyframeSequence extends Object3D {
	public static final int LINEAR = 176;
	public static final int SLERP = 177;
	public static final int SPLINE = 178;
	public static final int SQUAD = 179;
	public static final int STEP = 180;

	private final int components;
	private final int interpolation;
	private int[] times;
	private float[][] values;
	private int duration;

	public KeyframeSequence(int numKeyframes, int numComponents, int interpolation) {
		if (numKeyframes < 1 || numComponents < 1 || interpolation < LINEAR || interpolation > STEP
				|| ((interpolation == SLERP || interpolation == SQUAD) && numComponents != 4)) {
			throw new IllegalArgumentException();
		}
		this.components = numComponents;
		this.interpolation = interpolation;
		this.times = new int[numKeyframes];
		this.values = new float[numKeyframes][numComponents];
	}

	public void setKeyframe(int index, int time, float[] value) {
		if (index < 0 || index >= times.length) {
			throw new IndexOutOfBoundsException();
		}
		if (time < 0 || value.length < components) {
			throw new IllegalArgumentException();
		}
		times[index] = time;
		System.arraycopy(value, 0, values[index], 0, components);
	}

	public void setDuration(int duration) {
		if (duration <= 0) {
			throw new IllegalArgumentException();
		}
		this.duration = duration;
	}

	public int getDuration() {
		return duration;
	}

	public int getComponentCount() {
		return components;
	}

	/** Writes the value at the given sequence time into out and returns the component count. */
	int sample(float time, float[] out) {
		int last = times.length - 1;
		int k = -1;
		while (k < last && times[k + 1] <= time) {
			k++;
		}
		if (k < 0 || k == last || interpolation == STEP || times[k + 1] == times[k]) {
			System.arraycopy(values[Math.max(k, 0)], 0, out, 0, components);
			return components;
		}
		float s = (time - times[k]) / (times[k + 1] - times[k]);
		float[] a = values[k], b = values[k + 1];
		if (interpolation == SLERP || interpolation == SQUAD) {
			slerp(a, b, s, out);
		} else {
			for (int i = 0; i < components; i++) {
				out[i] = a[i] + (b[i] - a[i]) * s;
			}
		}
		return components;
	}

	private static void slerp(float[] a, float[] b, float s, float[] out) {
		float dot = a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3];
		float sign = dot < 0 ? -1.0f : 1.0f;
		dot *= sign;
		float wa = 1.0f - s, wb = s;
		if (dot < 0.9995f) {
			double theta = Math.acos(dot);
			double sin = Math.sin(theta);
			wa = (float) (Math.sin((1.0f - s) * theta) / sin);
			wb = (float) (Math.sin(s * theta) / sin);
		}
		for (int i = 0; i < 4; i++) {
			out[i] = wa * a[i] + sign * wb * b[i];
		}
	}

	void duplicated() {
		super.duplicated();
		times = (int[]) times.clone();
		float[][] copy = new float[values.length][];
		for (int i = 0; i < values.length; i++) {
			copy[i] = (float[]) values[i].clone();
		}
		values = copy;
	}
}
