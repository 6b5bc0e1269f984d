package unnamed;

/**
 * Animation state for a DirectionalLight, with four-float direction and end values.
 */
public final class Tween
{
    public DirectionalLight target;
    public float[] direction;
    public float[] endValues;
    public float rate;
    public float travelled;
    public int state;

    public Tween(DirectionalLight light)
    {
        this.target = light;
        this.direction = new float[4];
        this.endValues = new float[4];
    }

    /**
     * Zeroes state, rate, travelled and endValues[3]; endValues[0..2] keep their values.
     */
    public final void reset()
    {
        this.state = 0;
        this.rate = 0.0F;
        this.travelled = 0.0F;
        this.endValues[3] = 0.0F;
        VectorMath.zeroXYZ(this.direction);
    }
}
