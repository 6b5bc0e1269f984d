/*
 * Contract for objects advanced by a per-tick callback with no arguments or result.
 */
package unnamed;

public interface Tickable {
    void tick();
}
