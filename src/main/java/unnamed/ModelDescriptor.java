package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Descriptor read from a data stream.
 */
public final class ModelDescriptor {

    public String iconImage;

    public String previewImage;

    public String curveFile;

    /**
     * Stays 1 until readFrom overwrites it. active and modelPath are never read from the stream.
     */
    public int laps = 1;

    protected String skyImage = "Ab";

    public boolean closed;

    public boolean looped;

    public boolean active = true;

    /**
     * Numeric identifier.
     */
    public int id;

    public int color;

    protected float rectLeft;

    protected float rectTop;

    protected float rectRight;

    protected float rectBottom;

    /**
     * Path of the associated .xma model file.
     */
    public String modelPath = "/models/box_s1.xma";

    public String minimapImage;

    /**
     * Deserializes the fields from the stream.
     *
     * @param dis  the input stream positioned at the start of this record
     */
    public final void readFrom(DataInputStream dis) throws IOException {
        // Field order must match the writer: id, two ignored ints, previewImage, iconImage, laps,
        // skyImage, curveFile, closed, looped, color, the rectangle, minimapImage.
        this.id = dis.readInt();
        dis.readInt();
        dis.readInt();
        this.previewImage  = dis.readUTF();
        this.iconImage  = dis.readUTF();
        this.laps = dis.readInt();
        this.skyImage = dis.readUTF();
        this.curveFile = dis.readUTF();
        this.closed = dis.readBoolean();
        this.looped   = dis.readBoolean();
        this.color = dis.readInt();
        this.rectLeft = dis.readFloat();
        this.rectTop = dis.readFloat();
        this.rectRight = dis.readFloat();
        this.rectBottom = dis.readFloat();
        this.minimapImage = dis.readUTF();
    }
}
