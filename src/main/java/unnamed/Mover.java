package unnamed;

/**
 * Plays one clip on model at a time; clips resolves a clip id to the clip.
 */
public final class Mover {
    public ActionSink clip;
    private Resolver clips;
    public int clipId = -1;
    private int playState;
    public int time;
    private int maxStep = 2048;
    private Widget2 model;
    private int flags;

    public final void bind(Widget2 model, Resolver clips) {
        this.model = model;
        this.clips = clips;
    }

    public final void advance(int delta) {
        // Flags are cleared each step, so isFinished reflects only the latest advance.
        flags = 0;
        if (model == null) {
            return;
        }
        if (clips == null) {
            return;
        }
        if (clip == null) {
            return;
        }
        // The result is packed: bits 0-1 status (1 sets flag 4, 2 marks finished), bits 2-3
        // playState, and the rest time. For example 53 gives status 1, playState 1, time 3.
        // delta is limited through MathUtil.clamp with maxStep (2048).
        int result = clip.advance(model, time, playState, MathUtil.clamp(delta, maxStep));
        int state = result & 3;
        if (state == 1) {
            flags |= 4;
        } else if (state == 2) {
            flags |= 2;
        }
        playState = (result >> 2) & 3;
        time = result >> 4;
    }

    public boolean isFinished() {
        return (flags & 2) != 0;
    }

    public void apply() {
        if (model == null) {
            return;
        }
        if (clips == null) {
            return;
        }
        if (clip == null) {
            return;
        }
        clip.apply(model, time);
    }

    /**
     * playState, time and flags reset even when nothing else changes. -1 keeps the current clip.
     * An id that does not resolve stops the old clip and leaves clip null.
     */
    public void play(int clipId) {
        flags = 0;
        playState = 0;
        time = 0;
        if (clips == null) {
            return;
        }
        this.clipId = clipId;
        if (clipId != -1) {
            ActionSink nextClip;
            if ((nextClip = clips.resolve(clipId)) != null) {
                nextClip.start(clip);
            } else if (clip != null) {
                clip.stop();
            }
            clip = nextClip;
        }
    }

    public void clear() {
        if (clip != null) {
            clip = null;
        }
        if (clips != null) {
            clips = null;
        }
        if (model != null) {
            model = null;
        }
    }

    public String toString() {
        String name = super.toString();
        // 46 is '.', so this strips the package from the default toString.
        return name.substring(name.lastIndexOf(46) + 1, name.length());
    }
}
