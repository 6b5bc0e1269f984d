/*
 * Main menu panel that loads its window layout when opened and holds button ids made with
 * String.hashCode of fixed names. These ids can be compared with ids computed the same way.
 */
package unnamed;

/**
 * Main menu window with the ids of its buttons.
 */
public class MainMenu extends LinkedPanel
{
    public static final int ID_START_GAME;
    public static final int ID_QUICK_GAME;
    public static final int ID_QUIT_GAME;
    public static final int ID_MORE_GAME;
    public static final int ID_HELP_ABOUT;
    public byte menuState;
    
    public MainMenu()
    {
        this.menuState = 0;
    }
    
    @Override
    public boolean onOpen()
    {
        this.load("/gui/main/window.xma");
        return true;
    }
    
    public static void showHud()
    {
        final GameApp appRef = (GameApp)ObjectRegistry.instance;
        // Garbage is collected and the thread pauses 100 ms before the config loads. An interrupt
        // only prints its stack trace and loading goes on.
        GameContext.platform.collectGarbage();
        try
        {
            Thread.sleep(100L);
        }
        catch(InterruptedException ex)
        {
            ex.printStackTrace();
        }
        appRef.loadConfig();
        appRef.screen = (GameScreen) GameContext.createInstance("hud");
        appRef.onShow();
        // onShow runs in every case, but the screen is registered only when createInstance
        // returned one.
        if (appRef.screen != null)
        {
            appRef.screen.register();
        }
    }
    
    static
    {
        ID_START_GAME = "startGame".hashCode();
        ID_QUICK_GAME = "quickGame".hashCode();
        ID_QUIT_GAME = "quitGame".hashCode();
        ID_MORE_GAME = "moreGame".hashCode();
        ID_HELP_ABOUT = "helpAbout".hashCode();
    }
}
