/*
 * Reads a box centred on the node position from a stream. On each update it checks whether a
 * linked DirectionalLight's position lies inside that box, and if so it makes itself the overlay
 * of the current RenderScreen. onEvent resolves the light from a stored id through the route, and
 * updateTree returns at once until a region is linked. A box with zero or negative height skips
 * the Y test and acts as an XZ column.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ZoneTrigger extends ModelNode {

    protected final void load(DataInputStream in) throws IOException {
        super.load(in);
        // The stream order is fixed: three sizes, two ints that are read and discarded, type, id,
        // three offsets and facing.
        float sizeX = in.readFloat();
        float sizeY = in.readFloat();
        float sizeZ = in.readFloat();
        in.readInt();
        in.readInt();
        this.type = in.readInt();
        this.regionRef = in.readInt();
        this.offsetX = in.readFloat();
        this.offsetY = in.readFloat();
        this.offsetZ = in.readFloat();
        this.facing = in.readInt();
        // Full sizes are halved into extents around the position that super.load read. For
        // example, position x 10 with size 4 gives minX 8 and maxX 12.
        sizeX /= 2.0F;
        sizeZ /= 2.0F;
        sizeY /= 2.0F;
        this.minX = this.position[0] - sizeX;
        this.maxX = this.position[0] + sizeX;
        this.minZ = this.position[2] - sizeZ;
        this.maxZ = this.position[2] + sizeZ;
        this.minY = this.position[1] - sizeY;
        this.maxY = this.position[1] + sizeY;
    }

    public final void updateTree(int delta) {
        if (this.region == null) {
            return;
        } else {
            float[] regionPos = this.region.position;
            // The unordered range check still works when a negative size leaves a min above its
            // max.
            if (!VectorMath.inRangeUnordered(regionPos[0], this.minX, this.maxX)) {
                return;
            } else if (!VectorMath.inRangeUnordered(regionPos[2], this.minZ, this.maxZ)) {
                return;
            } else if (this.maxY - this.minY > 0.0F && !VectorMath.inRangeUnordered(regionPos[1], this.minY, this.maxY)) {
                return;
            } else {
                // GameScreen2.current must be a RenderScreen here, or the cast throws.
                RenderScreen r = (RenderScreen)GameScreen2.current;
                r.overlay = this;
            }
        }
    }

    public final void onEvent(Route route) {
        // An id of 0 means no link, and any region already set is kept.
        if (this.regionRef != 0) {
            this.region = (DirectionalLight)route.findById(this.regionRef);
        }
    }

    private float maxZ;
    private float maxX;
    private float maxY;
    private float minX;
    private float minY;
    private float minZ;
    public int type;
    private int regionRef;
    public DirectionalLight region;
    public float offsetX;
    public float offsetY;
    public float offsetZ;
    public int facing;
}
