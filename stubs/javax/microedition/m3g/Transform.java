/*
 * Stand-in for the phone's M3G (JSR-184) implementation: javax.microedition.m3g.Transform.
 * Draws nothing; a real 4x4 float matrix (row-major), as the game reads positions through it.
 */
package javax.microedition.m3g;

public class Transform {
	final float[] m = new float[16];

	public Transform() {
		setIdentity();
	}

	public void setIdentity() {
		for (int i = 0; i < 16; i++) {
			m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
		}
	}

	public void set(Transform transform) {
		System.arraycopy(transform.m, 0, m, 0, 16);
	}

	/** Copies the 16 elements out, row by row. */
	public void get(float[] matrix) {
		if (matrix.length < 16) {
			throw new IllegalArgumentException();
		}
		System.arraycopy(m, 0, matrix, 0, 16);
	}

	/** this = this * transform */
	public void postMultiply(Transform transform) {
		postMultiply(transform.m);
	}

	public void postTranslate(float tx, float ty, float tz) {
		postMultiply(new float[] { 1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1 });
	}

	public void postScale(float sx, float sy, float sz) {
		postMultiply(new float[] { sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1 });
	}

	/** The quaternion (x, y, z, w), normalized, as a rotation: this = this * R. */
	public void postRotateQuat(float qx, float qy, float qz, float qw) {
		float len = (float) Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
		if (len == 0.0f) {
			throw new IllegalArgumentException("zero quaternion");
		}
		float x = qx / len, y = qy / len, z = qz / len, w = qw / len;
		postMultiply(new float[] {
				1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w), 0,
				2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w), 0,
				2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y), 0,
				0, 0, 0, 1 });
	}

	private void postMultiply(float[] b) {
		float[] r = new float[16];
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				float sum = 0;
				for (int k = 0; k < 4; k++) {
					sum += m[row * 4 + k] * b[k * 4 + col];
				}
				r[row * 4 + col] = sum;
			}
		}
		System.arraycopy(r, 0, m, 0, 16);
	}

	/** Gauss-Jordan inversion; a singular matrix throws ArithmeticException and stays unchanged. */
	public void invert() {
		float[] a = new float[16];
		System.arraycopy(m, 0, a, 0, 16);
		float[] inv = new float[16];
		for (int i = 0; i < 4; i++) {
			inv[i * 5] = 1.0f;
		}
		for (int col = 0; col < 4; col++) {
			int pivot = col;
			for (int row = col + 1; row < 4; row++) {
				if (Math.abs(a[row * 4 + col]) > Math.abs(a[pivot * 4 + col])) {
					pivot = row;
				}
			}
			float p = a[pivot * 4 + col];
			if (p == 0.0f) {
				throw new ArithmeticException("singular matrix");
			}
			for (int k = 0; k < 4; k++) {
				float t = a[col * 4 + k]; a[col * 4 + k] = a[pivot * 4 + k]; a[pivot * 4 + k] = t;
				t = inv[col * 4 + k]; inv[col * 4 + k] = inv[pivot * 4 + k]; inv[pivot * 4 + k] = t;
			}
			for (int k = 0; k < 4; k++) {
				a[col * 4 + k] /= p;
				inv[col * 4 + k] /= p;
			}
			for (int row = 0; row < 4; row++) {
				float f = a[row * 4 + col];
				if (row != col && f != 0.0f) {
					for (int k = 0; k < 4; k++) {
						a[row * 4 + k] -= f * a[col * 4 + k];
						inv[row * 4 + k] -= f * inv[col * 4 + k];
					}
				}
			}
		}
		System.arraycopy(inv, 0, m, 0, 16);
	}

	/** Multiplies each 4-component vector (x, y, z, w) of the array by this matrix, in place. */
	public void transform(float[] vectors) {
		if (vectors.length % 4 != 0) {
			throw new IllegalArgumentException();
		}
		for (int i = 0; i < vectors.length; i += 4) {
			float x = vectors[i], y = vectors[i + 1], z = vectors[i + 2], w = vectors[i + 3];
			for (int row = 0; row < 4; row++) {
				vectors[i + row] = m[row * 4] * x + m[row * 4 + 1] * y + m[row * 4 + 2] * z + m[row * 4 + 3] * w;
			}
		}
	}
}
