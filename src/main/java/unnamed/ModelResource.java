/*
 * Loads an M3G file through Loader, separates its KeyframeSequences from the scene objects, and
 * textures every mesh appearance using data kept in each appearance's user-object Hashtable. A
 * loaded resource is stored in GameContext.cache under its path unless its first object is a
 * SkinnedMesh; a later load of the same path duplicates the cached objects instead of reading the
 * file again. The public setters walk each object's Group/Mesh tree recursively and change
 * appearance, compositing, polygon or texture state. onReset strips appearances and drops the
 * objects, and from then on every public method returns early. The root's appearances vector is
 * shared across loads, so an appearance is set up only the first time any load meets it.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transformable;

public final class ModelResource
    implements Listener
{
    /**
     * Scene objects left after KeyframeSequences are split off; null until a load succeeds and
     * again after onReset.
     */
    private Object3D[] objects;
    /**
     * KeyframeSequences pulled out of the loaded file, or null when it had none; a copy made from
     * the cache reuses the cached instance's array rather than building a new one.
     */
    public KeyframeSequence[] sequences;
    private SceneGroup root;
    /**
     * Keys into an appearance's user-object Hashtable: nameKey holds texture-name bytes, the scale
     * keys hold values in thousandths, and textureKey holds a texture record parsed by
     * loadTexture.
     */
    public static Integer nameKey = new Integer(0);
    private static Integer scaleXKey = new Integer(1);
    private static Integer scaleYKey = new Integer(2);
    private static Integer textureKey = new Integer(17);

    static
    {
        // Allocated but never stored
        new Integer(3);
    }

    public ModelResource(SceneGroup root, String path, String texturePath)
    {
        // root must be set before load runs, because applyTexture reads and extends
        // root.appearances while texturing.
        this.root = root;

        load(path, texturePath);
    }

    /**
     * An empty path or a file that fails to load leaves objects null; every public method then
     * returns early.
     */
    private void load(String path, String texturePath)
    {
        if (path.equals(""))
        {
            System.out.println("source is null ");
            return;
        }

        // Cache entries under a model path are ModelResource instances; texture names and image
        // paths share this same cache with other value types.
        Cache cache = GameContext.cache;
        ModelResource cached = (ModelResource)cache.get(path);

        if (cached == null)
        {
            try
            {
                this.objects = Loader.load(path);
                // First pass only counts sequences so both arrays can be sized exactly before they
                // are filled.
                int sequenceCount = 0;

                for (int i = 0; i < this.objects.length; i++)
                {
                    if (this.objects[i] instanceof KeyframeSequence)
                    {
                        sequenceCount++;
                    }
                }

                if (sequenceCount == 0)
                {
                    this.sequences = null;
                }
                else
                {
                    KeyframeSequence[] sequences = new KeyframeSequence[sequenceCount];
                    // Worked example: 5 loaded objects with 2 sequences give a meshes array of 3
                    // and a sequences array of 2.
                    int meshCount = this.objects.length - sequenceCount;
                    // Starts as an empty array so objects is never null after the split, even when
                    // every loaded object is a sequence.
                    Object3D[] meshes = new Object3D[0];

                    if (meshCount > 0)
                    {
                        meshes = new Object3D[meshCount];
                    }

                    int meshIndex = 0;
                    int sequenceIndex = 0;

                    // Second pass keeps the file order within each array.
                    for (int i = 0; i < this.objects.length; i++)
                    {
                        if (this.objects[i] instanceof KeyframeSequence)
                        {
                            sequences[sequenceIndex++] = (KeyframeSequence)this.objects[i];
                        }
                        else
                        {
                            meshes[meshIndex++] = this.objects[i];
                        }
                    }

                    this.objects = meshes;
                    this.sequences = sequences;
                }
            }
            catch (IOException exception)
            {
                // Loader.load threw, so objects stays null; textures are not applied and nothing
                // is cached.
                System.out.println("load file  failure " + path);
                return;
            }

            // Textures are applied before caching, so the cached prototype already carries them
            // and copies made from it skip this step.
            applyTextures(this.objects, texturePath);

            // The length check comes first so an empty file never indexes objects[0]; models whose
            // first object is a SkinnedMesh are never cached and are loaded from the file each
            // time.
            if (this.objects.length == 0 || !((Node)this.objects[0] instanceof SkinnedMesh))
            {
                cache.put(path, this);
            }
        }
        else
        {
            // Cache hit: each object is duplicated so this instance has its own nodes to attach,
            // and applyTextures is not run again.
            this.objects = new Object3D[cached.objects.length];
            this.sequences = cached.sequences;

            for (int i = 0; i < this.objects.length; i++)
            {
                this.objects[i] = cached.objects[i].duplicate();
            }
        }
    }

    /**
     * Adds every object as a child of parent cast to Group; M3G rejects a node that already has a
     * parent, so this is meant to be called once per instance.
     */
    public final void attachTo(SceneGroup parent)
    {
        if (this.objects == null)
        {
            return;
        }

        int objectCount = this.objects.length;

        for (int i = 0; i < objectCount; i++)
        {
            ((Group)parent).addChild((Node)this.objects[i]);
        }
    }

    /**
     * Runs applyTexture on each top-level object; Group children are reached by its recursion.
     */
    private void applyTextures(Object3D[] objects, String texturePath)
    {
        for (int i = 0; i < objects.length; i++)
        {
            applyTexture(objects[i], texturePath);
        }
    }

    /**
     * Recurses through Groups; for each Mesh submesh whose appearance has not been seen before, it
     * adds default polygon and compositing modes, then tries the serialized texture record and
     * falls back to loading a texture by name.
     */
    private void applyTexture(Object3D object, String texturePath)
    {
        if (object instanceof Group)
        {
            Group group = (Group)object;
            int childCount = group.getChildCount();

            for (int i = 0; i < childCount; i++)
            {
                applyTexture(group.getChild(i), texturePath);
            }
        }
        else if (object instanceof Mesh)
        {
            Mesh mesh = (Mesh)object;
            int submeshCount = mesh.getSubmeshCount();

            for (int i = 0; i < submeshCount; i++)
            {
                Appearance appearance = mesh.getAppearance(i);

                if (appearance != null)
                {
                    boolean canAdd = false;

                    // root.appearances records appearances already handled; an appearance shared by
                    // several meshes is set up once.
                    if (this.root.appearances.indexOf(appearance) == -1)
                    {
                        this.root.appearances.addElement(appearance);
                        canAdd = true;
                    }

                    if (canAdd)
                    {
                        // The user data is read once and then cleared from the appearance; since
                        // the appearance is also recorded in root.appearances, this data is only
                        // consulted on its first visit.
                        Hashtable userData = (Hashtable)appearance.getUserObject();
                        appearance.setUserObject(null);

                        PolygonMode polygonMode = appearance.getPolygonMode();

                        // A missing PolygonMode is replaced by one with perspective correction on;
                        // an existing mode is kept as it is.
                        if (polygonMode == null)
                        {
                            polygonMode = new PolygonMode();
                            polygonMode.setPerspectiveCorrectionEnable(true);
                            appearance.setPolygonMode(polygonMode);
                        }

                        CompositingMode compositingMode = appearance.getCompositingMode();

                        // A missing CompositingMode gets depth test and depth write enabled, which
                        // also gives setBlendMode and setRenderFlags something to change later.
                        if (compositingMode == null)
                        {
                            compositingMode = new CompositingMode();
                            compositingMode.setDepthTestEnable(true);
                            compositingMode.setDepthWriteEnable(true);
                            appearance.setCompositingMode(compositingMode);
                        }

                        if (appearance != null)
                        {
                            boolean textureLoaded = false;
                            // The textureKey record takes priority; the name-based path below runs
                            // only when it yields no texture.
                            Texture2D texture = loadTextureData(userData, texturePath);

                            if (texture != null)
                            {
                                appearance.setTexture(0, texture);
                                textureLoaded = true;
                            }

                            if (!textureLoaded)
                            {
                                // A non-empty texturePath overrides any name stored in the user
                                // data.
                                String texName = texturePath;
                                byte[] nameBytes;

                                // The name fallback needs user data for its scale entries; without
                                // it the appearance stays untextured even when texturePath is set.
                                if (userData != null)
                                {
                                    if (texName == null || texName.length() == 0)
                                    {
                                        nameBytes = (byte[])userData.get(nameKey);

                                        if (nameBytes == null)
                                        {
                                            texName = null;
                                        }
                                        else
                                        {
                                            // The final byte of the stored name is dropped; a
                                            // 6-byte entry decodes as its first 5 bytes.
                                            texName = new String(nameBytes, 0, nameBytes.length - 1);
                                        }
                                    }

                                    if (texName != null)
                                    {
                                        // Scales are stored in thousandths: an entry of 1500 gives
                                        // 1.5 and 1000 gives 1.0.
                                        float scaleX = Renderer3D.readIntEntry(userData, scaleXKey) / 1000.0F;
                                        float scaleY = Renderer3D.readIntEntry(userData, scaleYKey) / 1000.0F;
                                        Cache cache = GameContext.cache;
                                        // Texture prototypes are cached by name; a cached one is
                                        // duplicated so each appearance gets its own Texture2D and
                                        // can carry its own scale.
                                        Texture2D cachedTexture = (Texture2D)cache.get(texName);
                                        Texture2D texPrototype = null;

                                        if (cachedTexture != null)
                                        {
                                            texPrototype = (Texture2D)cachedTexture.duplicate();
                                        }
                                        else
                                        {
                                            try
                                            {
                                                Image image = Image.createImage(texName);
                                                Image2D image2D = new Image2D(Image2D.RGBA, image);

                                                texPrototype = new Texture2D(image2D);
                                                // The first appearance to load a name uses the new
                                                // prototype itself, while later appearances get
                                                // duplicates of it.
                                                cache.put(texName, texPrototype);
                                            }
                                            catch (IOException exception)
                                            {
                                                // If the image cannot be read, the loop moves to the
                                                // next submesh and leaves this appearance without a
                                                // texture.
                                                continue;
                                            }
                                        }

                                        ((Transformable)texPrototype).setScale(scaleX, scaleY, 1.0F);
                                        appearance.setTexture(0, texPrototype);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null or empty path; otherwise returns a cached Image2D or loads one from
     * the file. The result is never put into the cache.
     */
    private static Image2D loadImage(String path, int format)
    {
        if (path == null || path.length() <= 0)
        {
            return null;
        }

        Image2D image2D = null;
        Cache cache = GameContext.cache;
        Object cached = cache.get(path);

        if (cached instanceof Image2D)
        {
            image2D = (Image2D)cached;
        }

        // The file is read only when nothing is cached under the path; if a different type is
        // cached there, the method returns null.
        if (image2D == null && cached == null)
        {
            try
            {
                Image image = Image.createImage(path);
                image2D = new Image2D(format, image);
            }
            catch (IOException exception)
            {
                // On a read failure the trace is printed and null is returned.
                System.out.println("image load failer ...." + path);
                exception.printStackTrace();
            }
        }

        return image2D;
    }

    /**
     * Parses one texture record from the reader: a boolean, an int format code, then an image
     * path. It builds a Texture2D from an image that is cached or freshly loaded, then lets the
     * reader configure it. Any exception is printed and whatever texture exists at that point is
     * returned.
     */
    private Texture2D loadTexture(ByteReader reader, String texturePath)
    {
        Texture2D texture = null;

        try
        {
            // Consumed only to reach the type field; its value is not used.
            reader.readBoolean();
            int textureType = reader.readInt();
            int format = Image2D.RGB;

            // Codes 0–4 select RGBA, RGB, ALPHA, LUMINANCE and LUMINANCE_ALPHA; any other code
            // keeps RGB, so a code of 2 loads an alpha-only image.
            switch (textureType)
            {
                case 0:
                    format = Image2D.RGBA;
                    break;

                case 1:
                    format = Image2D.RGB;
                    break;

                case 2:
                    format = Image2D.ALPHA;
                    break;

                case 3:
                    format = Image2D.LUMINANCE;
                    break;

                case 4:
                    format = Image2D.LUMINANCE_ALPHA;
                    break;
            }

            String imagePath = reader.readString();

            if (texturePath != null && texturePath.length() > 0)
            {
                imagePath = texturePath;
            }

            Cache cache = GameContext.cache;
            // Reuses the image of a texture already cached under the same path, which avoids
            // decoding the file again.
            Texture2D cachedTexture = (Texture2D)cache.get(imagePath);

            Image2D image2D = null;
            if (cachedTexture != null)
            {
                image2D = cachedTexture.getImage();
            }

            if (image2D == null)
            {
                image2D = loadImage(imagePath, format);
            }

            if (image2D != null)
            {
                texture = new Texture2D(image2D);
                reader.applyTexture(texture);
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }

        return texture;
    }

    /**
     * Returns null when there is no user data or no textureKey entry, which sends applyTexture to
     * its name-based fallback.
     */
    private Texture2D loadTextureData(Hashtable data, String texturePath)
    {
        if (data == null)
        {
            return null;
        }

        byte[] textureData = (byte[])data.get(textureKey);

        if (textureData == null)
        {
            return null;
        }

        ByteReader reader = new ByteReader(textureData);
        Texture2D texture = loadTexture(reader, texturePath);

        // The reader is reset after parsing.
        reader.reset();

        return texture;
    }

    /**
     * Culling goes to PolygonMode; the depthTest flag drives depth testing and depthWrite drives
     * depth writing. Missing modes are left missing.
     */
    private void applyRenderState(Node node, int culling, boolean depthWrite, boolean depthTest)
    {
        if (node instanceof Group)
        {
            Group group = (Group)node;
            int childCount = group.getChildCount();

            for (int i = 0; i < childCount; i++)
            {
                applyRenderState(group.getChild(i), culling, depthWrite, depthTest);
            }
        }
        else if (node instanceof Mesh)
        {
            Mesh mesh = (Mesh)node;
            int submeshCount = mesh.getSubmeshCount();

            for (int i = 0; i < submeshCount; i++)
            {
                Appearance appearance = mesh.getAppearance(i);

                if (appearance != null)
                {
                    PolygonMode polygonMode = appearance.getPolygonMode();

                    if (polygonMode != null)
                    {
                        polygonMode.setCulling(culling);
                    }

                    CompositingMode compositingMode = appearance.getCompositingMode();

                    if (compositingMode != null)
                    {
                        compositingMode.setDepthTestEnable(depthTest);
                        compositingMode.setDepthWriteEnable(depthWrite);
                    }
                }
            }
        }
    }

    /**
     * Changes blending on every CompositingMode under the loaded objects; appearances without a
     * CompositingMode are skipped.
     */
    public final void setBlendMode(int blendMode)
    {
        if (this.objects == null)
        {
            return;
        }

        for (int i = 0; i < this.objects.length; i++)
        {
            applyBlending((Node)this.objects[i], blendMode);
        }
    }

    private void applyBlending(Object3D object, int blendMode)
    {
        if (object instanceof Group)
        {
            Group group = (Group)object;
            int childCount = group.getChildCount();

            for (int i = 0; i < childCount; i++)
            {
                applyBlending(group.getChild(i), blendMode);
            }
        }
        else if (object instanceof Mesh)
        {
            Mesh mesh = (Mesh)object;
            int submeshCount = mesh.getSubmeshCount();

            for (int i = 0; i < submeshCount; i++)
            {
                Appearance appearance = mesh.getAppearance(i);

                if (appearance != null)
                {
                    CompositingMode compositingMode = appearance.getCompositingMode();

                    if (compositingMode != null)
                    {
                        // Only the low 3 bits are used; codes 0–4 map to ALPHA, ALPHA_ADD,
                        // MODULATE, MODULATE_X2 and REPLACE, so 0x0A selects MODULATE.
                        int mode = blendMode & 0x07;

                        switch (mode)
                        {
                            case 0:
                                mode = CompositingMode.ALPHA;
                                break;

                            case 1:
                                mode = CompositingMode.ALPHA_ADD;
                                break;

                            case 2:
                                mode = CompositingMode.MODULATE;
                                break;

                            case 3:
                                mode = CompositingMode.MODULATE_X2;
                                break;

                            case 4:
                                mode = CompositingMode.REPLACE;
                                break;
                        }

                        compositingMode.setBlending(mode);
                    }
                }
            }
        }
    }

    /**
     * Decodes a flag word into culling and depth settings and applies them to every appearance
     * under the loaded objects.
     */
    public final void setRenderFlags(int flags)
    {
        if (this.objects == null)
        {
            return;
        }

        // Bits 0–1 choose culling: 0 is back, 1 is front, 2 is none.
        int cullingMode = flags & 0x03;

        switch (cullingMode)
        {
            case 0:
                cullingMode = PolygonMode.CULL_BACK;
                break;

            case 1:
                cullingMode = PolygonMode.CULL_FRONT;
                break;

            case 2:
                cullingMode = PolygonMode.CULL_NONE;
                break;
        }

        // Bit 2 enables depth writes and bit 3 enables depth tests; for example, 0x0E gives no
        // culling with both depth flags on.
        boolean depthWrite = (flags & 0x04) != 0;
        boolean depthTest = (flags & 0x08) != 0;

        for (int i = 0; i < this.objects.length; i++)
        {
            applyRenderState((Node)this.objects[i], cullingMode, depthWrite, depthTest);
        }
    }

    /**
     * Clears appearances through the trees and nulls every entry and the array. root.appearances
     * keeps its references.
     */
    public final void onReset()
    {
        if (this.objects != null)
        {
            for (int i = 0; i < this.objects.length; i++)
            {
                releaseNode((Node)this.objects[i]);
                this.objects[i] = null;
            }

            this.objects = null;
        }
    }

    /**
     * Only the appearance at submesh index 0 of each mesh is cleared; Groups are walked
     * recursively.
     */
    private void releaseNode(Node node)
    {
        if (node instanceof Group)
        {
            Group group = (Group)node;
            int childCount = group.getChildCount();

            for (int i = 0; i < childCount; i++)
            {
                releaseNode(group.getChild(i));
            }
        }
        else if (node instanceof Mesh)
        {
            Mesh mesh = (Mesh)node;
            mesh.setAppearance(0, null);
        }
    }

    /**
     * Sets the blending function of texture unit 0 on every textured appearance; codes 0–4 map to
     * ADD, BLEND, DECAL, MODULATE and REPLACE.
     */
    public final void setTextureBlendMode(int function)
    {
        if (this.objects == null)
        {
            return;
        }

        for (int i = 0; i < this.objects.length; i++)
        {
            applyTextureBlending((Node)this.objects[i], function);
        }
    }

    private void applyTextureBlending(Object3D object, int function)
    {
        if (object instanceof Group)
        {
            Group group = (Group)object;
            int childCount = group.getChildCount();

            for (int i = 0; i < childCount; i++)
            {
                applyTextureBlending(group.getChild(i), function);
            }
        }
        else if (object instanceof Mesh)
        {
            Mesh mesh = (Mesh)object;
            int submeshCount = mesh.getSubmeshCount();

            for (int i = 0; i < submeshCount; i++)
            {
                Appearance appearance = mesh.getAppearance(i);

                if (appearance != null)
                {
                    Texture2D texture = appearance.getTexture(0);

                    if (texture != null)
                    {
                        int blending = 0;

                        switch (function)
                        {
                            case 0:
                                blending = Texture2D.FUNC_ADD;
                                break;

                            case 1:
                                blending = Texture2D.FUNC_BLEND;
                                break;

                            case 2:
                                blending = Texture2D.FUNC_DECAL;
                                break;

                            case 3:
                                blending = Texture2D.FUNC_MODULATE;
                                break;

                            case 4:
                                blending = Texture2D.FUNC_REPLACE;
                                break;
                        }

                        texture.setBlending(blending);
                    }
                }
            }
        }
    }
}
