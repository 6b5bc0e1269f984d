/*
 * Header record that resolves a texture from the UTF path after its id and registers itself in the
 * shared cache under that id.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceRef extends HeaderBase {
    public ImageAsset texture;

    public final void readFrom(DataInputStream dis) throws IOException {
        super.readFrom(dis);
        texture = GameContext.getCachedResource(dis.readUTF());
        GameContext.cache.put(new Integer(super.headerId), this);
    }

    public final void reset() {
        texture = null;
    }
}
