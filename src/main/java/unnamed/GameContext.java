package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Static holders. classes, cache and platform must be assigned before any method here or any
 * GroupEntry is created.
 */
public final class GameContext {

    /** Host-implemented class loader abstraction. */
    public static ClassProvider classes;

    /** Cache of loaded image assets. */
    public static Cache cache;

    /** Platform service layer (image loading, lists, time). */
    public static PlatformServices platform;

    /** Visible host render target width in pixels. */
    public static int screenWidth;

    /** Visible host render target height in pixels. */
    public static int screenHeight;

    public static int centerX;

    /**
     * Creates an instance of a class registered in the {@link ClassProvider}.
     *
     * @param className  the registered name of the class
     * @return the new instance, or {@code null} if the class is not found or
     *         instantiation fails
     */
    public static Object createInstance(String className) {
        Object obj = null;
        // An unknown class name yields null.
        Class c = classes.findClass(className);
        if (c != null) {
            try {
                // Needs an accessible no-argument constructor. Exceptions thrown by the
                // constructor itself are not caught here.
                obj = c.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    /**
     * Retrieves a cached image asset, loading it through {@link PlatformServices}
     * if not yet cached.
     *
     * @param key  cache key and file path
     * @return the loaded {@link ImageAsset}, or {@code null} if not found
     */
    public static ImageAsset getCachedResource(String key) {
        if (key == null) {
            return null;
        }
        // Only successful loads are cached, so a missing image is looked up again on every call.
        ImageAsset res = (ImageAsset) cache.get(key);
        if (res == null) {
            if ((res = platform.createImage(key)) != null) {
                cache.put(key, res);
            }
        }
        return res;
    }

    /**
     * Reads a named definition from the stream.
     * The stream body is populated via {@link HeaderBase#readFrom(DataInputStream)}.
     *
     * @param dis  the input stream positioned at the start of the definition
     * @return the constructed definition, or {@code null} on read error
     */
    public static HeaderBase readDefinition(DataInputStream dis) {
        HeaderBase def = null;

        try {
            // Stream layout: a UTF class name, then the body consumed by readFrom. If readFrom
            // throws, the partly read instance is dropped.
            String defClassName = dis.readUTF();
            def = (HeaderBase) createInstance(defClassName);
            if (def != null) {
                def.readFrom(dis);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            def = null;
        }
        return def;
    }

    /**
     * Reads a named record from the data stream.
     * The class name is read first via UTF, then the instance is populated by
     * calling {@link OffsetWidget#load(DataInputStream)}.
     *
     * @param dis  the input stream
     * @return the populated {@link OffsetWidget}, or {@code null} on read error
     */
    public static OffsetWidget readRecord(DataInputStream dis) {
        OffsetWidget rec = null;

        try {
            String key = dis.readUTF();
            // An empty class name marks an absent record, and nothing more is read for it.
            if (key != null && key.length() != 0) {
                rec = (OffsetWidget) createInstance(key);
                if (rec != null) {
                    rec.load(dis);
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            rec = null;
        }
        return rec;
    }
}
