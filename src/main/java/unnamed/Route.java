/*
 * Contract for a route bound to a game screen that holds scene objects found by index, with
 * lifecycle methods to initialize, prepare, activate, update, reset and destroy it.
 */
package unnamed;

public interface Route {
    void attach(GameScreen2 screen);

    void addEntity(SceneObject item);

    void initialize();

    void destroy();

    void prepare();

    void update(int index);

    void reset();

    SceneObject findById(int index);

    void activate();
}
