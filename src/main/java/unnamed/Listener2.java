package unnamed;

/**
 * Callbacks for start, per-event drawing, a move by x, y, z, and stop.
 */
public interface Listener2 {

  void onStart();

  void onPaint(GraphicsWrapper graphics);

  void onKeys(int pressed, int released, int held);

  void onStop();
}
