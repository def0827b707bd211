/*
 * Lazily creates one shared wrapper around java.util.Random on the first getInstance call, and
 * every later call returns it.
 */
package com.solvira.math.calculations;

import java.util.Random;

/**
 * Prepare instance of Random class, ready for use.
 */
public class RandomGenerator {
    private static RandomGenerator _instance = null;
    private Random mGenerator = null;

    private RandomGenerator() {
        mGenerator = new Random();
    }

    public static RandomGenerator getInstance() {
        if (_instance == null) {
            _instance = new RandomGenerator();
        }
        return _instance;
    }

    /**
     * Returns a value from 0 up to but excluding upper_limit, so nextInt(6) gives 0 to 5; a zero
     * or negative limit makes Random throw IllegalArgumentException.
     */
    public int nextInt(int upper_limit) {
        return mGenerator.nextInt(upper_limit);
    }
}
