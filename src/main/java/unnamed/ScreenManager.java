package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ScreenManager implements Listener2 {
    public final void repaintCanvas() {
        this.canvas.repaint();
    }

    public final void onEvent(GraphicsWrapper graphics) {
        // Update before paint so each frame draws the current state.
        Drawable d = this.host;
        d.update();
        d.paint(graphics);
    }

    public ScreenManager(Drawable host) {
        this.host = host;
        // Made before the canvas is shown: showNotify may reach onStart at once.
        updatables = GameContext.audio.createObjectList();
        this.canvas = GameContext.audio.createGameView(this);
        this.canvas.setFullScreen(true);
        GameContext.screenWidth = this.canvas.getWidth();
        GameContext.screenHeight = this.canvas.getHeight();
        // Derived from the canvas width before any configured override, e.g. 240 wide gives 120.
        GameContext.centerX = GameContext.screenWidth >> 1;
        DataInputStream stream;
        // A config file, when present, replaces the canvas size; if reading fails after the first
        // int, only the width is replaced.
        if ((stream = GameContext.audio.openStream("/config/screen.xma")) != null) {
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
        // Each new manager replaces the shared list and instance.
        instance = this;
    }

    public final void onStop() {
        int i = updatables.size();
        // Walks from the last element to the first; every element must be a LinkedPanel or the
        // cast throws.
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

    public final void onMove(int keyState, int keyX, int keyY) {
        ScreenManager.keyState = keyState;
        ScreenManager.keyX = keyX;
        ScreenManager.keyY = keyY;
    }

    private Drawable host;
    public static ObjectList updatables;
    public GameView canvas;
    public static ScreenManager instance;
    public static int keyState;
    public static int keyX;
    public static int keyY;
}
