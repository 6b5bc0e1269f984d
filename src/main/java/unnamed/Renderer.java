package unnamed;

/**
 * beginFrame and endFrame bracket each frame. RenderScreen calls endFrame even when drawing
 * throws.
 */
public interface Renderer {
    void setTarget(SceneNode node);

    Matrix4 getCamera();

    Transformable2 getPipeline();

    Widget2 findItem(String label);

    CameraControl getCameraControl();

    void setActive(boolean active);

    void beginFrame(GraphicsWrapper g);

    void endFrame(GraphicsWrapper g);

    void setCamera(CameraControl camera, Matrix4 projection);

    void setTransform(Widget2 node, Matrix4 matrix);

    void clearFrame();

    ResourceProvider getScene();
}
