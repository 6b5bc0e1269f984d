package unnamed;

/**
 * Callbacks that set render flags, blend mode and texture blend mode, and a reset.
 */
public interface Listener {
    void setRenderFlags(int value);

    void setBlendMode(int value);

    void setTextureBlendMode(int value);

    void onReset();
}
