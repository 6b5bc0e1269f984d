package unnamed;

import javax.microedition.m3g.Camera;

/**
 * An M3G Camera that also keeps its own viewport rectangle. The viewport starts at the full screen
 * size.
 */
public final class CameraImpl extends Camera implements CameraControl {

    public Rect viewport = new Rect();

    public CameraImpl() {
        viewport.width = GameContext.screenWidth;
        viewport.height = GameContext.screenHeight;
        viewport.x = 0;
        viewport.y = 0;
    }

    /**
     * Copies this camera's projection (set by setPerspective) into matrix; FrustumCuller combines
     * it with the camera's inverse transform.
     */
    public final void copyProjection(Matrix4 matrix) {
        super.getProjection((Matrix) matrix);
    }

    /**
     * Fails with an exception if called after releaseViewport(), because viewport is then null.
     */
    public final void setViewport(int x, int y, int width, int height) {
        viewport.x = x;
        viewport.y = y;
        viewport.width = width;
        viewport.height = height;
    }

    public final void releaseViewport() {
        viewport = null;
    }
}
