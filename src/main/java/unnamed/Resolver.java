/*
 * Looks up an ActionSink by integer id.
 */
package unnamed;

public interface Resolver {
   ActionSink resolve(int id);
}
