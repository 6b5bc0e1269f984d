package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
        final ObjectDef kart = level.player.kartDef;
        kart.elapsed = ObjectDef.thresholds[0] + 1;   // enough experience for level 1
        finish(level);
        statPoints(hud);
        assertEquals("level 1", 1, kart.frameIndex);
        int points = kart.accumulated;
        int accel = kart.curLeft;

        Phone.press(Phone.RIGHT);   // spend on the first row (acceleration)
        assertEquals(accel + 1, kart.curLeft);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);    // nothing spent on the second row: nothing to take back
        assertEquals(0, kart.padTop);
        Phone.press(Phone.FIRE);    // save and go on: a free race starts again
        Phone.waitFor("the race restarted", 5000, () -> !Phone.overlay(hud).visible && hud.getTime() == 0);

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

        Phone.waitFor("the restarted race's clock", 30000, () -> hud.getTime() > 0);
        finish(level);
        statPoints(hud);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RSK);
        Phone.waitFor("the main menu", 10000, () -> Phone.menu() != null && Phone.menu().menuState == 1);
        assertNull(((GameApp) ObjectRegistry.instance).screen);
        Phone.waitFor("the race torn down", 2000, () -> ScreenManager.updatables.size() == 1);
        kart.padLeft = 0;
        game.loadKarts();
        assertEquals(2, kart.padLeft);
    }

    /** Waits for the results to open, count up and show the stat rows. */
    private static void statPoints(final RaceHud hud) throws Exception {
        Phone.waitFor("the results", 30000, () -> Phone.overlay(hud).visible);
        Thread.sleep(200);   // opened and laid out in one step of the game loop
        final ContainerNode results = (ContainerNode) Phone.overlay(hud).findChildById("overGame".hashCode());
        Phone.waitFor("the stat points", 10000, () -> results.visible
                && results.findChildById("carProPanel".hashCode()).visible);
    }

    /**
     * The race's end as the player's last lap brings it (WindLevel.completeRace): the podium, then the
     * results. Run between two frames, on the event thread. Laps are the race's own test.
     */
    private static void finish(final LevelState level) throws Exception {
        Phone.onGameThread(() -> level.endRace());
    }
}
