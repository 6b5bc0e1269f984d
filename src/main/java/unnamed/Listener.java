package unnamed;

/**
 * Callback set with three int-valued events and a reset.
 */
public interface Listener {
    void setRenderFlags(int value);

    void setBlendMode(int value);

    void setTextureBlendMode(int value);

    void onReset();
}
