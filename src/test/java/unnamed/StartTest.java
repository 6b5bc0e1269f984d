/*
 * Starts the MIDlet through Phone, then allows up to 5 s for a TitleScreen to be the one and only
 * registered updatable, and another 5 s for the screen to show more than one colour.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletStartsAndPaintsItsFirstScreen() throws Exception {
        Phone.start();
        Phone.waitFor("the logo screen registered", 5000, new Phone.Check() {
            public boolean ok() {
                return ScreenManager.updatables.size() == 1
                        && ScreenManager.updatables.elementAt(0) instanceof TitleScreen;
            }
        });
        Phone.waitFor("the first screen painted", 5000, new Phone.Check() {
            public boolean ok() {
                return Phone.colours() > 1;
            }
        });
    }
}
