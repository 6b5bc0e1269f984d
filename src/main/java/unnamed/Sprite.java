package unnamed;

/**
 * Always reports active and finished, so isActive and isFinished never gate it.
 */
public final class Sprite extends SceneNode {
   public GameScreen2 renderer;

   public Sprite() {
      this.visible = true;
   }

   @Override
   public final boolean isActive() {
      return true;
   }

   @Override
   public final void onEvent(int type) {
      // The base handles the event first, then the renderer steps.
      super.onEvent(type);
      if (this.renderer != null) {
         this.renderer.step(type);
      }

   }

   @Override
   public final boolean isFinished() {
      return true;
   }

   @Override
   protected final void onPaintNode(GraphicsWrapper ctx) {
      if (this.renderer != null) {
         this.renderer.handleEvent(ctx);
      }

   }

   @Override
   public final void reset() {
      // The renderer is dropped before the base reset.
      this.renderer = null;
      super.reset();
   }
}
