package unnamed;

/**
 * Couples a Record with an x, y position and its own platform object list.
 */
public final class RenderEntry {

  public Record level;
  public ObjectList levels;
  public int id;
  public int y;

  public RenderEntry() {
    levels = GameContext.audio.createObjectList();
  }
}
