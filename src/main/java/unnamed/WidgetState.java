package unnamed;

import javax.microedition.lcdui.Graphics;

final class WidgetState
{
  boolean active;
  int x;
  int y;
  int anchor = Graphics.TOP | Graphics.HCENTER;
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
