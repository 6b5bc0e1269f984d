/*
 * Header entry that reads a model reference and five shorts plus a flag from a stream, after the
 * base fields. A non-empty path loads the model through the resource cache; an empty path is
 * followed by an id, and a nonzero id takes the texture of the ResourceRef cached under it. An
 * empty path with id 0 leaves model null. reset drops only the model.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Spawn extends HeaderBase {
   public ImageAsset model;
   public int x;
   public int y;
   public int width;
   public int height;
   public int depth;
   public boolean enabled;

   @Override
   public final void readFrom(DataInputStream in) throws IOException {
      super.readFrom(in);
      String path;
      if (!(path = in.readUTF()).equals("")) {
         this.model = GameContext.getCachedResource(path);
      } else {
         int id;
         // The id is present in the stream only when the path is empty.
         if ((id = in.readInt()) != 0) {
            this.model = ((ResourceRef)GameContext.cache.get(new Integer(id))).texture;
         }
      }

      // Each short is sign-extended to int, so values span -32768 to 32767.
      this.x = in.readShort();
      this.y = in.readShort();
      this.width = in.readShort();
      this.height = in.readShort();
      this.depth = in.readShort();
      this.enabled = in.readBoolean();
   }

   @Override
   public final void reset() {
      this.model = null;
   }
}
