/*
 * Keeps a clip matrix equal to the camera projection multiplied by the inverse of this node's
 * transform, and tests points against it for culling. bindTransform and attachTo each rebuild that
 * matrix right after their base call, so isPointOutside sees the current transform and projection.
 * The three matrices and the camera come from the shared renderer at construction, and dispose
 * releases them.
 */
package unnamed;

public class FrustumCuller extends ModelNode {
    public FrustumCuller() {
        Renderer renderer = RenderScreen.renderer;
        this.cameraControl = renderer.createCamera();
        this.viewMatrix = renderer.createMatrix();
        this.projectionMatrix = renderer.createMatrix();
        this.clipMatrix = renderer.createMatrix();
    }

    // combines the camera projection with the inverted node transform
    private void updateFrustum() {
        // The view matrix is the inverse of the node's own transform, which maps world points into
        // this node's space.
        this.viewMatrix.copyFrom(this.transform);
        this.viewMatrix.invert();
        // Must run whenever the transform or the provider changes; bindTransform and attachTo both
        // call it so clipMatrix stays current.
        this.cameraControl.copyProjection(this.projectionMatrix);
        // clipMatrix starts as a copy of the projection and is then multiplied by the view matrix.
        // Swapping these two calls gives a different product.
        this.clipMatrix.copyFrom(this.projectionMatrix);
        this.clipMatrix.multiply(this.viewMatrix);
    }

    public void dispose() {
        super.dispose();
        this.cameraControl.releaseViewport();
        this.cameraControl = null;
        // Each matrix is reset before its reference is dropped. The null checks let this run even
        // if a matrix was already cleared.
        if (this.viewMatrix != null) {
            this.viewMatrix.reset();
            this.viewMatrix = null;
        }

        if (this.projectionMatrix != null) {
            this.projectionMatrix.reset();
            this.projectionMatrix = null;
        }

        if (this.clipMatrix != null) {
            this.clipMatrix.reset();
            this.clipMatrix = null;
        }

    }

    public final void bindTransform() {
        super.bindTransform();
        this.updateFrustum();
    }

    public final void attachTo(ProjectionProvider provider) {
        super.attachTo(provider);
        this.updateFrustum();
    }

    // true when the point falls outside the clip volume
    public final boolean isPointOutside(float x, float y, float z) {
        tempPosition[0] = x;
        tempPosition[2] = z;
        tempPosition[1] = y;
        // Setting w to 1 makes the matrix apply its translation to the point.
        tempPosition[3] = 1.0F;
        this.clipMatrix.transform(tempPosition);
        // A point is inside only when w is not negative and each of x, y and z lies within -w..w.
        // For example, a clip result of (0.5, 0, 0, 1) passes every test, while (1.5, 0, 0, 1)
        // fails the first x test.
        if (tempPosition[3] < 0.0F) {
            return true;
        } else if (tempPosition[0] > tempPosition[3]) {
            return true;
        } else if (tempPosition[0] < -tempPosition[3]) {
            return true;
        } else if (tempPosition[1] > tempPosition[3]) {
            return true;
        } else if (tempPosition[1] < -tempPosition[3]) {
            return true;
        } else if (tempPosition[2] > tempPosition[3]) {
            return true;
        } else {
            return tempPosition[2] < -tempPosition[3] ? true : false;
        }
    }

    public CameraControl cameraControl;
    private Matrix4 viewMatrix;
    private Matrix4 projectionMatrix;
    private Matrix4 clipMatrix;
}
