package unnamed;

public class AnimatedNode extends DirectionalLight {
    public Tween animator = new Tween(this);
    private float heading;

    /**
     * State bit 0 clear zeroes pendingStep and the state. Bits 0 and 1 both set advance travelled step
     * by step until it reaches endValues[3], then add 8 to frameEvents. Bit 0 alone writes a scaled
     * vector without accumulating.
     */
    public final void updateStep(int delta) {
        int frameEvents = this.frameEvents;
        Tween tween = this.animator;
        int result;
        if ((tween.state & 1) == 0) {
            VectorMath.zeroXYZ(tween.target.pendingStep);
            tween.state = 0;
            result = 0;
        } else if ((tween.state & 3) == 3) {
            float step = RenderScreen.normalize(tween.rate);
            if (tween.travelled + step >= tween.endValues[3]) {
                // clamp the last step to the end value and stop
                float remaining = tween.endValues[3] - tween.travelled;
                // With end 1.0, travelled 0.9 and step 0.25, remaining is 0.1, so travelled lands exactly
                // on 1.0.
                tween.travelled += remaining;
                VectorMath.scaleXYZ(tween.direction, remaining, tween.target.pendingStep);
                tween.reset();
                result = 8;
            } else {
                tween.travelled += step;
                VectorMath.scaleXYZ(tween.direction, step, tween.target.pendingStep);
                result = 0;
            }
        } else {
            VectorMath.scaleXYZ(tween.direction, RenderScreen.normalize(tween.rate), tween.target.pendingStep);
            result = 0;
        }

        this.frameEvents = frameEvents | result;
        super.updateStep(delta);
    }

    public final void resetAnimator() {
        // y is zeroed after the copy. State 1 leaves bit 1 clear, so updateStep takes the
        // non-accumulating branch.
        VectorMath.copyXYZ(this.animator.target.direction, this.animator.direction);
        this.animator.direction[1] = 0.0F;
        this.animator.endValues[3] = -1.0F;
        this.animator.travelled = 0.0F;
        this.animator.state = 1;
    }

    public final void stopAnimator() {
        this.animator.reset();
    }

    @Override
    public void dispose() {
        super.dispose();
        if (this.animator != null) {
            this.animator.target = null;
            this.animator.direction = null;
            this.animator.endValues = null;
            this.animator = null;
        }
    }

    /**
     * Turns the node about Y to the yaw of a camera's world transform (its -Z axis in XZ), so a
     * flat effect faces the screen.
     */
    public final void setHeading(Matrix4 camera) {
        float[] axis = cameraAxis;
        axis[0] = 0.0F;
        axis[1] = 0.0F;
        axis[2] = -1.0F;
        axis[3] = 0.0F;
        camera.transform(axis);
        this.setSpeed(VectorMath.angleFromVector(axis));
    }

    private static float[] cameraAxis = new float[4];

    public void setSpeed(float heading) {
        // Recomputes only on change; the orientation uses the negated angle about the y axis.
        if (heading != this.heading) {
            this.heading = heading;
            VectorMath.directionFromAngle(heading, this.direction);
            this.matrix.setOrientation(-heading, 0.0F, 1.0F, 0.0F);
        }

    }
}
