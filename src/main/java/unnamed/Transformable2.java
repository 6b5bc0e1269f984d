package unnamed;

/**
 * Rotation methods take an angle plus an axis given by ax, ay and az, or a quaternion.
 */
public interface Transformable2 {
    void copyTransformTo(Matrix4 target);

    void clearOrientation(int angle, int ax, int ay, int az);

    void identity();

    void postRotate(float angle, float ax, float ay, float az);

    void setOrientation(float angle, float ax, float ay, float az);

    void setScale(float sx, float sy, float sz);

    void setTranslation(float tx, float ty, float tz);

    void translate(float dx, float dy, float dz);

    void postRotateQuat(float qx, float qy, float qz, float qw);
}
