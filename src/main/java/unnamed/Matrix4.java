/*
 * Matrix operations used by the camera and renderer code: invert, multiply, copy, scale,
 * translate, and transform arrays and vectors.
 */
package unnamed;

public interface Matrix4 {
    void invert();

    void multiply(Matrix4 m);

    void copyFrom(Matrix4 source);

    void setIdentity();

    void transformInts(int[] src, int[] dst);

    void reset();

    void postScale(float sx, float sy, float sz);

    void postTranslate(float tx, float ty, float tz);

    void transformFloats(float[] src, float[] dst);

    void transform(float[] vector);
}
