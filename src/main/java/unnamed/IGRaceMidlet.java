package unnamed;

import com.gardelin.core.os.j2me.J2melet;
import com.gardelin.core.os.j2me.J2mePlatform;

public class IGRaceMidlet extends J2melet {
    private GameApp app;

    /**
     * The platform must be built before the app so GameContext is populated when RaceSaveState is
     * constructed.
     */
    public IGRaceMidlet() {
        new J2mePlatform(this);
        app = new RaceSaveState();
    }

    protected void destroyApp(boolean unconditional) {

    }

    protected void pauseApp() {
        app.pauseScreen();
    }

    protected void startApp() {
        // The first start runs start. Once GameApp.running is set, later startApp calls (after a
        // pause) resume the current screen, if there is one.
        if (!GameApp.running) {
            app.start();
        }else if (app.screen != null) {
            app.screen.onBack();
        }
    }

}
