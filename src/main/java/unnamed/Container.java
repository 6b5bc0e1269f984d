package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Container extends ContainerNode implements ItemSource {
   private boolean initialized = false;
   private HeaderBase[] children2;
   private boolean hasExtra;
   private int extraValue;

   public Container() {
      this.visible = false;
   }

   @Override
   protected void readFields(DataInputStream in) throws IOException {
      // Stream order is base fields, a flag, an int only when the flag is set, then a count
      // followed by that many definitions. A count of 0 or less leaves children2 null.
      super.readFields(in);
      this.hasExtra = in.readBoolean();
      if (this.hasExtra) {
         this.extraValue = in.readInt();
      }

      int count;
      if ((count = in.readInt()) > 0) {
         this.children2 = new HeaderBase[count];

         for(int index = 0; index < count; ++index) {
            this.children2[index] = GameContext.readDefinition(in);
         }
      }

   }

   /**
    * Own children are searched first and the first matching headerId wins; otherwise the parent
    * lookup runs.
    */
   public final HeaderBase getEntry(int id) {
      if (this.children2 != null) {
         for(int index = 0; index < this.children2.length; ++index) {
            if (this.children2[index].headerId == id) {
               return this.children2[index];
            }
         }
      }

      return super.getEntry(id);
   }

   protected final void drawExtra(GraphicsWrapper renderer) {
      renderer.setColor(this.extraValue);
      renderer.setClip(this.x, this.y, this.width, this.height);
   }

   @Override
   public void onResume() {
      // paintTo runs before visible is set.
      this.layout(this);
      this.visible = true;
      super.onResume();
   }

   @Override
   protected void paintSelf(GraphicsWrapper renderer) {
      if (this.hasExtra) {
         this.drawExtra(renderer);
      }

      this.handlePaint(renderer);
      this.renderChildren(renderer);
   }

   public final void layout(Container root) {
      // The base paintTo runs at most once per instance; reset does not clear initialized.
      if (!this.initialized) {
         this.initialized = true;
         super.layout(root);
      }
   }

   @Override
   public void reset() {
      if (this.children2 != null) {
         for(int index = 0; index < this.children2.length; ++index) {
            // Each child is reset before its reference is dropped.
            this.children2[index].reset();
            this.children2[index] = null;
         }

         this.children2 = null;
      }

      super.reset();
   }
}
