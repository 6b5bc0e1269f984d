package unnamed;

public final class ResourceLoader2 {

  public ObjectList timers;

  /**
   * Allocates the timers list through the platform.
   */
  public ResourceLoader2(GameScreen2 screen) {
    timers = GameContext.platform.createObjectList();
  }
}
