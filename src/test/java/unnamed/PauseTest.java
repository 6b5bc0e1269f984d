/*
 * Drives one race through its pause list, with key presses and with the MIDlet's own pause and
 * resume calls. The class setup starts a race without training, and both tests share it through
 * the static hud. The first test takes the list's entries in order (continue, restart, audio, main
 * menu) and ends on the main menu. The second test therefore starts a fresh race if it finds the
 * menu up, so either test may run first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The pause list over a running race (/gui/game/pause.xma, "pauseGame"), through the MIDlet. */
public class PauseTest {
    /**
     * Set once by the class setup, and replaced by the second test when it has to start a new
     * race.
     */
    private static RaceHud hud;

    @BeforeClass
    public static void startARace() throws Exception {
        Phone.start();
        Phone.boot(Phone.LSK);   // sound on
        hud = Phone.quickRace(Phone.RSK);
        // With more than 500 ms already counted, a frozen reading shows the clock really stopped,
        // not a race that has not begun.
        Phone.waitFor("the race clock running", 30000, () -> hud.getTime() > 500);
    }

    @Test
    public void pauseContinueRestartSoundAndMainMenu() throws Exception {
        pause();
        long stoppedAt = hud.getTime();
        Thread.sleep(400);
        assertEquals("the race is frozen", stoppedAt, hud.getTime());

        Phone.press(Phone.FIRE);   // continue
        Phone.waitFor("race time going on from where it stopped", 3000,
                () -> !Phone.overlay(hud).visible && hud.getTime() > stoppedAt);
        // Staying under a second past the stop shows the clock went on from the frozen value
        // instead of counting through the pause.
        assertTrue(hud.getTime() < stoppedAt + 1000);

        Phone.waitFor("some race time", 3000, () -> hud.getTime() > stoppedAt + 500);
        pause();
        // Each time the list opens, its cursor must be on the first entry, so one DOWN reaches
        // restart and, below, two reach audio.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);   // restart
        Phone.waitFor("the same race from the start", 3000, () -> !Phone.overlay(hud).visible && hud.getTime() == 0);
        Phone.waitFor("the restarted race's clock", 30000, () -> hud.getTime() > 0);

        pause();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);   // audio
        // Sound has been on since boot, so the first toggle turns it off and the second turns it
        // back on.
        assertFalse("the sound is off", GameApp.sound.isSoundOn());
        assertEquals("its mark follows", "offSelectedChar".hashCode(), soundMark().headerId);
        Phone.press(Phone.FIRE);
        assertTrue(GameApp.sound.isSoundOn());
        assertEquals("onSelectedChar".hashCode(), soundMark().headerId);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);   // goMainMenu
        Phone.waitFor("the main menu", 10000, () -> Phone.menu() != null && Phone.menu().menuState == 1);
        assertNull("the race is gone", ((GameApp) ObjectRegistry.instance).screen);
        assertFalse(ScreenManager.updatables.contains(hud));
    }

    /** The phone interrupting the MIDlet opens the pause list; coming back resumes the race. */
    @Test
    public void pauseAppFreezesTheRaceAndStartAppResumesIt() throws Exception {
        if (Phone.menu() != null) {
            hud = Phone.quickRace(Phone.RSK);
            Phone.waitFor("the race clock running", 30000, () -> hud.getTime() > 500);
        }
        // Called directly, as the emulator calls it when the phone interrupts the MIDlet, with no
        // key pressed.
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.waitFor("the pause list", 3000, () -> Phone.overlay(hud).visible && Phone.overlay(hud).state == 4);
        long stoppedAt = hud.getTime();
        Thread.sleep(300);
        assertEquals(stoppedAt, hud.getTime());
        MIDletBridge.getMIDletAccess().startApp();
        Phone.waitFor("the race going on", 3000, () -> !Phone.overlay(hud).visible && hud.getTime() > stoppedAt);
    }

    private static void pause() throws Exception {
        Phone.press(Phone.RSK);
        Phone.waitFor("the pause list", 3000, () -> Phone.overlay(hud).visible
                && Phone.overlay(hud).findChildById("pauseGame".hashCode()).visible && Phone.overlay(hud).state == 4);
    }

    private static Spawn soundMark() {
        ContainerNode list = (ContainerNode) ((ContainerNode) Phone.overlay(hud).findChildById("pauseGame".hashCode()))
                .findChildById("pauseButtonList".hashCode());
        // The mark is the sprite at index 2 of the audio row's child group, and its headerId
        // follows the sound setting.
        return ((RenderableSprite) ((ChildGroup) list.findChildById("audioControl".hashCode()).child).children[2]).sprite;
    }
}
