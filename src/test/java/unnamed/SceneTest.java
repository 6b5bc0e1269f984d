package unnamed;

import static org.junit.Assert.assertEquals;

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
}
