package unnamed;

final class WidgetState
{
  boolean visible;
  int slot;
  int index;
  int alignment = 17;
  public SceneNode target;

  WidgetState(RaceHud hud) {
  }

  /**
   * Does nothing when no target is bound. Otherwise it hides the target and restores its status.
   */
  final void reset() {
    if (this.target != null) {
      this.target.visible = false;

      this.target.status = RaceHud.resetRace;
    }
  }
}
