/*
 * Owns the full-screen game view and passes its callbacks on to a host drawable. onPaint updates
 * the host and then paints it. onKeys stores the latest key masks in static fields that other code
 * polls. The constructor sets the shared screen size and centre in GameContext, lets an optional
 * config stream override the width and height, loads a key map, and publishes itself as the static
 * instance.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ScreenManager implements Listener2 {
    public final void repaintCanvas() {
        this.canvas.repaint();
    }

    public final void onPaint(GraphicsWrapper graphics) {
        // update runs before paint, so each frame draws the state it has just updated.
        this.host.update();
        this.host.paint(graphics);
    }

    public ScreenManager(Drawable host) {
        this.host = host;
        // Made before the canvas is shown: showNotify may reach onStart at once.
        updatables = GameContext.platform.createObjectList();
        this.canvas = GameContext.platform.createGameView(this);
        this.canvas.setFullScreen(true);
        GameContext.screenWidth = this.canvas.getWidth();
        GameContext.screenHeight = this.canvas.getHeight();
        // centerX comes from the canvas width, and a width read from the config below does not
        // change it.
        GameContext.centerX = GameContext.screenWidth >> 1;
        DataInputStream stream;
        // With no stream, the canvas-measured size stays. If a read fails, the values already read
        // are kept: a width read before a failing height leaves the file width with the canvas
        // height.
        if ((stream = GameContext.platform.openStream("/config/screen.xma")) != null) {
            try {
                GameContext.screenWidth = stream.readInt();
                GameContext.screenHeight = stream.readInt();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try { stream.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }

        this.canvas.loadKeyMap("/config/key.xma");
        // The instance is assigned last; TransitionScreen reaches repaintCanvas through it.
        instance = this;
    }

    public final void onStop() {
        int i = updatables.size();
        // Walks from the last index down to 0. Every element must be a LinkedPanel, or the cast
        // throws.
        while(i-- > 0) {
            LinkedPanel panel = (LinkedPanel)updatables.elementAt(i);
            panel.onHidden();
        }

    }

    public final void onStart() {
        int i = updatables.size();
        while(i-- > 0) {
            updatables.elementAt(i);
        }

    }

    public final void onKeys(int pressed, int released, int held) {
        // Each call overwrites all three masks, so they hold only the most recently reported
        // state.
        ScreenManager.keysPressed = pressed;
        ScreenManager.keysReleased = released;
        ScreenManager.keysHeld = held;
    }

    private Drawable host;
    public static ObjectList updatables;
    public GameView canvas;
    public static ScreenManager instance;
    public static int keysPressed;
    public static int keysReleased;
    public static int keysHeld;
}
