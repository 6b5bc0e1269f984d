package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class OptionalDataRecord extends Widget {
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Optional ints follow the two fixed ones in the fixed order x, y, width, height;
     * fields whose bit is clear keep their previous value.
     */
    protected final void readOptional(DataInputStream in) throws IOException {
        this.nodeId = in.readInt();
        this.flags = in.readInt();
        if ((this.flags & FLAG_HAS_X) != 0) {
            this.x = in.readInt();
        }
        if ((this.flags & FLAG_HAS_Y) != 0) {
            this.y = in.readInt();
        }
        if ((this.flags & FLAG_HAS_WIDTH) != 0) {
            this.width = in.readInt();
        }
        if ((this.flags & FLAG_HAS_HEIGHT) != 0) {
            this.height = in.readInt();
        }
    }

    /**
     * True when the stream carried width or height.
     */
    public final boolean hasSizeData() {
        return (this.flags & FLAG_SIZE_MASK) != 0;
    }

    public void reset() {}

    protected void readFields(DataInputStream in) throws IOException {
        this.readOptional(in);
    }

    public boolean enabled = true;
    public int nodeId;
    private int flags;
    private static int FLAG_HAS_X = 1;
    private static int FLAG_HAS_Y = 2;
    private static int FLAG_HAS_WIDTH = 4;
    private static int FLAG_HAS_HEIGHT = 8;
    /**
     * Bits 4 and 8, so the mask is 12.
     */
    private static int FLAG_SIZE_MASK = FLAG_HAS_WIDTH | FLAG_HAS_HEIGHT;
}
