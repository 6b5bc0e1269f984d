package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Definition of an object type, read from a binary stream. It also holds its per-level growth
 * state.
 */
public final class ObjectDef {
    public int typeId;            // object type ID (from stream)
    public String imagePath;      // from stream
    public String title;          // from stream
    public String iconPath;       // from stream
    public String soundPath;      // from stream
    public String scriptPath;     // from stream
    public String tag;            // from stream
    private int leftEdge;          // from stream
    private int topEdge;           // from stream
    private int rightEdge;         // from stream
    private int bottomEdge;        // from stream
    private int originEdge;        // from stream
    public int curLeft;
    public int curTop;
    public int curRight;
    public int curBottom;
    public int curOrigin;
    private int scale;            // per-level increment (from stream)
    public int frameIndex = 0;    // current level index into thresholds
    public int elapsed = 0;       // value compared against thresholds
    public byte padLeft =0;
    public byte padTop =0;
    public byte padRight =0;
    public byte padBottom =0;
    public byte padOrigin =0;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int origin;
    public boolean visible = true;
    public int accumulated;      // sum of scale added per level reached
    /**
     * Stays null until initThresholds() runs. advance() needs it.
     */
    public static int[] thresholds;
    public static int tableSize = 20;

    /**
     * Each threshold adds 5% more than the step before, truncated to an int. Example: 200, then
     * 200+210=410, then 410+220=630.
     */
    public static void initThresholds() {
        thresholds = new int[tableSize];
        thresholds[0] = 200;
        int prev = thresholds[0];

        // each step grows by 5% and is added to the previous threshold
        for (int index = 1; index < tableSize; ++index) {
            prev = (int)((float)prev * 1.05F);
            thresholds[index] += thresholds[index - 1] + prev;
        }
    }

    /**
     * The read order must match the stream exactly. One int and two strings are read only to move
     * past them.
     */
    public final void readFrom(DataInputStream dis) throws IOException {
        typeId = dis.readInt();
        dis.readInt();
        dis.readUTF(); // unused
        imagePath = dis.readUTF();
        title = dis.readUTF();
        dis.readUTF(); // unused
        iconPath = dis.readUTF();
        soundPath = dis.readUTF();
        scriptPath = dis.readUTF();
        tag = dis.readUTF();
        leftEdge = dis.readInt();
        topEdge = dis.readInt();
        rightEdge = dis.readInt();
        bottomEdge = dis.readInt();
        originEdge = dis.readInt();
        scale = dis.readInt();
    }

    /**
     * Adds the same offset to all five edges. Example: scale 10 and steps 3 give (10*3)/5 = 6, an
     * integer division.
     */
    public final void scaleBounds(int steps) {
        int offset = (scale * steps) / 5;
        left = leftEdge + offset;
        top = topEdge + offset;
        bottom = bottomEdge + offset;
        origin = originEdge + offset;
        right = rightEdge + offset;
    }

    /**
     * Stores the frame index and sets the cur* edges to the stream edges plus their pad bytes.
     */
    public final void setFrame(int frame) {
        frameIndex = frame;
        curLeft = leftEdge + padLeft;
        curTop = topEdge + padTop;
        curBottom = bottomEdge + padBottom;
        curOrigin = originEdge + padOrigin;
        curRight = rightEdge + padRight;
    }

    /**
     * Climbs one level for each threshold that elapsed is strictly greater than, adding scale each
     * time. It stops at the end of the table.
     */
    public final void advance() {
        while (frameIndex < ObjectDef.thresholds.length && elapsed > ObjectDef.thresholds[frameIndex]) {
            ++frameIndex;
            accumulated += scale;
        }
    }
}
