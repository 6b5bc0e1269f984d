/*
 * Key-value store that also collects TransitionScreen entries, read back through first.
 */
package unnamed;

public interface Cache {
   void put(Object key, Object value);

   Object get(Object key);

   void clear();

   void add(TransitionScreen screen);

   TransitionScreen first();
}
