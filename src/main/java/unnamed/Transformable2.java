package unnamed;

/**
 * Rotation methods take an angle plus an axis given by ax, ay and az.
 */
public interface Transformable2 {
    void multiply(Matrix4 other);

    void setViewport(int x, int y, int width, int height);

    void identity();

    void postRotate(float angle, float ax, float ay, float az);

    void setOrientation(float angle, float ax, float ay, float az);

    void setScale(float sx, float sy, float sz);

    void setTranslation(float tx, float ty, float tz);

    void translate(float dx, float dy, float dz);

    void setRotation(float angle, float ax, float ay, float az);
}
