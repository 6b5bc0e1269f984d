package unnamed;

/**
 * A resource that can be started and stopped, such as the background music player.
 */
public interface ObjectHandle {
    void start();

    void stop();
}
