/*
 * Scene node that hands timing and drawing to an optional GameScreen2: onEvent passes the time to
 * its step after the base handling, and onPaintNode passes the graphics to its handleEvent. With
 * no renderer, onEvent does only the base work and painting draws nothing.
 */
package unnamed;

/**
 * onOpen and onTick always return true here; the state machine does not read their results.
 */
public final class Sprite extends SceneNode {
   public GameScreen2 renderer;

   public Sprite() {
      this.visible = true;
   }

   @Override
   public final boolean onOpen() {
      return true;
   }

   @Override
   public final void onEvent(int time) {
      super.onEvent(time);
      if (this.renderer != null) {
         this.renderer.step(time);
      }

   }

   @Override
   public final boolean onTick() {
      return true;
   }

   @Override
   protected final void onPaintNode(GraphicsWrapper graphics) {
      if (this.renderer != null) {
         this.renderer.handleEvent(graphics);
      }

   }

   @Override
   public final void reset() {
      // The renderer is dropped before the base reset runs.
      this.renderer = null;
      super.reset();
   }
}
