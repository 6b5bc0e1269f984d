package unnamed;

/**
 * Minimap placement. The defaults are x 5, y 245, scale 1, zero offsets and no image.
 */
public final class Style {
    public int x = 5;
    public int y = 245;
    public float scaleX = 1.0F;
    public float scaleY = 1.0F;
    public float offsetX;
    public float offsetY;
    public ImageAsset image;
}
