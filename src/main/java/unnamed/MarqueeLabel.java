package unnamed;

/**
 * Horizontally scrolling image strip drawn at the top of the screen,
 * with a filled band below it.
 */
public final class MarqueeLabel extends ModelNode
{
    private LevelState owner = null;
    public int laps;
    private String imagePath;
    public String curvePath;
    public String boxModelPath;
    private ImageAsset image;
    public Style miniMap;
    private int height;
    private int stripWidth;
    private int overflow;
    private int scrollX;
    private long raceTime;
    /**
     * 0 after restart, 1 after start, 2 after halt (becomes 3 on the next update), 4 after
     * suspend. States 0 and 3 do nothing in update.
     */
    private int state;
    private Stopwatch timer;
    public boolean curveLeftFirst;
    public boolean curveReversed;
    private int color;
    private String mapImagePath;
    private float rectLeft;
    private float rectTop;
    private float rectRight;
    private float rectBottom;

    public MarqueeLabel(final LevelState owner)
    {
        this.owner = null;
        this.owner = owner;
        this.timer = owner.createTimer();
    }

    /**
     * Loads the scrolling image and sets up the minimap from the configured
     * rectangle and map image.
     */
    public final void initLayout()
    {
        // If the image is not found, stripWidth, height and overflow keep their earlier values,
        // which are 0 at first.
        this.image = GameContext.platform.createImage(this.imagePath);
        if (this.image != null)
        {
            this.stripWidth = this.image.getWidth();
            this.height = this.image.getHeight();
            // Negative when the image is narrower than the screen.
            this.overflow = this.stripWidth - GameContext.screenWidth;
        }

        this.miniMap = new Style();
        
        final int mapX = this.owner.hud.mapX;
        final int mapY = this.owner.hud.mapY;
        
        final Style map = this.miniMap;
        map.x = mapX;
        map.y = mapY;
        map.offsetX = this.rectLeft;
        map.offsetY = this.rectTop;
        final float spanX = this.rectRight - this.rectLeft;
        final float spanY = this.rectBottom - this.rectTop;
        // Unlike the scroll image, this one must resolve, because its size is read without a null
        // check.
        map.image = GameContext.platform.createImage(this.mapImagePath);
        final int imageWidth = map.image.getWidth();
        final int imageHeight = map.image.getHeight();
        // Pixels of map image per unit of rectangle. A 200-pixel image over a rectangle from 0
        // to 100 gives 2.0, and a zero span gives infinity.
        map.scaleX = imageWidth / spanX;
        map.scaleY = imageHeight / spanY;
    }

    private void resetTimer()
    {
        this.raceTime = 0L;
        this.timer.reset();
    }

    public final void restart()
    {
        this.resetTimer();
        this.state = 0;
    }

    public final void halt()
    {
        this.state = 2;
    }

    /**
     * Copies the configured values from the descriptor.
     *
     * @param d the source descriptor
     */
    public final void loadFrom(final ModelDescriptor d)
    {
        this.laps = d.laps;
        this.imagePath = d.skyImage;
        this.curvePath = d.curveFile;
        this.curveLeftFirst = d.closed;
        this.curveReversed = d.looped;
        this.color = d.color;
        // Here rectRight and rectBottom carry the rectangle's right and bottom edges.
        this.rectLeft = d.rectLeft;
        this.rectTop = d.rectTop;
        this.rectRight = d.rectRight;
        this.rectBottom = d.rectBottom;
        this.mapImagePath = d.minimapImage;
        this.boxModelPath = d.modelPath;
    }

    public final int getLaps()
    {
        return this.laps;
    }

    public final void start()
    {
        this.resetTimer();
        this.state = 1;
    }

    /**
     * Advances the state: while running, scrolls with the camera angle
     * (only in player state 2) and records the elapsed time; when suspended,
     * only scrolls.
     */
    public final void update()
    {
        switch (this.state)
        {
            case 0:
            {
                break;
            }
            case 1:
            {
                if (this.owner.player.state == 2)
                {
                    final LevelState level = (LevelState)ObjectRegistry.instance.graph;
                    // One full camera turn (0..360) maps to 0..-5*stripWidth, so the image scrolls
                    // past five times per turn. With a width of 200, an angle of 90 gives -250
                    // before wrapping into 0..-stripWidth.
                    final float offset = VectorMath.mapLinearClamped(0.0f, 0.0f, 360.0f,
                            (float)(-this.stripWidth * 5), level.cam.yaw);
                    this.scrollX = (int)offset;
                    this.scrollX = VectorMath2.wrapRange(this.scrollX, 0, -this.stripWidth);
                }
                // Elapsed time is recorded even when the player is not in state 2.
                this.timer.tick();
                this.raceTime = this.timer.elapsed;
                break;
            }
            case 2:
            {
                this.state = 3;
                break;
            }
            case 4:
            {
                final LevelState level = (LevelState)ObjectRegistry.instance.graph;
                final float offset = VectorMath.mapLinearClamped(0.0f, 0.0f, 360.0f,
                        (float)(-this.stripWidth * 5), level.cam.yaw);
                this.scrollX = (int)offset;
                this.scrollX = VectorMath2.wrapRange(this.scrollX, 0, -this.stripWidth);
                break;
            }
        }
    }

    public final long getRaceTime()
    {
        return this.raceTime;
    }

    /**
     * Fills the band below the image and draws the image at the scroll
     * offset, in two parts where it wraps around.
     *
     * @param g the graphics context used for drawing
     */
    public final void render(final GraphicsWrapper g)
    {
        g.setColor(this.color);
        // The band runs from the image's bottom edge to the bottom of the screen.
        g.fillRect(0, this.height, GameContext.screenWidth, GameContext.screenHeight - this.height);

        // scrollX stays within 0..-stripWidth. When the visible span fits inside the image it is
        // drawn once; at the wrap limit it restarts from the image start.
        if (this.scrollX >= -this.overflow)
        {
            g.drawImageRegion(this.image, -this.scrollX, 0, GameContext.screenWidth, this.height, 0, 0, 0, 0);
        }
        else if (this.scrollX <= -this.stripWidth)
        {
            g.drawImageRegion(this.image, -this.scrollX - this.stripWidth, 0, GameContext.screenWidth, this.height, 0, 0, 0, 0);
        }
        else
        {
            // Columns left after the scroll offset. With a width of 300, a screen of 240 and
            // scrollX -100, split is 200 and the remaining 40 come from the image start.
            final int split = this.stripWidth + this.scrollX;
            g.drawImageRegion(this.image, -this.scrollX, 0, split, this.height, 0, 0, 0, 0);
            g.drawImageRegion(this.image, 0, 0, GameContext.screenWidth - split, this.height, 0, split, 0, 0);
        }
    }

    @Override
    public final void dispose()
    {
        this.image = null;
        this.imagePath = null;
        this.curvePath = null;
        this.mapImagePath = null;
        this.timer = null;
        if (this.miniMap != null)
        {
            this.miniMap.image = null;
        }
        this.miniMap = null;
        this.owner = null;
        super.dispose();
    }

    public final void suspend()
    {
        this.state = 4;
    }
}
