package unnamed;

/**
 * One animation clip of a model. advance returns an int result.
 */
public interface ActionSink {

    void start(ActionSink previous);

    void stop();

    void apply(Widget2 model, int time);

    int advance(Widget2 model, int time, int state, int delta);
}
