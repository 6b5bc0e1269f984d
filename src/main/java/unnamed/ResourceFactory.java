/*
 * Declares a single lookup from a string to a NameMatcher.
 */
package unnamed;

public interface ResourceFactory
{
    public abstract NameMatcher getResource(String s);
}
