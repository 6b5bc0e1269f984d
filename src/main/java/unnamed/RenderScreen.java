/*
 * Screen that draws its world through a shared Renderer created by name at construction.
 * renderFrame begins a frame, sets the camera and transform from a FrustumCuller, paints the
 * world, and ends the frame even after a failure. After each world tick, a non-null overlay places
 * its region, resets the world, applies the partition whose name hash equals the overlay type, and
 * jumps to state 8.
 */
package unnamed;

public class RenderScreen extends GameScreen2 {
    public ZoneTrigger overlay;
    /**
     * Static: the most recent screen's renderer is used everywhere, and dispose on any screen sets
     * it to null.
     */
    public static Renderer renderer;

    public RenderScreen() {
        renderer = (Renderer) GameContext.createInstance("renderer");

        // ModelNode's shared transform comes from this renderer and is cleared again in dispose.
        ModelNode.sharedTransform = renderer.createMatrix();
    }

    protected void renderWith(Renderer g, GraphicsWrapper g2, FrustumCuller f) {

        // The world must be an EntityManager for this cast to succeed.
        EntityManager w = (EntityManager) world;

        // Without a painter there is nothing to draw.
        if (w.painter == null) {
            return;
        }

        Painter.paintAll(g, w);
    }

    protected final void renderFrame(GraphicsWrapper g, FrustumCuller f) {
        try {

            renderer.beginFrame(g);

            renderer.setCamera(f.cameraControl, f.getTransform());

            // Runs inside the try, so an exception while painting is printed and the frame still
            // ends.
            renderWith(renderer, g, f);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Outside the try, so a frame opened by beginFrame is closed even when painting throws.
        renderer.endFrame(g);
    }

    public final void render(Sprite target) {
        renderer.setTarget(target);
    }

    public final Widget2 loadModel(String path) {

        return renderer.loadModel(path);
    }

    /**
     * Returns 0 when the frame rate is 0 instead of dividing by it.
     */
    public static float normalize(float f) {

        if (GameApp.frameState.rate == 0) {
            return 0.0f;
        }

        return f / GameApp.frameState.rate;
    }

    protected void onTick(int delta) {
        // Cleared before the world update, so only an overlay set during this tick is handled.
        overlay = null;
        super.onTick(delta);

        if (overlay != null) {
            ZoneTrigger pad = overlay;

            pad.region.setTranslation(pad.offsetX, pad.offsetY, pad.offsetZ);
            // A facing of 0 keeps the region's current facing.
            if (pad.facing != 0) {
                pad.region.setFacing(pad.facing);
            }

            pad.region.updateTransform();

            int targetId = pad.type;

            if (world != null) {
                // The world is reset before the matching partition is applied to it.
                world.reset();
            }

            GroupEntry map;
            if (modeEntry != null && modeEntry.level != null && (map = modeEntry.level.map) != null) {
                Partition match = null;

                int count = map.partitions.size();
                for (int i = 0; i < count; i++) {
                    Partition partition = (Partition) map.partitions.elementAt(i);

                    // The first partition whose name hash equals the overlay type is used.
                    if (partition.nameHash == targetId) {
                        match = partition;
                        break;
                    }
                }

                if (match != null && world != null) {
                    match.forEach(world);
                }

                // Sets state 8 directly, so the next step runs onUnload. This happens only when a
                // current map exists.
                setState(8);
            }
        }
    }

    public void dispose() {

        super.dispose();

        // The base teardown runs first, while the renderer still exists.
        renderer.release();

        renderer = null;
        ModelNode.sharedTransform = null;
    }
}
