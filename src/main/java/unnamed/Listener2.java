package unnamed;

/**
 * Callbacks for start, per-event drawing, a move by x, y, z, and stop.
 */
public interface Listener2 {

  void onStart();

  void onEvent(GraphicsWrapper graphics);

  void onMove(int x, int y, int z);

  void onStop();
}
