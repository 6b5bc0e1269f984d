/*
 * A single-method test that accepts or rejects a name string.
 */
package unnamed;

public interface NameMatcher {
   boolean matches(String name);
}
