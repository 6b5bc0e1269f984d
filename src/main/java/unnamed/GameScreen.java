/*
 * Runs a race screen. onOpen creates the game object by name, binds it through the registry, loads
 * the window layout and starts the progress screen when that is the selected node. After that,
 * tickPhase binds the overlay, canvas and pause menu once, then steps the game each frame. Pausing
 * goes checkPauseKey, then openPauseMenu, then beginPause. onBack hides the menu and calls
 * endPause, which unpauses the graph's timers and queues state 19. reset releases everything the
 * screen owns.
 */
package unnamed;

/**
 * tickPhase runs phase 1 once, to bind the overlay, then phase 2 on every later call. pauseState is 7
 * normally and 6 after beginPause. endPause only acts from 6.
 */
public abstract class GameScreen extends LinkedPanel
  implements Updatable
{
  public GameScreen2 game;
  private static final int canvasKey = "canvas".hashCode();
  private static final int overlayKey = "overlay".hashCode();
  private Sprite canvasWidget;
  public ScriptedNode overlay;
  public MenuScreen2 pauseMenu;
  public ContainerNode hud;
  private byte pauseState = 7;
  private int phase;
  private boolean transitioning = false;
  public TransitionScreen progressScreen;

  public final boolean onOpen()
  {
    // The game is stored as the registry's graph before bind, so code that reaches the game
    // through the registry finds this screen's instance.
    this.game = ((GameScreen2)GameContext.createInstance("game"));
    this.game.queueState(1);
    ObjectRegistry registry = (GameApp)ObjectRegistry.instance;
    GameScreen2 screen = this.game;
    registry.graph = screen;
    screen.bind(registry, registry.findById(registry.modeHash), registry.levelHash, registry.mapHash);
    load("/gui/game/window.xma");
    onInit();
    // load and onInit must leave selected non-null. If another node is selected, phase keeps its
    // value, 0 on a first open, and tickPhase does nothing.
    if (this.selected.nodeId == "progress".hashCode())
    {
      (this.progressScreen = (TransitionScreen)this.selected).prepare();
      this.phase = 1;
      this.progressScreen.start(this);
    }
    // With transitioning false, the next phase 1 binds the overlay. reloadRace sets it true so the
    // existing widgets are kept.
    this.transitioning = false;
    return true;
  }

  protected void onInit()
  {
  }

  public void bindWidgets(Container container)
  {
    // hud is null when the container has no "hud" child.
    this.hud = ((ContainerNode)container.findChildById("hud".hashCode()));
  }

  public final boolean checkPauseKey()
  {
    // Acts only when the backKeys bit of keysPressed is set. Returns true only once the progress screen has
    // finished and openPauseMenu has run.
    if ((GameApp.keysPressed & LinkedPanel.backKeys) != 0)
    {
      // progressScreen must be set, and onOpen sets it only when the progress node was selected.
      if (!this.progressScreen.isDone())
        return false;
      openPauseMenu();
      return true;
    }
    return false;
  }

  public void openPauseMenu()
  {
    // The menu is registered, resumed and shown only when beginPause succeeds.
    if (this.progressScreen.isDone())
      if (beginPause())
      {
        this.pauseMenu.register();
        this.pauseMenu.onResume();
        this.pauseMenu.onShow();
      } 
  }

  protected void resetPhase() {
    this.pauseState = 7;
  }

  protected void resetState() {
    this.pauseState = 7;
  }

  protected final void showResults(byte action) {
    if (this.pauseMenu != null) {
      this.pauseMenu.register();
      this.pauseMenu.onResume();
      this.pauseMenu.showResults(action);
    }
  }

  public void onBack() {
    // The menu is hidden first because endPause refuses to act while the pause menu is visible.
    if (this.pauseMenu != null) {
      this.pauseMenu.visible = false;
    }
    endPause();
  }

  public final void restartRace() {
    // Suspends the game and puts pauseState back to 7, so the pause menu can open again.
    this.game.suspend();
    resetPhase();
    if (this.pauseMenu != null) {
      this.pauseMenu.visible = false;
    }
  }

  public final void reloadRace() {
    ((GameApp)ObjectRegistry.instance).onHide();
    // transitioning true makes the next phase 1 skip rebinding, so the current overlay and pause
    // menu stay. Both must already exist here.
    this.transitioning = true;
    this.pauseMenu.visible = false;
    this.overlay.visible = false;
    setSelected(this.progressScreen);
    this.progressScreen.prepare();
    this.phase = 1;
    this.progressScreen.start(this);
    // Forces pauseState back to 7 so a later beginPause can succeed.
    resetState();
    GameScreen2 screen = this.game;
    screen.update();
    GameContext.platform.collectGarbage();
    // Set at once: the canvas steps the game again later in this same frame, and state 10 would
    // tick the karts that update() has just released.
    screen.setState(1);
    ObjectRegistry registry = (GameApp)screen.view;
    RenderEntry frame = registry.findById(registry.modeHash);
    // Binds again with the same registry values that onOpen uses: the entry for modeHash, the
    // level hash and the map hash.
    registry.graph.bind(registry, frame, registry.levelHash, registry.mapHash);
  }

  public void renderOverlay(GraphicsWrapper g) {
  }

  public void reset() {
    if (this.game != null) {
      this.game.dispose();
      this.game = null;
    }
    if (this.canvasWidget != null) {
      this.canvasWidget.reset();
      this.canvasWidget = null;
    }
    if (this.overlay != null) {
      this.overlay.reset();
      this.overlay = null;
    }
    if (this.pauseMenu != null) {
      this.pauseMenu.onClose();
      this.pauseMenu = null;
    }
    if (this.hud != null) {
      this.hud.reset();
      this.hud = null;
    }
    if (this.progressScreen != null) {
      this.progressScreen.reset();
      this.progressScreen = null;
    }
    super.reset();
  }

  protected void paintSelf(GraphicsWrapper g)
  {
    super.paintSelf(g);
    // The overlay is drawn after the panel itself, so it lands on top.
    renderOverlay(g);
  }

  protected void onOverlayShow()
  {
  }

  public final void refreshOverlay() {
    if (this.overlay != null) {
      // Nothing happens when no overlay is bound. Otherwise the overlay is selected, the subclass
      // hook runs, and the overlay is made visible and resumed.
      setSelected(this.overlay);
      onOverlayShow();
      this.overlay.visible = true;
      this.overlay.onResume();
    }
  }

  public final boolean tickPhase()
  {
    switch (this.phase) {
    case 1:
      // phase becomes 2 before binding, so even when no overlay is found the game starts stepping
      // on the next call.
      this.phase = 2;
      if (!this.transitioning) {
        this.overlay = ((ScriptedNode)findChildById(overlayKey));
        if (this.overlay == null)
          break;
        // The overlay's script runs only when it has one that is not yet loaded.
        if (!(this.overlay.script == null ? true : this.overlay.scriptLoaded))
          this.overlay.runScript();
        this.canvasWidget = ((Sprite)this.overlay.findChildById(canvasKey));

        if (this.canvasWidget != null)
        {
          this.canvasWidget.renderer = this.game;
          this.game.render(this.canvasWidget);
        }
        bindWidgets(this.overlay);
        if (this.pauseMenu == null) {
          // The pause menu is read once and reused on later reloads. It stays hidden until
          // openPauseMenu shows it.
          this.pauseMenu = ((MenuScreen2)SceneNode.readNodeFrom("/gui/game/pause.xma"));
        }
        if (this.pauseMenu != null)
          this.pauseMenu.visible = false;
      }
      break;
    case 2:
      // Each frame advances the game by the frame delta, then flushes its queued state.
      this.game.step(GameApp.frameState.delta);

      this.game.flushState();
      break;
    }
    return true;
  }

  public final void endProgress()
  {
    // Acts only while the progress node is selected and phase is non-zero. Setting phase to 0
    // stops tickPhase from stepping the game.
    if ((this.phase != 0) && 
      (this.selected.nodeId == "progress".hashCode()))
    {
      this.phase = 0;
      ((TransitionScreen)this.selected).finish();
    }
  }

  public final void onHidden()
  {
    GameApp app;
    if ((app = (GameApp)ObjectRegistry.instance) != null)
      app.pauseScreen();
  }

  /**
   * Succeeds only from state 7 with a pause menu that exists and is hidden. keysPressed is cleared
   * so earlier bits are not seen again.
   */
  public final boolean beginPause() {
    if (this.pauseState == 7)
    {
      if (this.pauseMenu == null) {
        return false;
      }

      if ((this.pauseMenu != null) && (this.pauseMenu.visible)) {
        return false;
      }
      this.pauseState = 6;
      ObjectRegistry.instance.graph.finish();
      GameApp.frameState.pause();
      GameApp.keysPressed = 0;
      return true;
    }
    return false;
  }

  public final void endPause() {
    if (this.progressScreen.isDone())
      if (this.pauseState == 6)
        if ((this.pauseMenu == null) || (!this.pauseMenu.visible))
        {
          this.pauseState = 7;
          GameScreen2 graph;
          ObjectList list;
          // Each timer gets lastStamp set to now() and paused cleared, so it measures from the
          // resume and not from its old stamp.
          int i = (list = (graph = ObjectRegistry.instance.graph).eventQueue.timers).size() - 1;
          while (i >= 0) {
            Stopwatch timer = (Stopwatch)list.elementAt(i);
            timer.lastStamp = timer.now();
            timer.paused = false;

            i--;
          }
          ((GameApp)graph.view).onResume();
          // keysPressed is cleared last, so the key that closed the menu is not read as game
          // input.
          graph.queueState(19);
          GameApp.frameState.resume();
          GameApp.keysPressed = 0;
        }
  }
}
