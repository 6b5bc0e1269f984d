/*
 * Renderer over M3G Graphics3D. setTarget gets the Graphics3D singleton, a background with color 0
 * that clears depth, and a root group whose orientation is driven by a one-keyframe track. The
 * factory methods return the matching M3G-backed matrix, camera, node and model classes. Drawing
 * must sit between beginFrame, which binds the 2D graphics and clears, and endFrame, which
 * releases the target. The static fields are shared by every instance, so release on any one of
 * them nulls them for all. setTarget must run before any call that uses graphics or background.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Object3D;

/**
 * Renderer backed by the M3G Graphics3D API.
 */
public final class Renderer3D implements Renderer
{
    private Background background;
    /**
     * Shared statics: set up by setTarget and nulled by release for every instance.
     */
    public static Group rootGroup;
    public static KeyframeSequence keyframes;
    private static AnimationController animController;
    private static AnimationTrack animTrack;
    public static float[] tempVector;
    public Graphics3D graphics;

    @Override
    public final void setTarget(final SceneNode target)
    {
        this.graphics = Graphics3D.getInstance();
        (this.background = new Background()).setColor(0);
        this.background.setDepthClearEnable(true);
        Renderer3D.tempVector = new float[4];
        Renderer3D.rootGroup = new Group();
        // One keyframe of four components with step interpolation, so the orientation jumps to the
        // keyframe value without blending.
        Renderer3D.keyframes = new KeyframeSequence(1, 4, KeyframeSequence.STEP);
        Renderer3D.animController = new AnimationController();
        Renderer3D.animTrack = new AnimationTrack(Renderer3D.keyframes, AnimationTrack.ORIENTATION);
        ((Object3D)Renderer3D.rootGroup).addAnimationTrack(Renderer3D.animTrack);
        Renderer3D.animTrack.setController(Renderer3D.animController);
        // The duration is set after the track is linked, and the keyframe values themselves are
        // not set here.
        Renderer3D.keyframes.setDuration(40);
    }

    @Override
    public final Matrix4 createMatrix()
    {
        return new Matrix();
    }

    @Override
    public final ResourceProvider getScene()
    {
        return new ResourceCache();
    }

    @Override
    public final void endFrame(final GraphicsWrapper graphics)
    {
        this.graphics.releaseTarget();
        // The camera is dropped too, so no camera stays set between frames.
        this.graphics.setCamera(null, null);
    }

    @Override
    public final Transformable2 createNodeTransform()
    {
        return new SpinGroup();
    }

    @Override
    public final void beginFrame(final GraphicsWrapper graphics)
    {
        // M3G throws if Graphics3D is already bound, so each beginFrame needs a matching endFrame
        // before the next one.
        this.graphics.bindTarget(graphics.graphics);
        this.graphics.clear(this.background);
    }

    @Override
    public final void setActive(final boolean active)
    {
        // With color clearing off, later clears reset only the depth buffer.
        this.background.setColorClearEnable(false);
    }

    @Override
    public final Widget2 loadModel(final String path)
    {
        return new SceneGroup(path);
    }

    @Override
    public final void render(final Widget2 model, final Matrix4 objectToWorld)
    {
        // The casts throw ClassCastException unless the model came from loadModel and the matrix
        // from createMatrix.
        this.graphics.render((SceneGroup)model, (Matrix)objectToWorld);
    }

    @Override
    public final CameraControl createCamera()
    {
        return new CameraImpl();
    }

    @Override
    public final void release()
    {
        this.graphics.setCamera(null, null);
        this.graphics = null;
        this.background = null;
        Renderer3D.rootGroup = null;
        Renderer3D.tempVector = null;
        Renderer3D.keyframes = null;
        Renderer3D.animController = null;
        Renderer3D.animTrack = null;
        this.graphics = null;
    }

    @Override
    public final void setCamera(final CameraControl camera, final Matrix4 objectToWorld)
    {
        final CameraImpl cameraImpl = (CameraImpl)camera;
        final Matrix transform = (Matrix)objectToWorld;
        final Rect viewport = cameraImpl.viewport;
        this.graphics.setCamera(cameraImpl, transform);
        // The viewport comes from the camera's own rectangle and is applied right after the
        // camera.
        this.graphics.setViewport(viewport.x, viewport.y, viewport.width, viewport.height);
    }

    /**
     * Little-endian int at offset. Needs offset + 3 within the array.
     */
    public static int readIntLE(final byte[] bytes, int offset)
    {
        // Bytes 78 56 34 12 at offset give 0x12345678.
        return (bytes[offset + 0] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8 | (bytes[offset + 2] & 0xFF) << 16 | (bytes[offset + 3] & 0xFF) << 24;
    }

    public static int readIntEntry(final Hashtable table, final Integer key)
    {
        final Object value = table.get(key);
        if (value == null)
        {
            // A missing key reads as 0 and cannot be told apart from a stored zero.
            return 0;
        }
        final byte[] buffer = (byte[])value;
        // A stored value must be a byte array of at least four bytes. It is decoded little-endian
        // like readIntEntry's sibling readIntLE at offset 0.
        return (buffer[0] & 0xFF) | (buffer[1] & 0xFF) << 8 | (buffer[2] & 0xFF) << 16 | (buffer[3] & 0xFF) << 24;
    }
}
