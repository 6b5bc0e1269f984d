/*
 * Reads little-endian ints, floats, byte-sized booleans and length-prefixed strings from a byte
 * array through one moving cursor, and applies a serialized texture record to an M3G Texture2D.
 * Each read advances pos by what it consumes, so fields must be read in the order they were
 * written. Reading past the end of the array throws.
 */
package unnamed;

import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transformable;

public final class ByteReader
{
    private byte[] data;
    private int pos;
    
    public ByteReader(final byte[] array)
    {
        super();
        this.pos = 0;
        this.data = array;
    }
    
    public final int readInt()
    {
        final int byte0 = this.readByte();
        final int byte1 = this.readByte();
        final int byte2 = this.readByte();
        final int byte3 = this.readByte();
        // Little-endian: the first byte read lands in the lowest bits. Bytes 01 00 00 00 give 1,
        // and a last byte of 0xFF makes the result negative.
        return byte0 | byte1 << 8 | byte2 << 16 | byte3 << 24;
    }
    
    private float readFloat()
    {
        final int bits = this.readInt();
        return Float.intBitsToFloat(bits);
    }
    
    public final boolean readBoolean()
    {
        final int value = this.readByte();
        // Only a byte of exactly 1 is true. A byte of 2 or 0xFF reads as false.
        return value == 1;
    }
    
    public final String readString()
    {
        final int length = this.readInt();
        // The text covers length-1 bytes in the platform default charset, while pos moves past all
        // length bytes, so the last counted byte is consumed but left out of the string.
        final String text = new String(this.data, this.pos, length - 1);
        this.pos += length;
        return text;
    }
    
    private int readByte()
    {
        final byte value = this.data[this.pos++];
        // The mask gives 0..255, so byte 0x80 yields 128 rather than -128.
        return value & 0xFF;
    }
    
    public final void applyTexture(final Texture2D texture)
    {
        final int userId = this.readInt();
        final int skipCount = this.readInt();
        // skipCount counts ints, so the shift by 2 skips four bytes per int. A count of 3 skips 12
        // bytes.
        this.pos += skipCount << 2;
        this.readInt();
        ((Object3D)texture).setUserID(userId);
        final boolean hasTransform = this.readBoolean();
        if (hasTransform)
        {
            final Transformable obj = (Transformable)texture;
            final float translateX = this.readFloat();
            final float translateY = this.readFloat();
            final float translateZ = this.readFloat();
            obj.setTranslation(translateX, translateY, translateZ);
            final float scaleX = this.readFloat();
            final float scaleY = this.readFloat();
            final float scaleZ = this.readFloat();
            obj.setScale(scaleX, scaleY, scaleZ);
            // four more transform floats are read but not applied
            this.readFloat();
            this.readFloat();
            this.readFloat();
            this.readFloat();
        }
        this.readBoolean();
        this.readInt();
        final int red = this.readByte();
        // Red goes to bits 16–23, green to 8–15 and blue to 0–7. Bytes 0x12, 0x34, 0x56 give
        // 0x123456.
        final int redGreen = (this.readByte() << 8) | red << 16;
        final int blue = this.readByte();
        final int blendColor = redGreen | blue;
        final int blending = this.readByte();
        final int wrapS = this.readByte();
        final int wrapT = this.readByte();
        final int levelFilter = this.readByte();
        final int imageFilter = this.readByte();
        // The raw bytes go straight to the M3G setters, which throw IllegalArgumentException for
        // values that are not their defined constants.
        texture.setBlendColor(blendColor);
        texture.setBlending(blending);
        texture.setWrapping(wrapS, wrapT);
        texture.setFiltering(levelFilter, imageFilter);
    }
    
    public final void reset()
    {
        // Any read after this throws NullPointerException, because data is set only by the
        // constructor.
        this.data = null;
        this.pos = 0;
    }
}
