package ace.flight.block;

/**
 * Iteration budget of the flight control computer's allocation solver.
 */
public final class FccSolverIterations {
    public static final int MIN = 1;
    public static final int MAX = 120;
    public static final int DEFAULT = 40;

    private FccSolverIterations() {
    }

    /**
     * A value below 1 (including the 0 a menu reads before its first sync) means "not set" and
     * gives the default; anything else is clamped to 1..120.
     */
    public static int normalize(int iterations) {
        if (iterations < MIN) return DEFAULT;
        // Examples: 0 gives 40, 75 stays 75 and 500 gives 120.
        return Math.min(MAX, iterations);
    }
}
