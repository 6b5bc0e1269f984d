package unnamed;

/**
 * Drawing target; ResourceCache hands out AnimatedModel instances through this type.
 */
public interface GraphicsSink {
    void update(int argbColor);

    void play();

    void stop();

    void setTransform(Matrix4 imageIndex);

    void rotate(float x, float y, float width, float height);

    void release();

    void renderChildren(Renderer text);
}
