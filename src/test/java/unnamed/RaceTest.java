package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The race, through the running MIDlet: a quick race from the main menu loads, counts down with
 * the start lights, is driven with held keys, counts its laps and ends on the results with a rank.
 */
public class RaceTest {

    @BeforeClass
    public static void startThePhone() throws Exception {
        Phone.start();
        Phone.boot(Phone.RSK);   // sound off
    }

    private static RaceSaveState app() {
        return (RaceSaveState) ObjectRegistry.instance;
    }

    @Test
    public void aQuickRaceIsDrivenThroughItsLapsToTheResults() throws Exception {
        final MenuScreen menu = Phone.menu();
        Phone.press(Phone.FIRE);                       // startGame: a quick race
        Phone.waitFor("the training question", 5000, () -> menu.menuState == 115);
        Phone.press(Phone.RSK);                        // no training
        Phone.waitFor("the race screen", 10000, () -> app().screen instanceof RaceHud);
        final RaceHud hud = (RaceHud) app().screen;
        Phone.waitFor("the race loaded", 30000, () -> hud.progressScreen != null && hud.progressScreen.isDone());
        final LevelState level = (LevelState) ObjectRegistry.instance.graph;
        assertEquals("the player and four computer karts", 5, level.karts.length);

        // The start lights come on one by one; nobody moves until they go out.
        final SceneNode lights = hud.hud.findChildById("startLight".hashCode());
        final SceneNode first = ((ContainerNode) lights).findChildById("startLight1Widget".hashCode());
        final SceneNode last = ((ContainerNode) lights).findChildById("startLight4Widget".hashCode());
        Phone.waitFor("the first start light", 10000, () -> lights.visible && first.visible);
        assertTrue("the last light is still off", !last.visible);
        for (Kart kart : level.karts) {
            assertEquals("no kart moves before the lights go out", 0f, kart.speed, 0f);
        }
        Phone.waitFor("the lights out", 5000, () -> !lights.visible && level.player.state == 2);

        final WindLevel player = level.player;
        // Two laps instead of the track's three keep the test short; both the lap that is counted
        // and the one that ends the race still run.
        level.marquee.laps = 2;
        final int laps = level.marquee.getLaps();
        Phone.Steering steering = new Phone.Steering(player);
        steering.start();
        try {
            Phone.waitFor("the first lap", 30000, () -> player.lapCount >= 1);
            assertTrue("the HUD counts the race time", hud.getTime() > 5000);
            for (int i = 1; i < level.karts.length; i++) {
                assertTrue("the computer karts drive the track by themselves",
                        level.karts[i].lapCount >= 1 || level.karts[i].raceDistance < level.curve.length / 2);
            }
            Phone.waitFor("the results", 60000, () -> ScreenManager.updatables.contains(hud.pauseMenu)
                    && hud.pauseMenu.visible);
        } finally {
            steering.stop();
        }
        assertTrue(player.crossedFinish);
        assertEquals("the race ends after the track's laps", laps, player.lapCount);
        int finishedBefore = 0;
        for (int i = 1; i < level.karts.length; i++) {
            if (level.karts[i].lapCount >= laps) {
                finishedBefore++;
            }
        }
        assertEquals("the rank counts the karts that finished first", 1 + finishedBefore, player.rank);
    }

    @Test
    public void everyTrackStartsItsGridOnTheFirstSegment() {
        // The karts start at x = 0, +-2, +-4 on z = 0 facing -Z; a track whose edges are stored the
        // wrong way round, or whose start is off the first segment, leaves them on no segment.
        ModelDescriptor[] tracks = app().tracks;
        assertTrue(tracks.length >= 3);
        for (ModelDescriptor track : tracks) {
            ClosedCurve curve = new ClosedCurve();
            curve.load(track.curveFile, track.closed, track.looped);
            for (int x = -4; x <= 4; x += 2) {
                TrackSegment start = curve.pick(new float[] {x, 0, 0, 1});
                assertNotNull(track.curveFile + " x=" + x, start);
                assertSame(track.curveFile + " x=" + x, curve.segments[0], start);
            }
            assertEquals("nothing off the road", null, curve.pick(new float[] {0, 0, 1000, 1}));
        }
    }
}
