/*
 * One shared java.util.Random behind a static helper for uniform ints.
 */
package engine;

import java.util.Random;

public final class Randomizer {

    private static final Random random = new Random();

    // uniform in [0, n)
    public static int nextInt(int n) {
        return random.nextInt(n);
    }
}
