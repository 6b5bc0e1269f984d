/*
 * Base for records read from a stream: an int id comes first, subclasses read the rest, and reset
 * clears it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class HeaderBase {
    public int headerId;

    public void readFrom(DataInputStream dis) throws IOException {
        headerId = dis.readInt();
    }

    public abstract void reset();
}
