package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Descriptor read from a data stream.
 */
public final class ModelDescriptor {

    public String type;

    public String name;

    public String group;

    /**
     * Stays 1 until readFrom overwrites it. active and modelPath are never read from the stream.
     */
    public int count = 1;

    protected String material = "Ab";

    public boolean visible;

    public boolean enabled;

    public boolean active = true;

    /**
     * Numeric identifier.
     */
    public int id;

    public int level;

    protected float offsetX;

    protected float offsetY;

    protected float offsetZ;

    protected float radius;

    /**
     * Path of the associated .xma model file.
     */
    public String modelPath = "/models/box_s1.xma";

    public String label;

    /**
     * Deserializes the fields from the stream.
     *
     * @param dis  the input stream positioned at the start of this record
     */
    public final void readFrom(DataInputStream dis) throws IOException {
        // Field order must match the writer: id, two ignored ints, name, type, count, material,
        // group, visible, enabled, level, offsets, radius, label.
        this.id = dis.readInt();
        dis.readInt();
        dis.readInt();
        this.name  = dis.readUTF();
        this.type  = dis.readUTF();
        this.count = dis.readInt();
        this.material = dis.readUTF();
        this.group = dis.readUTF();
        this.visible = dis.readBoolean();
        this.enabled   = dis.readBoolean();
        this.level = dis.readInt();
        this.offsetX = dis.readFloat();
        this.offsetY = dis.readFloat();
        this.offsetZ = dis.readFloat();
        this.radius = dis.readFloat();
        this.label = dis.readUTF();
    }
}
