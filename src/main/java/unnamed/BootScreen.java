package unnamed;

/**
 * Phases are 0 menu, 1 publisher, 2 gardelin, 3 audio and 4 splash. Each show method falls through
 * to the next window when its own is missing, ending at onFinish.
 */
public class BootScreen extends LinkedPanel
{
  public int phase = 0;
  public Stopwatch phaseTimer = new Stopwatch();
  private static long introDelay = 1000L;
  private static long sodaDelay = 1000L;

  public GameApp game = (GameApp)ObjectRegistry.instance;

  /**
   * The phase comes from the hash of the selected window's nodeId. Returns false when nothing is
   * selected or the value is unrecognised.
   */
  public final boolean onOpen() {
    load("/gui/logo/window.xma");
    OptionalDataRecord sel;
    if ((sel = getSelected()) != null)
    {
      if (sel.nodeId == "publisher".hashCode()) {
        Container window;
        if ((window = getChild("publisher".hashCode())) != null) {
          this.phase = 1;
          bindWidgets(window);
          setSelected(window);
          this.phaseTimer.reset();
        } else {
          showGardelin();
        }
        return true;
      }
      if (sel.nodeId == "gardelin".hashCode())
      {
        this.phase = 2;
        return true;
      }
      if (sel.nodeId == "audio".hashCode())
      {
        this.phase = 3;
        return true;
      }
      if (sel.nodeId == "splash".hashCode())
      {
        this.phase = 4;
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * reset nulls game, so it is fetched again from the registry before showMainMenu.
   */
  public final boolean onClose() {
    reset();
    unregister();
    if (this.game == null)
      this.game = ((GameApp)ObjectRegistry.instance);
    this.game.showMainMenu();
    return true;
  }

  protected void paintSelf(GraphicsWrapper g) {
    super.paintSelf(g);
  }

  /**
   * Advances one step per call and always returns true.
   */
  public final boolean onTick() {
    switch (this.phase) {
    case 0:
      onFinish();
      break;
    case 1:
      onIntro();
      break;
    case 2:
      // After sodaDelay, 1000 ms, the timer stops and the audio window follows.
      if (this.phaseTimer.elapsed < sodaDelay)
        this.phaseTimer.tick();
      else {
        this.phaseTimer.running = false;

        showAudio();
      }
      break;
    case 3:
      // confirmKeys is checked first, so when both masks are set, input is enabled.
      if ((GameApp.keysPressed & LinkedPanel.confirmKeys) != 0)
      {
        GameApp.sound.setEnabled(true);
        showSplash();
      }
      else if ((GameApp.keysPressed & LinkedPanel.backKeys) != 0)
      {
        GameApp.sound.setEnabled(false);
        showSplash();
      }
      break;
    case 4:
      onInputWait();
    }

    return true;
  }

  public final boolean onUpdate()
  {
    // phaseTimer is null after reset, hence the check.
    if (this.phaseTimer != null) this.phaseTimer.reset();
    return super.onUpdate();
  }

  public void onIntro()
  {
    // Waits introDelay, 1000 ms, before moving to the gardelin window.
    if (this.phaseTimer.elapsed < introDelay) {
      this.phaseTimer.tick();
      return;
    }
    showGardelin();
  }

  public void onInputWait() {
    // Any of the low 20 bits of keysPressed leaves for the menu.
    if ((GameApp.keysPressed & 0xFFFFF) != 0)
      onFinish();
  }

  public final void showGardelin()
  {
    Container window;
    if ((window = getChild("gardelin".hashCode())) != null)
    {
      this.phase = 2;
      this.phaseTimer.reset();
      setSelected(window);
    }
    else
    {
      showAudio();
    }
  }

  public void onWidgetsLoaded(Container window)
  {
  }
  public void bindWidgets(Container window) {
  }

  private void showAudio() {
    Container window;
    if ((window = getChild("audio".hashCode())) != null)
    {
      this.phase = 3;
      setSelected(window);
    }
    else
      showSplash();
  }

  private void showSplash()
  {
    Container window;
    if ((window = getChild("splash".hashCode())) != null)
    {
      this.phase = 4;
      this.phaseTimer.reset();
      setSelected(window);
      onWidgetsLoaded(window);
    }
    else
    {
      onFinish();
    }
  }

  /**
   * phaseTimer and game are null afterwards. onClose restores game, and onUpdate checks phaseTimer.
   */
  public void reset()
  {
    super.reset();
    this.phaseTimer = null;
    this.game = null;
  }
}
