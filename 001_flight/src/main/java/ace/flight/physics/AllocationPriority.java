package ace.flight.physics;

/** How the allocator trades force accuracy against torque accuracy. */
public enum AllocationPriority {
    /** Force and torque errors are minimised together, a torque miss weighing far more than a force miss. */
    BALANCED,
    /** Torque is met first; force is then fitted within the torque error reached. */
    TORQUE_PRIORITY;

    /**
     * Slack added to the torque error achieved in the first stage: 0.05 plus 1% of the requested
     * torque magnitude, so a target of 10 allows 0.15.
     */
    public static double torqueTolerance(double[] torque) {
        // A null torque counts as zero magnitude. Components past the end of a short array count
        // as zero.
        double magnitude = torque == null ? 0.0 : Math.sqrt(square(torque, 0) + square(torque, 1) + square(torque, 2));
        // An infinite or NaN magnitude falls back to the bare 0.05, so the tolerance is always
        // finite.
        return 0.05 + 0.01 * (Double.isFinite(magnitude) ? magnitude : 0.0);
    }

    /** Euclidean distance between two three-component vectors. */
    public static double error(double[] actual, double[] target) {
        double x = actual[0] - target[0];
        double y = actual[1] - target[1];
        double z = actual[2] - target[2];
        return Math.sqrt(x * x + y * y + z * z);
    }

    private static double square(double[] values, int index) {
        return index < values.length ? values[index] * values[index] : 0.0;
    }
}
