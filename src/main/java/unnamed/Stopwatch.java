/*
 * Measures elapsed milliseconds using now(), which subclasses may override. reset zeroes the
 * count, clears pause and takes a fresh stamp; tick adds the time since the last stamp unless
 * paused. pause folds time so far into elapsed and stops counting, and paused is cleared only by
 * reset or restart. running is set here but not read.
 */
package unnamed;

public class Stopwatch {
   public long elapsed;
   public long lastStamp;
   public boolean running;
   public boolean paused;

   public final void reset() {
      this.elapsed = 0L;
      this.running = true;
      this.paused = false;
      this.lastStamp = this.now();
   }

   public long now() {
      return GameContext.platform.currentTimeMillis();
   }

   public final void stop() {
      this.running = false;
   }

   public final void tick() {
      if (!this.paused) {
         long stamp = this.now();
         this.elapsed += stamp - this.lastStamp;
         this.lastStamp = stamp;
      }
   }

   public final void restart() {
      this.reset();
   }

   public final void pause() {
      // A repeat pause only moves the stamp, adding no time.
      if (this.paused) {
         this.lastStamp = this.now();
      } else {
         this.paused = true;
         long stamp = this.now();
         this.elapsed += stamp - this.lastStamp;
         this.lastStamp = stamp;
      }
   }
}
