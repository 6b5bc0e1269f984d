/*
 * Camera operations the renderer needs: copying the projection, setting or releasing the viewport,
 * and setting the perspective.
 */
package unnamed;

public interface CameraControl {

    void copyProjection(Matrix4 matrix);

    void setViewport(int x, int y, int width, int height);

    void releaseViewport();

    void setPerspective(float fovy, float aspect, float near, float far);
}
