package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Scene object with a 3-D transform that can be read from a data stream.
 */
public class ModelNode extends SceneObject implements ProjectionProvider {

    // ── Fields ─────────────────────────────────────────────────────────────────

    /** Position of this node, refreshed by {@link #onTransformed()}. */
    public float[] position;

    /** Shared scratch array used while reading node data. */
    public static float[] tempPosition = new float[4];

    /** Transformable holding the local orientation, scale and translation. */
    public Transformable2 matrix;

    /** The transform forwarded to the renderer. */
    public Matrix4 transform;

    /** Shared scratch transform used when attaching to another node. */
    public static Matrix4 sharedTransform;

    // ── Constructor ────────────────────────────────────────────────────────────

    /**
     * Constructs a new {@code ModelNode} with a pipeline transformable and a
     * render transform taken from the renderer.
     */
    public ModelNode() {
        // Both objects come from the renderer. position has 4 components.
        this.matrix    = RenderScreen.renderer.createNodeTransform();
        this.transform = RenderScreen.renderer.createMatrix();
        this.position  = new float[4];
    }

    // ── AnimatedNode overrides ─────────────────────────────────────────────────

    public final void onEnter() {
        // A node without an animation has nothing to focus.
        if (this.animation != null) {
            this.animation.setRenderFlags(this.renderFlags);
        }
    }

    public final void renderModel(Widget2 model, Renderer renderer) {
        renderer.render(model, transform);
    }

    public final void rotate(float angle, float axisX, float axisY, float axisZ) {
        // The fourth argument is ignored. The first three go to postRotate with a zero last
        // component.
        matrix.postRotate(angle, axisX, axisY, 0f);
    }

    public final void resetOrientation(float angle, float axisX, float axisY, float axisZ) {
        // The arguments are ignored and the orientation is set to fixed values.
        matrix.setOrientation(0.0f, 0.0f, 2048.0f, 0.0f);
    }

    public final void setScale(float x, float y, float z) {
        matrix.setScale(x, y, z);
    }

    public final void resetPosition(float x, float y, float z) {
        // The arguments are ignored, and the translation is always (0, 1.5, 3).
        matrix.setTranslation(0.0f, 1.5f, 3.0f);
    }

    public final void translateBy(float[] delta) {
        matrix.translate(delta[0], delta[1], delta[2]);
    }

    public void onTransformed() {
        // Must follow bindTransform (see updateTransform) so position reflects this frame's
        // transform.
        VectorMath.setIdentity(position);
        transform.transform(position);
    }

    public final void setTranslation(float x, float y, float z) {
        matrix.setTranslation(x, y, z);
    }

    public final void onInit() {
        updateTransform();
    }

    protected void readData(DataInputStream dis) throws IOException {
        // Read order is fixed by the format: an ignored int, id, flags, renderFlags, then a flag byte.
        dis.readInt();
        this.id = dis.readInt();
        this.flags = dis.readInt();
        this.renderFlags = dis.readInt();

        byte flg = dis.readByte();
        // Bit 0 means an animation name follows.
        if ((flg & 1) != 0) {
            String name = dis.readUTF();
            this.animation = SceneObject.findAnimation(name);
        }
        // Bit 1 means a transform block with its own flag byte follows. Without it the matrix is
        // left as it was.
        if ((flg & 0x02) != 0) {
            flg = dis.readByte();
            // Absent translation becomes zero and absent scale becomes 1. tempPosition is shared
            // by all nodes, so reads must not overlap.
            if ((flg & 0x1) != 0) {
                tempPosition[0] = dis.readFloat();
                tempPosition[1] = dis.readFloat();
                tempPosition[2] = dis.readFloat();
                this.applyTranslation(tempPosition);
            } else {
                tempPosition[0] = 0.0F;
                tempPosition[1] = 0.0F;
                tempPosition[2] = 0.0F;
                this.applyTranslation(tempPosition);
            }
            if ((flg & 0x2) != 0) {
                tempPosition[0] = dis.readFloat();
                tempPosition[1] = dis.readFloat();
                tempPosition[2] = dis.readFloat();
                this.applyScale(tempPosition);
            } else {
                tempPosition[0] = 1.0F;
                tempPosition[1] = 1.0F;
                tempPosition[2] = 1.0F;
                this.applyScale(tempPosition);
            }
            if ((flg & 0x4) != 0) {
                float roll  = dis.readFloat();
                float pitch = dis.readFloat();
                float yaw   = dis.readFloat();
                // Rotations are composed in order: roll about X, then pitch about Y, then yaw
                // about Z.
                matrix.setOrientation(roll, 1f, 0f, 0f);
                matrix.postRotate(pitch, 0f, 1f, 0f);
                matrix.postRotate(yaw, 0f, 0f, 1f);
            } else {
                // SpinGroup.clearOrientation resets the orientation to no rotation.
                matrix.clearOrientation(0, 1, 0, 0);
            }
        } 
    }

