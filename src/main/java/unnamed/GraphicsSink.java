/*
 * Contract for something that is advanced over time, played and stopped, transformed or rotated,
 * released, and that draws its children through a Renderer.
 */
package unnamed;

public interface GraphicsSink {
    void update(int delta);

    void play();

    void stop();

    void setTransform(Matrix4 transform);

    void rotate(float angle, float ax, float ay, float az);

    void release();

    void renderChildren(Renderer renderer);
}
