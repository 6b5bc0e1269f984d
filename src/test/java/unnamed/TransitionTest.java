/*
 * Drives a TransitionScreen by hand. It starts the screen with an Updatable that counts
 * refreshOverlay calls and calls finish, then renders up to 200 frames until isDone. The test
 * expects the screen to end and to call refreshOverlay exactly once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The loading screen: started, then finished, it fills to 100 percent and closes. */
public class TransitionTest {
    @Test
    public void aFinishedTransitionFillsUpAndCloses() throws Exception {
        Phone.start();
        // A one-element array lets the anonymous Updatable increase a counter that the test reads
        // afterwards.
        final int[] refreshed = {0};
        TransitionScreen loading = new TransitionScreen();
        loading.start(new Updatable() {
            public boolean tickPhase() {
                return false;
            }

            public void refreshOverlay() {
                refreshed[0]++;
            }
        });
        loading.finish();
        for (int frame = 0; frame < 200 && !loading.isDone(); frame++) {
            loading.renderChildren(null);
        }
        assertTrue("the screen closes", loading.isDone());
        assertEquals("and hands back to its screen", 1, refreshed[0]);
    }
}
