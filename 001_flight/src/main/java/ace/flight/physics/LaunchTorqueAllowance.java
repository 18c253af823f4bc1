package ace.flight.physics;

/**
 * Relaxed torque error used while a craft launches. Inside run(axis, ...) the torque component
 * along the given body axis (the pitch axis of a rotating take-off) is not held to its target: it
 * counts only where it pushes against the requested sign. Ground contact takes up the rest, so
 * the allocator does not spend thrust fighting it. Outside a run the error is plain Euclidean.
 */
public final class LaunchTorqueAllowance {
    /**
     * Holds a unit axis while a run is active. Null means plain Euclidean error.
     */
    private static final ThreadLocal<double[]> AXIS = new ThreadLocal<>();

    private LaunchTorqueAllowance() {
    }

    public static boolean active() {
        return AXIS.get() != null;
    }

    /**
     * Runs the action with the allowance on the given axis. A zero or non-finite axis leaves the
     * allowance off; an outer allowance on the same thread is restored afterwards.
     */
    public static void run(double[] axis, Runnable action) {
        double[] previous = AXIS.get();
        double[] unit = unit(axis);
        // An unusable axis turns off any outer allowance for the length of the action instead of
        // keeping it.
        if (unit == null) {
            AXIS.remove();
        } else {
            AXIS.set(unit);
        }
        try {
            action.run();
        } finally {
            if (previous == null) {
                AXIS.remove();
            } else {
                AXIS.set(previous);
            }
        }
    }

    /**
     * Error of actual against target. Off the axis it is the Euclidean miss; along the axis only a
     * torque of the opposite sign to the target counts. Inactive, it equals the Euclidean error.
     */
    public static double error(double[] actual, double[] target) {
        double[] axis = AXIS.get();
        double x = actual[0] - target[0];
        double y = actual[1] - target[1];
        double z = actual[2] - target[2];
        if (axis == null) {
            return Math.sqrt(x * x + y * y + z * z);
        }
        // The miss splits into an axial part and the perpendicular rest. Only the rest counts in
        // full.
        double along = x * axis[0] + y * axis[1] + z * axis[2];
        double px = x - along * axis[0];
        double py = y - along * axis[1];
        double pz = z - along * axis[2];
        // With a target of +2 along the axis, an actual of −1 costs 1, and 0 or 5 cost nothing.
        // With a target of zero along the axis, any axial torque is free.
        double wrong = wrongWay(dot(actual, axis), dot(target, axis));
        return Math.sqrt(px * px + py * py + pz * pz + wrong * wrong);
    }

    /**
     * Moves torque in place to the nearest point whose error is at most radius: an opposing axial
     * component is dropped to zero, and the off-axis miss is shrunk radially toward the target.
     * Inactive, this is the radial projection onto the Euclidean ball around the target.
     */
    public static void project(double[] torque, double[] target, double radius) {
        // A negative or non-finite radius shrinks the ball to nothing, so the off-axis miss is
        // removed entirely.
        double bound = Double.isFinite(radius) ? Math.max(0.0, radius) : 0.0;
        double[] axis = AXIS.get();
        if (axis == null) {
            double x = torque[0] - target[0];
            double y = torque[1] - target[1];
            double z = torque[2] - target[2];
            double norm = Math.sqrt(x * x + y * y + z * z);
            // A torque already inside the ball is left as it is.
            double scale = norm > bound ? bound / norm : 1.0;
            torque[0] = target[0] + scale * x;
            torque[1] = target[1] + scale * y;
            torque[2] = target[2] + scale * z;
            return;
        }
        double targetAlong = dot(target, axis);
        double along = dot(torque, axis);
        // Pushing against the requested sign is never kept; any amount the same way is free.
        if (wrongWay(along, targetAlong) > 0.0) {
            along = 0.0;
        }
        double px = torque[0] - target[0];
        double py = torque[1] - target[1];
        double pz = torque[2] - target[2];
        // Only the off-axis miss is limited by the radius. After this the kept axial part costs
        // nothing in error, so the error is at most bound.
        double missAlong = px * axis[0] + py * axis[1] + pz * axis[2];
        px -= missAlong * axis[0];
        py -= missAlong * axis[1];
        pz -= missAlong * axis[2];
        double norm = Math.sqrt(px * px + py * py + pz * pz);
        double scale = norm > bound ? bound / norm : 1.0;
        // The target's own off-axis part plus the shrunk miss, with the kept axial component.
        for (int i = 0; i < 3; i++) {
            double targetOff = target[i] - targetAlong * axis[i];
            double miss = i == 0 ? px : i == 1 ? py : pz;
            torque[i] = targetOff + scale * miss + along * axis[i];
        }
    }

    private static double wrongWay(double actualAlong, double targetAlong) {
        if (targetAlong > 0.0) {
            return Math.max(0.0, -actualAlong);
        }
        if (targetAlong < 0.0) {
            return Math.max(0.0, actualAlong);
        }
        return 0.0;
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double[] unit(double[] axis) {
        if (axis == null || axis.length < 3) {
            return null;
        }
        double length = Math.sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
        // An axis shorter than 1e-9 counts as no axis.
        if (!Double.isFinite(length) || length < 1.0e-9) {
            return null;
        }
        return new double[] { axis[0] / length, axis[1] / length, axis[2] / length };
    }
}
