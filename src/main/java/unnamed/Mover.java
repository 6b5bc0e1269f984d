package unnamed;

/**
 * Moves owner along the current path, which is resolved by index from nodeSource.
 */
public final class Mover {
    public ActionSink path;
    private Resolver nodeSource;
    public int targetIndex = -1;
    private int segment;
    public int progress;
    private int maxStep = 2048;
    private Widget2 owner;
    private int flags;

    public final void bind(Widget2 owner, Resolver nodeSource) {
        this.owner = owner;
        this.nodeSource = nodeSource;
    }

    public final void advance(int delta) {
        // Flags are cleared each step, so isBlocked reflects only the latest advance.
        flags = 0;
        if (owner == null) {
            return;
        }
        if (nodeSource == null) {
            return;
        }
        if (path == null) {
            return;
        }
        // The result is packed: bits 0-1 status (1 sets flag 4, 2 marks blocked), bits 2-3
        // segment, and the rest progress. For example 53 gives status 1, segment 1, progress 3.
        // delta is limited through MathUtil.clamp with maxStep (2048).
        int result = path.advance(owner, progress, segment, MathUtil.clamp(delta, maxStep));
        int state = result & 3;
        if (state == 1) {
            flags |= 4;
        } else if (state == 2) {
            flags |= 2;
        }
        segment = (result >> 2) & 3;
        progress = result >> 4;
    }

    public boolean isBlocked() {
        return (flags & 2) != 0;
    }

    public void release() {
        if (owner == null) {
            return;
        }
        if (nodeSource == null) {
            return;
        }
        if (path == null) {
            return;
        }
        path.apply(owner, progress);
    }

    /**
     * segment, progress and flags reset even when nothing else changes. -1 keeps the current path.
     * An index that does not resolve flushes the old path and leaves path null.
     */
    public void moveTo(int targetIndex) {
        flags = 0;
        segment = 0;
        progress = 0;
        if (nodeSource == null) {
            return;
        }
        this.targetIndex = targetIndex;
        if (targetIndex != -1) {
            ActionSink nextPath;
            if ((nextPath = nodeSource.resolve(targetIndex)) != null) {
                nextPath.start(path);
            } else if (path != null) {
                path.stop();
            }
            path = nextPath;
        }
    }

    public void clear() {
        if (path != null) {
            path = null;
        }
        if (nodeSource != null) {
            nodeSource = null;
        }
        if (owner != null) {
            owner = null;
        }
    }

    public String toString() {
        String name = super.toString();
        // 46 is '.', so this strips the package from the default toString.
        return name.substring(name.lastIndexOf(46) + 1, name.length());
    }
}
