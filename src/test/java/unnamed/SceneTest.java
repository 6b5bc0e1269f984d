package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;

import com.gardelin.core.os.j2me.J2mePlatform;

/**
 * Scene loading outside a race: a screen without a world, models read through the M3G stand-in's
 * Loader, and animations attached to scene objects.
 */
public class SceneTest {

    @Before
    public void platform() {
        new J2mePlatform(null);   // GameContext.audio, classes and cache
    }

    @Test
    public void aScreenWithoutAWorldLoadsAndTicks() {
        GameContext.classes = new ClassTable();   // no "world" entry
        GameScreen2 screen = new GameScreen2() {
        };
        for (int state = 1; state <= 6; state++) {
            screen.setState(state);
            screen.step(40);
        }
        screen.setState(10);
        screen.step(40);
    }

    @Test
    public void modelsThatAreMissingOrHoldOnlyKeyframesLoad() {
        SceneGroup group = new SceneGroup();
        new ModelResource(group, "/models/m3g/missing.m3g", "").attachTo(group);
        assertEquals("a missing model adds nothing", 0, group.getChildCount());

        ModelResource first = new ModelResource(group, "/models/anim/spin_1000.m3g", "");
        first.attachTo(group);
        assertEquals("keyframes only: no node to add", 0, group.getChildCount());
        assertNotNull(first.sequences);
        ModelResource again = new ModelResource(group, "/models/anim/spin_1000.m3g", "");
        assertSame("the cached model's keyframes", first.sequences, again.sequences);
    }

    /** An animation of one clip that counts the steps it is played. */
    static final class CountingClip implements Widget2, Resolver, ActionSink {
        int steps;
        public int getCount() { return 1; }
        public Resolver getItem(int index) { return this; }
        public Widget2 getParent() { return this; }
        public int getState() { return 0; }
        public void setState(int state) {}
        public void setIndex(int index) {}
        public void setFocus(int focus) {}
        public void activate() {}
        public ActionSink resolve(int id) { return this; }
        public void attach(ActionSink other) {}
        public void flush() {}
        public void put(Widget2 target, int branch) {}
        public int putRange(Widget2 target, int time, int state, int delta) { steps++; return 0; }
    }

    @Test
    public void onlyTheLastAttachedAnimationPlays() {
        CountingClip first = new CountingClip(), second = new CountingClip();
        GameContext.cache.put("/first.xma", first);
        GameContext.cache.put("/second.xma", second);
        SceneObject object = new SceneObject() {
        };
        object.flags = 0x38;   // behaviors advance in prepare
        SceneObject.attachAnimation(object, "/first.xma");
        SceneObject.attachAnimation(object, "/second.xma");
        object.prepare(40);
        assertEquals("the first animation is no longer played", 0, first.steps);
        assertEquals(1, second.steps);
    }
}
