package unnamed;

/**
 * Couples a Record with an x, y position and its own platform object list.
 */
public final class RenderEntry {

  public Record entity;
  public ObjectList transform;
  public int x;
  public int y;

  public RenderEntry() {
    transform = GameContext.audio.createObjectList();
  }
}
