/*
 * Matrix4 built on the M3G Transform, so multiply and copyFrom cast their argument to Transform
 * and need a Transform-based Matrix4. multiply post-multiplies, putting the other matrix on the
 * right. The shared static scratch array carries values through transformInts. reset leaves the
 * matrix unchanged.
 */
package unnamed;

import javax.microedition.m3g.Transform;

public final class Matrix extends Transform implements Matrix4 {
   private static float[] scratch = new float[4];

   public final void multiply(Matrix4 other) {
      this.postMultiply((Transform)other);
   }

   public final void copyFrom(Matrix4 other) {
      this.set((Transform)other);
   }

   // converts fixed-point (2048 = 1.0) values, transforms them and converts back
   public final void transformInts(int[] src, int[] dst) {
      scratch[0] = src[0] / 2048.0F;
      scratch[1] = src[1] / 2048.0F;
      scratch[2] = src[2] / 2048.0F;
      scratch[3] = src[3] / 2048.0F;
      this.transform(scratch);
      // The float-to-int cast truncates toward zero: 1.2 scaled becomes 2457, and -0.0004 scaled
      // becomes 0.
      dst[0] = (int)(scratch[0] * 2048.0F);
      dst[1] = (int)(scratch[1] * 2048.0F);
      dst[2] = (int)(scratch[2] * 2048.0F);
      dst[3] = (int)(scratch[3] * 2048.0F);
   }

   public final void transformFloats(float[] src, float[] dst) {
      // Copying first leaves src untouched and works when src and dst are the same array.
      dst[0] = src[0];
      dst[1] = src[1];
      dst[2] = src[2];
      dst[3] = src[3];
      this.transform(dst);
   }

   public final void reset() {
   }
}
