/*
 * Stopwatch that starts counting when constructed, using the platform clock.
 */
package unnamed;

public final class SystemTimer extends Stopwatch {
   public SystemTimer() {
      this.reset();
   }

   @Override
   public final long now() {
      return GameContext.platform.currentTimeMillis();
   }
}
