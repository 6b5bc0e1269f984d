/*
 * Rendering backend that creates matrices, node transforms, cameras and models, and renders models
 * between beginFrame and endFrame once a camera is set.
 */
package unnamed;

public interface Renderer {
    void setTarget(SceneNode node);

    Matrix4 createMatrix();

    Transformable2 createNodeTransform();

    Widget2 loadModel(String path);

    CameraControl createCamera();

    void setActive(boolean active);

    void beginFrame(GraphicsWrapper g);

    void endFrame(GraphicsWrapper g);

    void setCamera(CameraControl camera, Matrix4 projection);

    void render(Widget2 model, Matrix4 matrix);

    void release();

    ResourceProvider getScene();
}
