package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the base node fields, then actionId and altIconId as two ints.
 */
public final class SizedEntry extends Node2 {

    public int actionId;
    public int altIconId;

    protected final void readFields(DataInputStream stream) throws IOException {
        super.readFields(stream);
        actionId = stream.readInt();
        altIconId = stream.readInt();
    }

}
