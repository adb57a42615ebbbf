/*
 * Only builds one Random when the class loads, then drops it.
 */
package app.render;

import java.util.Random;

public final class RandomSource {
    static {
        new Random();
    }
}