    public final void onLoad() {
        updateTransform();
    }

    // ── Private methods ────────────────────────────────────────────────────────
    
    private void applyScale(float[] vec) {
        matrix.setScale(vec[0], vec[1], vec[2]);
    }

    private void applyTranslation(float[] vec) {
        matrix.setTranslation(vec[0], vec[1], vec[2]);
    }

    // ── Public API ─────────────────────────────────────────────────────────────

    /**
     * Combines this node's {@link Transformable2} into the render
     * {@link Matrix4 transform}.
     */
    public void bindTransform() {
        matrix.copyTransformTo(transform);
    }

    /**
     * Attaches this node to {@code predecessor}, starting from the
     * predecessor's render transform.
     *
     * @param predecessor the parent entity whose transform serves as the base
     */
    public void attachTo(ProjectionProvider predecessor) {
        Matrix4 parent = predecessor.getProjection();
        transform.copyFrom(parent);
        // sharedTransform must be assigned before any attachTo call.
        matrix.copyTransformTo(sharedTransform);
        transform.multiply(sharedTransform);
    }

    /**
     * Sets the translation from the first three elements of the array.
     *
     * @param vec translation vector
     */
    public final void setTranslationArray(float[] vec) {
        applyTranslation(vec);
    }

    /**
     * Renders this entity via the engine renderer. Recurses into child nodes
     * afterward, applying each child's flags for visibility and type gating.
     *
     * @param renderer the engine renderer
     */
    public void renderChildren(Renderer renderer) {
        // Without an animation, neither this node nor its children are drawn.
        if (this.animation == null) return;

        // Any of bits 0x08/0x10/0x20 flushes first. For example, flags | 59 (0x3B) sets 0x08, 0x10
        // and 0x20 as well as the child gate bits 0x03.
        if ((flags & 0x38) != 0) {
            applyChannels();
        }

        // Bit 0x40 draws with a null transform instead of this node's.
        if ((flags & 0x40) != 0) {
            renderer.render(this.animation, null);
        } else {
            renderer.render(this.animation, transform);
        }

        Vector children = this.children;
        int count = children.size();

        // Children are drawn last to first and must all be ModelNodes. A child is drawn only if
        // one of flags bits 0–1 is set and it is visible.
        for (int idx = count - 1; idx >= 0; idx--) {
            ModelNode child = (ModelNode) children.elementAt(idx);
            int childFlags = child.flags;
            if ((childFlags & 3) != 0 && child.visible) {
                child.renderChildren(renderer);
            }
        }
    }

    /**
     * Updates the render transform and then the position.
     */
    public void updateTransform() {
        this.bindTransform();
        this.onTransformed();
    }

    /**
     * Gets the render transform.
     *
     * @return the current transform {@code Matrix4}
     */
    public final Matrix4 getTransform() {
        return this.transform;
    }

    public void dispose() {
        super.dispose();
        // Fields are nulled, so no method that uses them may run after dispose.
        if (transform != null) {
            transform.reset();
            transform = null;
        }
        if (matrix != null) {
            matrix.identity();
            matrix = null;
        }
        position = null;
    }

    /**
     * Returns the render transform as the attachment source.
     *
     * @return {@link #transform}
     */
    public final Matrix4 getProjection() {
        return this.transform;
    }
}
