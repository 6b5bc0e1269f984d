/*
 * Keeps the scene's entities in one Vector and gives the scene a painter and a collision object.
 * Entities arrive through addEntity, which is the Route method that Partition.forEach calls for
 * each item it loaded. update, activate and destroy each walk the same list. initialize must run
 * before painter or collision is used. destroy must be the last call.
 */
package unnamed;

import java.util.Vector;

public final class EntityManager
  implements Route
{
  public Painter painter;
  public Graphics2 collision;
  private RenderScreen host;
  public Vector entities = new Vector();

  public final void addEntity(SceneObject e) { this.entities.addElement(e); }


  /**
   * Matches on the entity's id field and searches from the end, so with duplicate ids the most
   * recently added wins. Returns null when nothing matches.
   */
  public final SceneObject findById(int id)
  {
    Vector list;
    int count = (list = this.entities).size();
    for (int i = count - 1; i >= 0; i--) {
      SceneObject e;
      if ((e = (SceneObject)list.elementAt(i)).id == id)
        return e;
    }
    return null;
  }

  public final void update(int delta) {
    // The size is read once, so entities appended while the loop runs wait for the next call.
    int count = this.entities.size();
    for (int i = 0; i < count; i++) {
      ((SceneObject)this.entities.elementAt(i)).updateTree(delta);
    }
  }

  public final void prepare() {
    int count = this.entities.size();
    for (int i = 0; i < count; i++)
      this.entities.elementAt(i);
  }

  public final void initialize()
  {
    Object instance;
    Painter painter;
    // An object that the context creates under the name "scene" becomes the painter, and a plain
    // Painter is used when there is none. An object of another type makes the cast throw
    // ClassCastException.
    if ((instance = GameContext.createInstance("scene")) != null)
      painter = (Painter)instance;
    else {
      painter = new Painter();
    }
    this.painter = painter;

    Graphics2 collider;
    if ((instance = GameContext.createInstance("collide")) != null)
      collider = (Graphics2)instance;
    else
      collider = new Graphics2();
    this.collision = collider;
  }

  public final void activate()
  {
    // Passes this manager to each entity's onEvent.
    int count = this.entities.size();
    for (int i = 0; i < count; i++) {
      ((SceneObject)this.entities.elementAt(i)).onEvent(this);
    }
  }

  public final void destroy()
  {
    if (this.painter != null)
    {
      this.painter = null;
    }
    if (this.collision != null)
    {
      this.collision = null;
    }
    // Walks from the end so removing an element never shifts the ones still to visit. Each entity
    // leaves the list before it is disposed.
    int i = this.entities.size() - 1;
    while (i >= 0) {
      SceneObject e = (SceneObject)this.entities.elementAt(i);
      this.entities.removeElementAt(i);
      e.dispose();
      i--;
    }
    // After destroy, entities is null, so addEntity and reset must not be called again.
    this.entities = null;
  }

  public final void attach(GameScreen2 game)
  {
    // The argument must really be a RenderScreen, or the cast throws.
    this.host = ((RenderScreen)game);
  }

  public final void reset() {
    this.entities.removeAllElements();
  }
}
