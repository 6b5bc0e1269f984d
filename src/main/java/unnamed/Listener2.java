package unnamed;

/**
 * Callbacks for start, painting, the pressed, released and held keys, and stop.
 */
public interface Listener2 {

  void onStart();

  void onPaint(GraphicsWrapper graphics);

  void onKeys(int pressed, int released, int held);

  void onStop();
}
