/*
 * Loading screen that draws a row of round blocks inside the rectangle of the widget with id
 * "loadRectWidget".hashCode() and slides the "loadCarWidget" child along it. prepare copies that
 * rectangle into bounds and derives block size and count. preRender paints three nested frame
 * fills. drawProgress paints the blocks and moves the car for a 0–100 percent. filledBlocks is
 * updated at the end of each drawProgress call, so the lit blocks lag one call behind the percent.
 */
package unnamed;

/**
 * Loading screen with a segmented progress bar and a car marker that
 * moves along the bar with the progress.
 */
public final class ProgressBar extends TransitionScreen
{
    private int[] bounds;
    private int spacing;
    private int blockWidth;
    private SceneNode carWidget;
    private int blockCount;
    private int filledBlocks;

    public ProgressBar()
    {
        this.bounds = new int[4];
        this.spacing = 2;
    }

    @Override
    public final void prepare()
    {
        super.prepare();
        
        if (this.carWidget == null)
        {
            this.carWidget = this.findChildById("loadCarWidget".hashCode());
        }
        
        final SceneNode currentWidget = this.findChildById("loadRectWidget".hashCode());
        
        // When the widget is missing, bounds keeps the values of an earlier prepare, which are
        // zeros at first.
        if (currentWidget != null)
        {
            this.bounds[0] = currentWidget.x;
            this.bounds[1] = currentWidget.y;
            this.bounds[2] = currentWidget.width;
            this.bounds[3] = currentWidget.height;
        }
        
        // The block diameter is the rectangle height minus 10, leaving 5 pixels above and below,
        // since blocks are drawn at y + 5.
        this.blockWidth = this.bounds[3] - 10;
        this.blockCount = (this.bounds[2] - 8) / (this.blockWidth + this.spacing);
        // The count is the usable width (width minus 8) divided by the pitch (diameter plus
        // spacing), rounded up. A width of 108 and a height of 20 give a diameter of 10, a pitch
        // of 12, 100 / 12 = 8 with remainder 4, so 9 blocks.
        this.blockCount = ((this.bounds[2] - 8) % (this.blockWidth + this.spacing) > 0) ? (this.blockCount + 1) : this.blockCount;
    }

    @Override
    public final void preRender(final GraphicsWrapper g)
    {
        g.setColor(7351830);
        g.fillRect(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
        g.setColor(12872495);
        // Each fill is inset further: first by 1 pixel on every side, then by 2 horizontally and 3
        // vertically.
        g.fillRect(this.bounds[0] + 1, this.bounds[1] + 1, this.bounds[2] - 2, this.bounds[3] - 2);
        g.setColor(4590343);
        g.fillRect(this.bounds[0] + 2, this.bounds[1] + 3, this.bounds[2] - 4, this.bounds[3] - 6);
    }

    @Override
    public final void drawProgress(final GraphicsWrapper g, final int percent)
    {
        int blockX = 0;
        for (int block = 0; block < this.blockCount; ++block)
        {
            blockX = this.bounds[0] + 4 + block * (this.blockWidth + this.spacing);
            // Blocks 0 through filledBlocks are lit, so one more block than filledBlocks shows.
            if (block <= this.filledBlocks)
            {
                g.setColor(1501507);
            }
            else
            {
                g.setColor(1208336);
            }
            // A block whose right edge would reach the rectangle's right edge is skipped. With
            // width 108, block 8 starts at x + 100 and would end at x + 110, so it is not drawn.
            if (blockX + this.blockWidth < this.bounds[0] + this.bounds[2])
            {
                g.fillRoundRect(blockX, this.bounds[1] + 5, this.blockWidth, this.blockWidth, this.blockWidth, this.blockWidth);
            }
        }
        if (this.carWidget != null)
        {
            // Percent 0 puts the car at the left edge and 100 at the right edge, in a straight
            // line between.
            this.carWidget.x = (int)VectorMath.mapLinearClamped(0.0f, this.bounds[0], 100.0f,
                    this.bounds[0] + this.bounds[2], percent);
        }
        // Maps percent 0 to 1 and 100 to blockCount. With 9 blocks, 50 percent gives 1 + 0.5 × 8 =
        // 5.
        this.filledBlocks = (int)VectorMath.mapLinearClamped(0.0f, 1.0f, 100.0f, this.blockCount, percent);
    }

    @Override
    public final void reset()
    {
        // Forces prepare to look up the car widget again.
        super.reset();
        this.carWidget = null;
    }
}
