/*
 * Header record that reads a UTF label after the int id; reset drops the label.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class LabelHeader extends HeaderBase {
    public String label;

    public final void readFrom(DataInputStream dis) throws IOException {
        super.readFrom(dis);
        label = dis.readUTF();
    }

    public final void reset() {
        label = null;
    }
}
