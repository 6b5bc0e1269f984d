package unnamed;

/**
 * Plain holder. The defaults are textColor 5, alpha 245, scale 1, zero offsets and no image.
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
