package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The results at a race's end ("overGame" in /gui/game/pause.xma): level-up, stat points, and the
 * karts saved in RMS kartrace/actor, through the MIDlet.
 */
public class ResultsTest {
    @BeforeClass
    public static void startThePhone() throws Exception {
        Phone.start();
        Phone.boot(Phone.RSK);
    }

    @Test
    public void aStatPointSpentAtTheRaceEndIsSavedInKartraceActor() throws Exception {
        final RaceHud hud = Phone.quickRace(Phone.RSK);
        Phone.waitFor("the race clock running", 30000, () -> hud.getTime() > 0);
        final LevelState level = (LevelState) ((GameApp) ObjectRegistry.instance).graph;
        final ObjectDef kart = level.player.track;
        kart.elapsed = ObjectDef.thresholds[0] + 1;   // enough experience for level 1
        finish(level.player);
        final ContainerNode results = (ContainerNode) Phone.overlay(hud).findChildById("overGame".hashCode());
        Phone.waitFor("the stat points", 15000, () -> results.visible
                && results.findChildById("carProPanel".hashCode()).visible);
        assertEquals("level 1", 1, kart.frameIndex);
        int points = kart.accumulated;
        int accel = kart.curLeft;

        Phone.press(Phone.RIGHT);   // spend on the first row (acceleration)
        assertEquals(accel + 1, kart.curLeft);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);    // nothing spent on the second row: nothing to take back
        assertEquals(0, kart.padTop);
        Phone.press(Phone.FIRE);    // save and go on
        Phone.waitFor("the results closed", 5000, () -> !Phone.overlay(hud).visible);

        // The MIDlet restarting: forget the karts' progress, then load it back from RMS.
        RaceSaveState game = (RaceSaveState) ObjectRegistry.instance;
        kart.frameIndex = 0;
        kart.accumulated = 0;
        kart.padLeft = 0;
        game.loadKarts();
        assertEquals(1, kart.frameIndex);
        assertEquals(points - 1, kart.accumulated);
        assertEquals(1, kart.padLeft);
        assertEquals(accel + 1, kart.curLeft);

        // Restarted, the race ends again (the player stays finished); RSK saves and leaves.
        Phone.waitFor("the results again", 30000, () -> results.visible
                && results.findChildById("carProPanel".hashCode()).visible);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RSK);
        Phone.waitFor("the main menu", 10000, () -> Phone.menu() != null && Phone.menu().menuState == 1);
        assertNull(((GameApp) ObjectRegistry.instance).screen);
        kart.padLeft = 0;
        game.loadKarts();
        assertEquals(2, kart.padLeft);
    }

    /**
     * The player past the line: the kart drives on by itself and the podium and results follow
     * (WindLevel.updateTree). Laps are the race's own test; this skips them.
     */
    private static void finish(WindLevel player) throws Exception {
        Field autoPilot = WindLevel.class.getDeclaredField("autoPilot");
        autoPilot.setAccessible(true);
        autoPilot.set(player, true);
    }
}
