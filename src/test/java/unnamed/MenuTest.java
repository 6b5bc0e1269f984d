/*
 * Opens the main menu's entries of the running MIDlet with key presses through Phone and checks
 * each screen by menuState: help scrolls its text, settings flip the sound and the music player
 * follows, and quit destroys the MIDlet. The tests share one booted menu and run in name order, so
 * each test but the last returns the highlight to entry 0 for the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The main menu's entries. The names keep quit last: it ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * This is the MIDlet that Phone.start returned, kept so the quit test can check its context is
     * gone.
     */
    private static MIDlet game;

    @BeforeClass
    public static void startTheMidlet() throws Exception {
        game = Phone.start();
        Phone.boot(Phone.LSK);
    }

    private static void waitForState(final int state) throws Exception {
        // Polls Phone.menu().menuState for up to 5000 ms until it equals state.
        Phone.waitFor("menu state " + state, 5000, new Phone.Check() {
            public boolean ok() {
                return Phone.menu().menuState == state;
            }
        });
    }

    /** Opens the main menu's entry at index (the menu starts on entry 0). */
    private static void open(int index, int state) throws Exception {
        for (int i = 0; i < index; i++) {
            // Each DOWN moves the highlight one entry on from 0; FIRE then opens it, and the wait
            // holds until the entry's state shows, such as index 2 giving help's state 4.
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        waitForState(state);
    }

    /** Back to the main menu, which highlights the entry it was left on, and moves to entry 0. */
    private static void backToMainMenu(int index) throws Exception {
        // State 1 is the main menu; index UP presses then bring the highlight back to entry 0.
        waitForState(1);
        assertEquals(String.valueOf(index), Phone.highlighted("mainMenu"));
        for (int i = 0; i < index; i++) {
            Phone.press(Phone.UP);
        }
    }

    @Test
    public void helpOpensAndScrollsItsText() throws Exception {
        open(2, 4);
        assertEquals("0", Phone.highlighted("helpAbout"));
        PagedTextBox help = (PagedTextBox) Phone.menu().getChild("helpAbout".hashCode())
                .findChildById("helpText".hashCode());
        // FIRE on help's first button opens the text, state 11.
        Phone.press(Phone.FIRE);
        waitForState(11);
        assertTrue(help.visible);
        int top = help.textY;
        Phone.press(Phone.DOWN);
        assertEquals("DOWN scrolls the text up by 20 px", top - 20, help.textY);
        Phone.press(Phone.UP);
        assertEquals(top, help.textY);
        for (int i = 0; i < 12; i++) {
            Phone.press(Phone.DOWN);
        }
        // The lines are counted as the '|' separators in the text.
        int lines = help.text.length() - help.text.replace("|", "").length();
        // This is the space under the last line: the box's bottom (baseY + textHeight) minus where
        // the text ends. With 20 px per press, a value from 0 up to 19 means the scrolling stopped
        // at the first press that showed the last line.
        int below = help.baseY + help.textHeight - (help.textY + lines * help.lineHeight);
        assertTrue("DOWN stops once the last line shows: " + below + " px left below it", below >= 0 && below < 20);
        // RSK backs out one level: from the text to help (4), then to the main menu.
        Phone.press(Phone.RSK);
        waitForState(4);
        assertFalse(help.visible);
        Phone.press(Phone.RSK);
        backToMainMenu(2);
    }

    @Test
    public void settingsFlipTheSoundAndTheMusicFollows() throws Exception {
        RaceSaveState app = (RaceSaveState) ObjectRegistry.instance;
        Container settings = Phone.menu().getChild("settingGame".hashCode());
        RenderableSprite icon = (RenderableSprite) ((ChildGroup) settings.child).children[0];
        // The sound is set on first, so the LEFT press below is seen to turn it off.
        GameApp.sound.setEnabled(true);
        open(3, 13);
        assertSame(settings.getEntry("soundOpen".hashCode()), icon.sprite);

        Phone.press(Phone.LEFT);
        assertFalse(GameApp.sound.isSoundOn());
        assertSame(settings.getEntry("soundClose".hashCode()), icon.sprite);
        // The race makes and starts the music through these (MainMenu.showHud, the end of loading).
        app.onShow();
        app.onResume();
        // With the sound off, onResume leaves the player made but only prefetched.
        assertEquals("no music while the sound is off", Player.PREFETCHED, music().getState());

        Phone.press(Phone.RIGHT);
        assertTrue(GameApp.sound.isSoundOn());
        assertSame(settings.getEntry("soundOpen".hashCode()), icon.sprite);
        app.onResume();
        assertEquals(Player.STARTED, music().getState());
        app.onHide();                    // the pause stops it
        assertEquals(Player.PREFETCHED, music().getState());

        Phone.press(Phone.RSK);
        backToMainMenu(3);
    }

    @Test
    public void theQuitEntryEndsTheMidlet() throws Exception {
        // From entry 0, where the earlier tests leave it, UP wraps to the last entry, quit.
        Phone.press(Phone.UP);
        assertEquals("5", Phone.highlighted("mainMenu"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet destroyed", 5000, new Phone.Check() {
            public boolean ok() {
                // The wait ends once MIDletBridge holds no context for the game.
                return MIDletBridge.getMIDletContext(game) == null;
            }
        });
        assertTrue(MIDletBridge.getCurrentMIDlet() != game);
    }

    /** The MMAPI player of the looping /audio/bg.mid made by RaceSaveState.onShow. */
    private static Player music() throws Exception {
        // Reads the app's private bgmPlayer field, then that MidiPlayer's private player, by
        // reflection.
        Field handle = RaceSaveState.class.getDeclaredField("bgmPlayer");
        handle.setAccessible(true);
        Object midi = handle.get(ObjectRegistry.instance);
        assertNotNull("the music player is made", midi);
        Field player = MidiPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        return (Player) player.get(midi);
    }
}
