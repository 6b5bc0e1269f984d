package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Container extends ContainerNode implements ItemSource {
   private boolean initialized = false;
   private HeaderBase[] definitions;
   private boolean hasColor;
   private int color;

   public Container() {
      this.visible = false;
   }

   @Override
   protected void readFields(DataInputStream in) throws IOException {
      // Stream order is base fields, a flag, an int only when the flag is set, then a count
      // followed by that many definitions. A count of 0 or less leaves definitions null.
      super.readFields(in);
      this.hasColor = in.readBoolean();
      if (this.hasColor) {
         this.color = in.readInt();
      }

      int count;
      if ((count = in.readInt()) > 0) {
         this.definitions = new HeaderBase[count];

         for(int index = 0; index < count; ++index) {
            this.definitions[index] = GameContext.readDefinition(in);
         }
      }

   }

   /**
    * Own children are searched first and the first matching headerId wins; otherwise the parent
    * lookup runs.
    */
   public final HeaderBase getEntry(int id) {
      if (this.definitions != null) {
         for(int index = 0; index < this.definitions.length; ++index) {
            if (this.definitions[index].headerId == id) {
               return this.definitions[index];
            }
         }
      }

      return super.getEntry(id);
   }

   protected final void applyColorAndClip(GraphicsWrapper graphics) {
      graphics.setColor(this.color);
      graphics.setClip(this.x, this.y, this.width, this.height);
   }

   @Override
   public void onResume() {
      // layout runs before visible is set.
      this.layout(this);
      this.visible = true;
      super.onResume();
   }

   @Override
   protected void paintSelf(GraphicsWrapper graphics) {
      if (this.hasColor) {
         this.applyColorAndClip(graphics);
      }

      this.handlePaint(graphics);
      this.renderChildren(graphics);
   }

   public final void layout(Container root) {
      // The base layout runs at most once per instance; reset does not clear initialized.
      if (!this.initialized) {
         this.initialized = true;
         super.layout(root);
      }
   }

   @Override
   public void reset() {
      if (this.definitions != null) {
         for(int index = 0; index < this.definitions.length; ++index) {
            // Each child is reset before its reference is dropped.
            this.definitions[index].reset();
            this.definitions[index] = null;
         }

         this.definitions = null;
      }

      super.reset();
   }
}
