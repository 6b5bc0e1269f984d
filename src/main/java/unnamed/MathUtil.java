package unnamed;

/**
 * Fixed-point helpers of the keyframe players, with 2048 as 1.0.
 */
public final class MathUtil {
   public static final int ONE = 2048;

   /**
    * num / den as a fixed-point fraction: 50 of 100 gives 1024. A zero span gives 0.
    */
   public static int ratio(int num, int den) {
      return den == 0 ? 0 : (int)(((long)num << 11) / den);
   }

   /**
    * From a to b by the fixed-point fraction t.
    */
   public static int lerp(int a, int b, int t) {
      return a + (int)((long)(b - a) * t >> 11);
   }

   public static int multiply(int a, int b) {
      return (int)((long)a * b >> 11);
   }

   /**
    * w of a unit quaternion from its x, y and z (q[0..2]).
    */
   public static int computeW(int[] q) {
      long rest = (long)ONE * ONE - (long)q[0] * q[0] - (long)q[1] * q[1] - (long)q[2] * q[2];
      return rest <= 0L ? 0 : (int)Math.sqrt((double)rest);
   }

   /**
    * Copies the four values of a model's rotation or scale into a mesh's own array.
    */
   public static void expand(int[] src, int[] dst) {
      System.arraycopy(src, 0, dst, 0, 4);
   }

   /**
    * value limited to at most max.
    */
   public static int clamp(int value, int max) {
      return value > max ? max : value;
   }
}
