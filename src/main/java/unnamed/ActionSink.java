package unnamed;

/**
 * Receives widget actions. putRange returns an int result.
 */
public interface ActionSink {

    void attach(ActionSink other);

    void flush();

    void put(Widget2 target, int branch);

    int putRange(Widget2 target, int min, int max, int flags);
}
