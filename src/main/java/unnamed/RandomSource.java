/*
 * A single-method source of int values that takes a limit argument.
 */
package unnamed;

public interface RandomSource {
   int nextInt(int limit);
}
