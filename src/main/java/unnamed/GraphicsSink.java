package unnamed;

/**
 * Drawing target; ResourceCache hands out AnimatedModel instances through this type.
 */
public interface GraphicsSink {
    void setColor(int argbColor);

    void clip();

    void reset();

    void drawSprite(Matrix4 imageIndex);

    void fillRect(float x, float y, float width, float height);

    void flush();

    void drawText(Renderer text);
}
