/*
 * Supplies a projection matrix as a Matrix4.
 */
package unnamed;

public interface ProjectionProvider {

    Matrix4 getProjection();
}
