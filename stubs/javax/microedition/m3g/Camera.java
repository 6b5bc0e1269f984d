/*
 * Stand-in for the phone's M3G (JSR-184) implementation: javax.microedition.m3g.Camera.
 * Draws nothing; keeps the perspective it is given and returns the JSR-184 perspective matrix.
 */
package javax.microedition.m3g;

public class Camera extends Node {
	public static final int GENERIC = 48;
	public static final int PARALLEL = 49;
	public static final int PERSPECTIVE = 50;

	private int projectionType = GENERIC;
	private Transform projection = new Transform();

	public Camera() {
	}

	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
		if (fovy <= 0 || fovy >= 180 || aspectRatio <= 0 || near <= 0 || far <= 0 || near == far) {
			throw new IllegalArgumentException();
		}
		float h = (float) Math.tan(Math.toRadians(fovy) / 2.0);
		float w = aspectRatio * h;
		float d = far - near;
		float[] m = projection.m;
		for (int i = 0; i < 16; i++) {
			m[i] = 0.0f;
		}
		m[0] = 1.0f / w;
		m[5] = 1.0f / h;
		m[10] = -(near + far) / d;
		m[11] = -2.0f * near * far / d;
		m[14] = -1.0f;
		projectionType = PERSPECTIVE;
	}

	/** Copies the projection matrix into transform (when not null) and returns its type. */
	public int getProjection(Transform transform) {
		if (transform != null) {
			transform.set(projection);
		}
		return projectionType;
	}

	void duplicated() {
		super.duplicated();
		Transform copy = new Transform();
		copy.set(projection);
		projection = copy;
	}
}
