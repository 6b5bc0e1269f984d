/*
 * Stand-in for the phone's M3G (JSR-184) implementation: javax.microedition.m3g.Transformable.
 * Draws nothing; translation T, orientation R (a unit quaternion) and scale S are kept for real,
 * and getCompositeTransform gives T * R * S * M. The game never calls setTransform, so the
 * generic matrix M stays the identity and is not stored.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
	private float[] translation = new float[3];
	/** x, y, z, w */
	private float[] orientation = { 0, 0, 0, 1 };
	private float[] scale = { 1, 1, 1 };

	Transformable() {
	}

	public void setTranslation(float tx, float ty, float tz) {
		translation[0] = tx;
		translation[1] = ty;
		translation[2] = tz;
	}

	public void translate(float tx, float ty, float tz) {
		translation[0] += tx;
		translation[1] += ty;
		translation[2] += tz;
	}

	public void setScale(float sx, float sy, float sz) {
		scale[0] = sx;
		scale[1] = sy;
		scale[2] = sz;
	}

	public void setOrientation(float angle, float ax, float ay, float az) {
		quaternion(angle, ax, ay, az, orientation);
	}

	/** R = R * rotation(angle, axis) */
	public void postRotate(float angle, float ax, float ay, float az) {
		float[] b = new float[4];
		quaternion(angle, ax, ay, az, b);
		float[] a = orientation;
		orientation = new float[] {
				a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
				a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
				a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
				a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2] };
		normalize(orientation);
	}

	/** Angle in degrees, then the unit axis; the identity gives angle 0 and axis (0, 0, 0). */
	public void getOrientation(float[] angleAxis) {
		if (angleAxis.length < 4) {
			throw new IllegalArgumentException();
		}
		float w = Math.max(-1.0f, Math.min(1.0f, orientation[3]));
		float s = (float) Math.sqrt(1.0 - w * w);
		if (s < 1e-6f) {
			angleAxis[0] = angleAxis[1] = angleAxis[2] = angleAxis[3] = 0.0f;
			return;
		}
		angleAxis[0] = (float) Math.toDegrees(2.0 * Math.acos(w));
		angleAxis[1] = orientation[0] / s;
		angleAxis[2] = orientation[1] / s;
		angleAxis[3] = orientation[2] / s;
	}

	public void getCompositeTransform(Transform transform) {
		transform.setIdentity();
		transform.postTranslate(translation[0], translation[1], translation[2]);
		transform.postRotateQuat(orientation[0], orientation[1], orientation[2], orientation[3]);
		transform.postScale(scale[0], scale[1], scale[2]);
	}

	/** Sets an animated property from its blended value (see Object3D.animate). */
	void applyAnimated(int property, float[] v) {
		if (property == AnimationTrack.ORIENTATION) {
			System.arraycopy(v, 0, orientation, 0, 4);
			if (!normalize(orientation)) {
				orientation[3] = 1.0f;
			}
		} else if (property == AnimationTrack.TRANSLATION) {
			setTranslation(v[0], v[1], v[2]);
		} else if (property == AnimationTrack.SCALE) {
			setScale(v[0], v[1], v[2]);
		}
	}

	void duplicated() {
		super.duplicated();
		translation = (float[]) translation.clone();
		orientation = (float[]) orientation.clone();
		scale = (float[]) scale.clone();
	}

	/** Angle (degrees) and axis to a unit quaternion; angle 0 is the identity whatever the axis. */
	private static void quaternion(float angle, float ax, float ay, float az, float[] q) {
		float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		if (angle == 0.0f) {
			q[0] = q[1] = q[2] = 0.0f;
			q[3] = 1.0f;
			return;
		}
		if (len == 0.0f) {
			throw new IllegalArgumentException("rotation axis is zero");
		}
		double half = Math.toRadians(angle) / 2.0;
		float s = (float) Math.sin(half) / len;
		q[0] = ax * s;
		q[1] = ay * s;
		q[2] = az * s;
		q[3] = (float) Math.cos(half);
	}

	/** Returns false (and leaves q) when q is zero. */
	static boolean normalize(float[] q) {
		float len = (float) Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
		if (len == 0.0f) {
			return false;
		}
		for (int i = 0; i < 4; i++) {
			q[i] /= len;
		}
		return true;
	}
}
