package unnamed;

final class WidgetState
{
  boolean active;
  int x;
  int y;
  int anchor = 17;
  public SceneNode widget;

  WidgetState(RaceHud hud) {
  }

  /**
   * Does nothing when no widget is bound. Otherwise it hides the widget and puts it back at tipStart.
   */
  final void reset() {
    if (this.widget != null) {
      this.widget.visible = false;

      this.widget.y = RaceHud.tipStart;
    }
  }
}
