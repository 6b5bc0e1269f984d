/*
 * Stand-in for the phone's M3G (JSR-184) implementation: javax.microedition.m3g.Graphics3D.
 * The singleton renders nothing: every call is accepted (a null camera, transform or target
 * included) and only the bound target, camera and viewport are kept.
 */
package javax.microedition.m3g;

public class Graphics3D {
	private static Graphics3D instance;

	private Object target;
	private Camera camera;
	private Transform cameraTransform;
	private int viewportX, viewportY, viewportWidth, viewportHeight;

	private Graphics3D() {
	}

	public static synchronized Graphics3D getInstance() {
		if (instance == null) {
			instance = new Graphics3D();
		}
		return instance;
	}

	public void bindTarget(Object target) {
		this.target = target;
	}

	public void releaseTarget() {
		target = null;
	}

	public void clear(Background background) {
	}

	public void setCamera(Camera camera, Transform transform) {
		this.camera = camera;
		this.cameraTransform = transform;
	}

	public void setViewport(int x, int y, int width, int height) {
		viewportX = x;
		viewportY = y;
		viewportWidth = width;
		viewportHeight = height;
	}

	public void render(Node node, Transform transform) {
	}
}
