package unnamed;

/**
 * Callback set with three int-valued events and a reset.
 */
public interface Listener {
    void onEventA(int value);

    void onEventB(int value);

    void onEventC(int value);

    void onReset();
}
