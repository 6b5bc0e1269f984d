package unnamed;

/**
 * A game mode: its id, its selected level Record, a trailing y value and its list of levels.
 */
public final class RenderEntry {

  public Record level;
  public ObjectList levels;
  public int id;
  public int y;

  public RenderEntry() {
    levels = GameContext.platform.createObjectList();
  }
}
