package unnamed;

public final class ResourceLoader2 {

  public ObjectList resources;

  /**
   * Allocates the resources list through the platform.
   */
  public ResourceLoader2(GameScreen2 screen) {
    resources = GameContext.platform.createObjectList();
  }
}
