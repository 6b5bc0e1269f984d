package unnamed;

/**
 * Tests points against the camera clip volume, given in this node's transform.
 */
public class FrustumCuller extends ModelNode {
    public FrustumCuller() {
        Renderer renderer = RenderScreen.renderer;
        this.node = (CameraControl)renderer.getCameraControl();
        this.localMatrix = (Matrix4)renderer.getCamera();
        this.tempMatrix = (Matrix4)renderer.getCamera();
        this.worldMatrix = (Matrix4)renderer.getCamera();
    }

    // combines the camera projection with the inverted node transform
    private void updateFrustum() {
        this.localMatrix.preMultiply(this.transform);
        this.localMatrix.invert();
        Matrix4 projection = this.tempMatrix;
        // Must run whenever the transform or the provider changes; bindTransform and attachTo both
        // call it so worldMatrix stays current.
        this.node.setProjection(projection);
        this.worldMatrix.preMultiply(this.tempMatrix);
        this.worldMatrix.multiply(this.localMatrix);
    }

    public void dispose() {
        super.dispose();
        // node is nulled after release, so any use after dispose throws.
        this.node.releaseViewport();
        this.node = null;
        if (this.localMatrix != null) {
            this.localMatrix.reset();
            this.localMatrix = null;
        }

        if (this.tempMatrix != null) {
            this.tempMatrix.reset();
            this.tempMatrix = null;
        }

        if (this.worldMatrix != null) {
            this.worldMatrix.reset();
            this.worldMatrix = null;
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
        // With w set to 1 the point is treated as a position; the shared scratch array is
        // overwritten on every call.
        tempPosition[0] = x;
        tempPosition[2] = z;
        tempPosition[1] = y;
        tempPosition[3] = 1.0F;
        this.worldMatrix.transform(tempPosition);
        // Negative w means the point lies behind the camera.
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

    public CameraControl node;
    private Matrix4 localMatrix;
    private Matrix4 tempMatrix;
    private Matrix4 worldMatrix;
}
