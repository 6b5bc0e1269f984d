/*
 * Tests scene loading without a running MIDlet, each test replacing parts of the shared static
 * GameContext. A GameScreen2 is stepped through its states with an empty class table. It is also
 * stepped with a platform proxy that serves two byte-built files and records which streams are
 * closed. ModelResource is checked on a missing file and on a keyframe-only file, and
 * attachAnimation on counting stubs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import com.gardelin.core.os.j2me.J2mePlatform;

/**
 * Scene loading outside a race: a screen without a world, models read through the M3G stand-in's
 * Loader, and animations attached to scene objects.
 */
public class SceneTest {

    /**
     * Runs before every test, so a test that swapped GameContext.platform or classes leaves
     * nothing behind for the next one.
     */
    @Before
    public void platform() {
        new J2mePlatform(null);   // GameContext.platform, classes and cache
    }

    @Test
    public void aScreenWithoutAWorldLoadsAndTicks() {
        GameContext.classes = new ClassTable();   // no "world" entry
        GameScreen2 screen = new GameScreen2() {
        };
        // States 1 to 6, then 10, each get one 40 ms step; the test passes as long as none of them
        // throws without a world entry.
        for (int state = 1; state <= 6; state++) {
            screen.setState(state);
            screen.step(40);
        }
        screen.setState(10);
        screen.step(40);
    }

    @Test
    public void aScreenClosesTheSceneAndGroupFilesItReads() {
        // Kept so the proxy can forward every call except openStream to the real platform.
        final PlatformServices platform = GameContext.platform;
        final Vector closed = new Vector();
        // The scene file lists group 7, whose file lists no partitions.
        GameContext.platform = (PlatformServices) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {PlatformServices.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("openStream")) {
                        return method.invoke(platform, args);
                    }
                    final String name = (String) args[0];
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    if (name.equals("/scene")) {
                        out.writeInt(0);
                        out.writeShort(1);
                        out.writeInt(7);
                        out.writeUTF("/group");
                        out.writeInt(0);
                    } else {
                        out.writeInt(7);
                        out.writeShort(0);
                    }
                    // Overriding close records each file's name when the reader closes it, and the
                    // final assertion expects both names, scene first, then group.
                    return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()) {
                        public void close() {
                            closed.addElement(name);
                        }
                    });
                });
        GameContext.classes = new ClassTable();
        RenderEntry entry = new RenderEntry();
        Record scene = new Record(entry);
        scene.id = 3;
        scene.path = "/scene";
        entry.levels.addElement(scene);
        GameScreen2 screen = new GameScreen2() {
        };
        // The 3 and 7 passed here are the same ids as scene.id and the group id written into the
        // scene file.
        screen.bind(null, entry, 3, 7);
        screen.setState(4);
        screen.step(40);
        assertEquals("/group", scene.map.path);
        assertEquals(Arrays.asList("/scene", "/group"), closed);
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
        // A second resource on the same path gets the very same sequences object, so the first
        // load was cached and reused.
        ModelResource again = new ModelResource(group, "/models/anim/spin_1000.m3g", "");
        assertSame("the cached model's keyframes", first.sequences, again.sequences);
    }

    /** An animation of one clip that counts the steps it is played. */
    static final class CountingClip implements Widget2, Resolver, ActionSink {
        int steps;
        public int getCount() { return 1; }
        public Resolver getItem(int index) { return this; }
        public Widget2 getParent() { return this; }
        public int getStartClip() { return 0; }
        public void setBlendMode(int state) {}
        public void setTextureBlendMode(int index) {}
        public void setRenderFlags(int focus) {}
        public void release() {}
        public ActionSink resolve(int id) { return this; }
        public void start(ActionSink other) {}
        public void stop() {}
        public void apply(Widget2 target, int branch) {}
        public int advance(Widget2 target, int time, int state, int delta) { steps++; return 0; }
    }

    @Test
    public void onlyTheLastAttachedAnimationPlays() {
        CountingClip first = new CountingClip(), second = new CountingClip();
        // The test relies on attachAnimation finding these stubs in the cache under their paths
        // rather than loading any files.
        GameContext.cache.put("/first.xma", first);
        GameContext.cache.put("/second.xma", second);
        SceneObject object = new SceneObject() {
        };
        object.flags = 0x38;   // channels advance in prepare
        SceneObject.attachAnimation(object, "/first.xma");
        SceneObject.attachAnimation(object, "/second.xma");
        // With both animations attached, one 40 ms prepare must advance only the second, exactly
        // once.
        object.prepare(40);
        assertEquals("the first animation is no longer played", 0, first.steps);
        assertEquals(1, second.steps);
    }
}
