/*
 * Static float helpers for vectors held in arrays, many of which touch only the X and Z entries
 * and leave index 1 alone. They also give scalar interpolation, clamping and angle utilities in
 * degrees. directionFromAngle and angleFromVector share an XZ convention where 0 degrees points
 * toward -Z and 45 maps to (+X, -Z). Methods with a dst or result array write into it without
 * allocating, and the four temp arrays are public scratch buffers shared by every caller.
 */
package unnamed;

public class VectorMath {

    public static void scaleXZ(float[] src, float scale, float[] dst) {
        dst[0] = src[0] * scale;
        dst[2] = src[2] * scale;
    }

    public static void scaleXYZ(float[] src, float scale, float[] dst) {
        dst[0] = src[0] * scale;
        dst[1] = src[1] * scale;
        dst[2] = src[2] * scale;
    }

    /**
     * The result is to minus from, so the argument order sets the direction.
     */
    public static void subtractXZ(float[] from, float[] to, float[] dst) {
        dst[0] = to[0] - from[0];
        dst[2] = to[2] - from[2];
    }

    public static void addXZ(float[] first, float[] second, float[] dst) {
        dst[0] = second[0] + first[0];
        dst[2] = second[2] + first[2];
    }

    /**
     * Scales the vector in place and returns its original length. If the squared length is below
     * 1e-5 (a length under about 0.00316), it returns 0 and leaves the vector unchanged.
     */
    public static float normalize(float[] vec) {
        float lengthSq = vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2];
        if (isTiny(lengthSq)) {
            return 0.0F;
        } else {
            float length = (float)Math.sqrt(lengthSq);
            float inv = (float)(1.0D / length);
            vec[0] = vec[0] * inv;
            vec[1] = vec[1] * inv;
            vec[2] = vec[2] * inv;
            return length;
        }
    }

    /**
     * Only X and Z are normalized; Y keeps its value, so the full 3D length may differ from 1.
     */
    public static float normalizeXZ(float[] vec) {
        float lengthSq = vec[0] * vec[0] + vec[2] * vec[2];
        if (isTiny(lengthSq)) {
            return 0.0F;
        } else {
            float length = (float)Math.sqrt(lengthSq);
            float inv = (float)(1.0D / length);
            vec[0] = vec[0] * inv;
            vec[2] = vec[2] * inv;
            return length;
        }
    }

    public static float abs(float value) {
        if (value >= 0.0F) return value;
        return -value;
    }

    public static void negateXZ(float[] src, float[] dst) {
        dst[0] = -src[0];
        dst[2] = -src[2];
    }

    public static float dotXZ(float[] a, float[] b) {
        return a[0] * b[0] + a[2] * b[2];
    }

    public static float dot(float[] a, float[] vec) {
        float s = a[0] * vec[0];
        s += a[1] * vec[1];
        return s += a[2] * vec[2];
    }

    public static float distanceSqXZ(float[] a, float[] b) {
        float x = a[0] - b[0];
        float z = a[2] - b[2];
        return x * x + z * z;
    }

    public static float lengthSqXZ(float[] vec) {
        return vec[0] * vec[0] + vec[2] * vec[2];
    }

    /**
     * dst must be a different array from a and b, because dst[0] is written before a[0] and b[0]
     * are read for the later entries.
     */
    public static void cross(float[] a, float[] b, float[] dst) {
        dst[0] = a[1] * b[2] - a[2] * b[1];
        dst[1] = a[2] * b[0] - a[0] * b[2];
        dst[2] = a[0] * b[1] - a[1] * b[0];
    }

    public static float sqrt(double value) {
        return (float)Math.sqrt(value);
    }

    public static float sinDeg(float degrees) {
        // The factor turns degrees into radians before the sine is taken.
        return (float)Math.sin((double)(degrees * 0.01745328F));
    }

    public static float clamp(float value, float min, float max) {
        if (value > max) {
            return max;
        } else {
            if (value < min) {
                return min;
            } else {
                return value;
            }
        }
    }

    public static boolean inRange(float value, float min, float max) {
        if (value > max) {
            return false;
        } else {
            if (value < min) {
                return false;
            } else {
                return true;
            }
        }
    }

    public static boolean inRangeUnordered(float value, float bound1, float bound2) {
        if (bound2 > bound1) {
            return inRange(value, bound1, bound2);
        } else {
            return inRange(value, bound2, bound1);
        }
    }

    /**
     * Takes the absolute value first, because isTiny by itself returns true for every negative
     * number.
     */
    public static boolean isNearZero(float value) {
        if(value < 0.0F) {
            value = -value;
        }

        return isTiny(value);
    }

    public static boolean isTiny(float x) {
        return x < 1.0E-5F;
    }

    /**
     * result may be the same array as base or direction, since each entry reads only its own
     * index.
     */
    public static void multiplyAdd(float[] base, float[] direction, float scale, float[] result) {
        result[0] = direction[0] * scale + base[0];
        result[1] = direction[1] * scale + base[1];
        result[2] = direction[2] * scale + base[2];
    }

    /**
     * Equal x endpoints return 0 instead of dividing by zero. Outside the endpoints the line
     * extrapolates: (0,10)-(4,30) at x=1 gives 10 + 1*20/4 = 15.
     */
    public static float mapLinear(float x0, float y0, float x1, float y1, float x) {
        float result;
        if(x1 == x0) {
            result = 0.0F;
        } else {
            result = y0 + (x - x0) * (y1 - y0) / (x1 - x0);
        }

        return result;
    }

    public static float mapLinearClamped(float x0, float y0, float x1, float y1, float x) {
        float highValue;
        float low;
        float high;
        float lowValue;
        // The endpoints are ordered so either direction works, and past either end the matching y
        // is returned. With (4,30)-(0,10): x=5 gives 30, x=-1 gives 10, and x=1 interpolates to
        // 15. Equal x endpoints never reach mapLinear.
        if(x0 > x1) {
            high = x0;
            low = x1;
            highValue = y0;
            lowValue = y1;
        } else {
            high = x1;
            low = x0;
            highValue = y1;
            lowValue = y0;
        }

        if(x >= high) {
            return highValue;
        } else if(x > low) {
            return mapLinear(x0, y0, x1, y1, x);
        } else {
            return lowValue;
        }
    }

    public static float lerp(float from, float to, float t) {
        float result = from + (to - from) * t;
        return result;
    }

    /**
     * t=0 gives p0 and t=1 gives p2; t=0.5 gives 0.25*p0 + 0.5*p1 + 0.25*p2.
     */
    public static float quadBezier(float p0, float p1, float p2, float t) {
        float inv = 1.0F - t;
        float result = inv * inv * p0;
        result += t * 2.0F * inv * p1;
        result += t * t * p2;
        return result;
    }

    public static void copyXYZ(float[] src, float[] dst) {
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
    }

    public static void zeroXYZ(float[] vec) {
        vec[0] = 0.0F;
        vec[1] = 0.0F;
        vec[2] = 0.0F;
    }

    /**
     * Writes index 3, so the array needs at least four elements.
     */
    public static void setIdentity(float[] vec) {
        vec[0] = 0.0F;
        vec[1] = 0.0F;
        vec[2] = 0.0F;
        vec[3] = 1.0F;
    }

    public static float[] tempA = new float[4];
    public static float[] tempB = new float[4];
    public static float[] tempC = new float[4];
    public static float[] tempD = new float[4];

    /**
     * Works on the absolute X and Z values, looks up the angle of the smaller-over-larger ratio,
     * and then mirrors the result into the right quadrant. For example, (1,0,-1) gives ratio 1 at
     * index 45, which stays 45 after the swap, and (0,0,1) gives 0 and then 180 - 0 = 180.
     */
    public static int angleFromVector(float[] vec) {
        float x = vec[0];
        float z = vec[2];
        boolean negX = false;
        boolean negZ = false;
        boolean swapped = false;

        int angle;
        if(x < 0.0F) {
            x = -x;
            negX = true;
        }

        if(z < 0.0F) {
            z = -z;
            negZ = true;
        }

        float ratio;
        if(x < z) {
            ratio = x / z;
        } else {
            ratio = z / x;
            swapped = true;
        }

        if(ratio > 1.0F) {
            angle = 0;
        } else {
            // binary search in the table of tangents for whole degrees
            int lo = 0;
            int hi = ANGLE_TABLE.length;
            int mid = (lo + hi) >> 1;

            // Finds the smallest index whose table entry is at least the ratio, so results round
            // up to the next whole degree: ratio 0.5 falls between entries 26 and 27 and gives 27.
            // A zero vector makes the ratio NaN, every comparison fails, the index ends at 0, and
            // the method returns 90.
            while(lo < hi) {
                if(ratio > ANGLE_TABLE[mid]) {
                    lo = mid + 1;
                } else {
                    hi = mid;
                }

                mid = (lo + hi) / 2;
            }

            angle = mid;
        }

        if(swapped) {
            angle = 90 - angle;
        }

        if(!negZ) {
            angle = 180 - angle;
        }

        if(negX) {
            angle = 360 - angle;
        }

        return angle;
    }

    /**
     * Only one 360 correction is applied, so the result lands in -180..180 when both inputs lie in
     * 0..360. For example, 350 and 10 give 340 and then -20.
     */
    public static float angleDiff(float from, float to) {
        float diff = from - to;
        if(diff > 180.0F) {
            diff -= 360.0F;
        }

        if(diff < -180.0F) {
            diff += 360.0F;
        }

        return diff;
    }

    /**
     * Adds delta, then raises negatives by 360 and folds values above 360 with the remainder.
     * 350+30 gives 20, 10-30 gives 340, and exactly 360 stays 360.
     */
    public static float wrapAngle(float angle, float delta) {
        for(angle += delta; angle < 0.0F; angle += 360.0F) {
            ;
        }

        if(angle > 360.0F) {
            angle = angle % 360.0F;
        }

        return angle;
    }

    /**
     * 0 degrees gives (0,0,-1) and 180 gives (0,0,1); Y is always 0.
     */
    public static void directionFromAngle(float degrees, float[] dir) {
        dir[0] = sinDeg(degrees);
        dir[1] = 0.0F;
        dir[2] = -(float)Math.cos((double)(degrees * 0.01745328F));
    }

    private static final float[] ANGLE_TABLE = new float[] { 0.0F, 0.017455066F, 0.03492077F, 0.05240778F, 0.06992681F, 0.087488666F, 0.10510424F, 0.12278456F, 0.14054084F, 0.15838444F, 0.17632698F, 0.19438031F, 0.21255656F, 0.23086819F, 0.249328F, 0.2679492F, 0.2867454F, 0.30573067F, 0.3249197F, 0.3443276F, 0.36397022F, 0.38386405F, 0.40402624F, 0.4244748F, 0.4452287F, 0.46630767F, 0.4877326F, 0.5095255F, 0.53170943F, 0.55430907F, 0.57735026F, 0.6008606F, 0.62486935F, 0.64940757F, 0.6745085F, 0.70020753F, 0.72654253F, 0.75355405F, 0.78128564F, 0.80978405F, 0.83909965F, 0.8692867F, 0.90040404F, 0.9325151F, 0.96568877F, 1.0F };
}
