/*
 * Cache made of a hashtable of keyed values plus one transition screen held separately.
 */
package unnamed;

import java.util.Hashtable;

public final class PropertyMap implements Cache {
    /**
     * Static, so every PropertyMap shares one table, and each constructor call replaces it for all
     * of them.
     */
    private static Hashtable map;
    private TransitionScreen transition;

    public PropertyMap() {
        map= new Hashtable<Object, Object>();
    }

    public final void put(Object key, Object value) {
        // The first value stored for a key wins; later puts with the same key are ignored.
        if (map.get(key) == null) {
            map.put(key, value);
        }
    }

    public final Object get(Object key) {
        return map.get(key);
    }

    /**
     * Empties the table but keeps the held transition.
     */
    public final void clear() {
        map.clear();
    }

    public final TransitionScreen first() {
        return transition;
    }

    /**
     * Holds a single transition. Adding another replaces it.
     */
    public final void add(TransitionScreen transition) {
        this.transition = transition;
    }
}
