/*
 * Adds timed widgets and a transition to the BootScreen phases. In the publisher phase it shows
 * firstWidget, then secondWidget, before moving on to gardelin. In the splash phase, onInputWait
 * runs three steps. Step 1 plays the opening transition until shrinkStep reports done. Step 2
 * blinks the any-key prompt and waits for a key. Step 3 plays the closing transition until
 * growStep reports done, then calls onFinish.
 */
package unnamed;

public final class TitleScreen extends BootScreen
{
  private SceneNode anyKeyWidget;
  /**
   * This initializer runs after BootScreen's fields are set, so game is present. game must be a
   * RaceSaveState, or construction throws.
   */
  private TileTransition transition = ((RaceSaveState)this.game).transition;

  private SceneNode firstWidget;
  private SceneNode secondWidget;
  private byte step;

  public final void bindWidgets(Container container)
  {
    if ((this.secondWidget = container.findChildById("secondWidget".hashCode())) != null)
    {
      this.secondWidget.visible = false;
    }
    this.firstWidget = container.findChildById("firstWidget".hashCode());
  }

  public final void onWidgetsLoaded(Container container) {
    this.anyKeyWidget = container.findChildById("anyKey".hashCode());
    this.step = 1;

    if (this.transition != null)
    {
      this.transition.initOpen();
      this.transition.activate();
    }
  }

  protected final void paintSelf(GraphicsWrapper g) {
    super.paintSelf(g);
    // The transition is drawn only during the splash phase while it is opening or closing, not
    // during step 2.
    if ((this.phase == 4) && (this.step != 2))
      if (this.transition != null)
        this.transition.draw(g);
  }

  public final void onIntro()
  {
    long elapsed;
    if ((elapsed = this.phaseTimer.elapsed) < 1000L) {
      this.phaseTimer.tick();
      return;
    }

    // Without secondWidget, the screen moves on as soon as 1000 ms are reached. With one,
    // secondWidget stays up until 1800 ms.
    if (elapsed < 1800L)
    {
      if ((this.firstWidget != null) && (this.firstWidget.visible))
        this.firstWidget.visible = false;
      if ((this.secondWidget != null) && (!this.secondWidget.visible))
        this.secondWidget.visible = true;
      this.phaseTimer.tick();
      if (this.secondWidget != null) {
        return;
      }
    }
    showGardelin();
  }

  public final void onInputWait()
  {
    switch (this.step) {
    case 1:
      if ((this.transition == null) || (this.transition.shrinkStep()))
        this.step = 2;
      break;
    case 2:
      this.phaseTimer.tick();
      // Any of the low 20 bits of keysPressed counts as a key and starts the closing transition.
      if ((GameApp.keysPressed & 0xFFFFF) != 0)
      {
        if (this.phaseTimer != null) this.phaseTimer.reset();

        this.step = 3;

        if (this.transition != null)
        {
          this.transition.initClose();
          this.transition.activate();
        }
      }

      if ((this.phaseTimer != null) && (this.anyKeyWidget != null))
      {
        // The prompt is hidden from 0 to 399 ms and shown from 400 to 799 ms. At 800 ms the timer
        // resets and the cycle repeats.
        if (this.phaseTimer.elapsed < 400L)
        {
          if (this.anyKeyWidget.visible)
          {
            this.anyKeyWidget.visible = false;
          }
        }
        else if (this.phaseTimer.elapsed < 800L)
        {
          if (!this.anyKeyWidget.visible)
          {
            this.anyKeyWidget.visible = true;
          }
        }
        else this.phaseTimer.reset();
      }
      break;
    case 3:
      // Without a transition, onFinish runs on the first tick of step 3.
      if ((this.transition == null) || (this.transition.growStep()))
        onFinish();
      break;
    }
  }

  public final void reset() {
    // super.reset also nulls phaseTimer and game.
    super.reset();
    this.anyKeyWidget = null;
    this.transition = null;
    this.firstWidget = null;
    this.secondWidget = null;
  }
}
