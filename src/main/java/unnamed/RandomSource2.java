package unnamed;

import java.util.Random;

/**
 * Random number generator wrapper.
 */
public final class RandomSource2 extends Random implements RandomSource {
}
