package unnamed;

/**
 * Base widget class with position fields and empty hooks
 * for events and rendering.
 */
public class Widget
{
    /**
     * Public bounds only. onEvent and render do nothing unless overridden.
     */
    public int priority;
    public int x;
    public int y;
    public int width;
    public int height;

    public void onEvent(int time)
    {
    }

    public void render(GraphicsWrapper g)
    {
    }
}
