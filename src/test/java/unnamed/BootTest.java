/*
 * Drives the running MIDlet through Phone: the class starts it once, then each test boots to the
 * main menu, answering the sound prompt with the key it passes to Phone.boot.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class BootTest {
    @BeforeClass
    public static void startTheMidlet() throws Exception {
        Phone.start();
    }

    @Test
    public void aPlayerReachesTheMainMenuAndMovesItsHighlight() throws Exception {
        Phone.boot(Phone.LSK);
        assertEquals("0", Phone.highlighted("mainMenu"));
        Phone.press(Phone.DOWN);
        assertEquals("1", Phone.highlighted("mainMenu"));
        // The '2' key moves the highlight up, as UP does, from 1 back to 0.
        Phone.press('2');
        assertEquals("0", Phone.highlighted("mainMenu"));
        Phone.press(Phone.UP);
        assertEquals("UP on the first button wraps to the last", "5", Phone.highlighted("mainMenu"));
        // The '8' key moves it down, wrapping from the last entry, 5, to 0.
        Phone.press('8');
        assertEquals("0", Phone.highlighted("mainMenu"));
    }

    /** Confirm (LSK, FIRE, 5) on the sound prompt turns the sound on, RSK turns it off. */
    @Test
    public void theSoundAnswerIsHeldByTheToggle() throws Exception {
        int[] confirmKeys = {Phone.LSK, Phone.FIRE, '5'};
        for (int i = 0; i < confirmKeys.length; i++) {
            // The sound is set off before each boot, so only the confirm key can turn it on.
            GameApp.sound.setEnabled(false);
            Phone.boot(confirmKeys[i]);
            assertTrue("key " + confirmKeys[i] + " turns the sound on", GameApp.sound.isSoundOn());
        }
        Phone.boot(Phone.RSK);
        assertFalse("RSK turns the sound off", GameApp.sound.isSoundOn());
    }
}
