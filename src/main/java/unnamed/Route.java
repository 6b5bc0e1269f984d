package unnamed;

public interface Route {
    void setScreen(GameScreen2 screen);

    void add(SceneObject item);

    void start();

    void stop();

    void pause();

    void select(int index);

    void clear();

    SceneObject get(int index);

    void finish();
}
