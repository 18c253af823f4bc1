package ace.flight.navigation;

import org.joml.Vector3d;

/**
 * Rate-limited heading command for nose-forward trajectory following. The commanded direction
 * turns toward the guide at no more than the vehicle's turn rate about the turn axis, with a
 * bang-bang profile that eases into the target, and reports the turn's angular rate and
 * acceleration as feed-forward. When the vehicle's nose falls too far behind the command, the
 * command restarts from the nose instead of running away ("recovering").
 */
public final class FollowHeadingGuidance {
    /** A command more than this far from the actual nose restarts at the nose. */
    static final double RECOVERY_ANGLE = Math.toRadians(25.0);
    /**
     * Cap on one update's time step, in seconds. Longer steps are clamped to this.
     */
    private static final double MAXIMUM_STEP = 0.25;

    private Vector3d direction;
    private final Vector3d rate = new Vector3d();

    public FollowHeadingGuidance() {
    }

    public FollowHeadingGuidance(FollowHeadingGuidance source) {
        // The direction is copied so that the two guidances turn independently.
        direction = source.direction == null ? null : new Vector3d(source.direction);
        rate.set(source.rate);
    }

    /** Forgets the command, so the next update starts at the nose with no turn rate. */
    public void reset() {
        direction = null;
        rate.zero();
    }

    /**
     * Turn limits of the vehicle: its current nose (world unit vector), the turn rate about axes
     * across the nose (pitch and yaw, rad/s), the roll rate about the nose (rad/s) and the time it
     * takes to respond to a new rate, which also sets the turn acceleration.
     */
    public record Limits(Vector3d forward, double turnRate, double rollRate, double responseTime) {
        public Limits {
            // forward is copied so the caller's vector is not shared. A non-finite or zero nose
            // falls back to -Z.
            forward = new Vector3d(forward);
            if (!forward.isFinite() || forward.lengthSquared() < 1.0e-12) {
                forward.set(0.0, 0.0, -1.0);
            }
            // Negative or non-finite rates become 0. rateAlong then divides by at least 1e-9
            // instead of zero.
            turnRate = positive(turnRate);
            rollRate = positive(rollRate);
            responseTime = Double.isFinite(responseTime) ? Math.max(0.0, responseTime) : 0.0;
        }

        /** A fresh copy, which callers may normalise in place. */
        @Override
        public Vector3d forward() {
            return new Vector3d(forward);
        }

        /**
         * Largest rate about the axis (any length; zero gives the turn rate): the axis is split into
         * its roll part along the nose and its turn part across it, and the rates combine as an
         * ellipse, so a pure yaw axis gets the turn rate and a pure roll axis the roll rate.
         */
        public double rateAlong(Vector3d axis) {
            if (axis == null || !axis.isFinite() || axis.lengthSquared() < 1.0e-24) {
                return turnRate;
            }
            Vector3d unit = new Vector3d(axis).normalize();
            Vector3d nose = new Vector3d(forward).normalize();
            double roll = unit.dot(nose);
            double across = Math.sqrt(Math.max(0.0, 1.0 - roll * roll));
            // Example: an axis halfway between the nose and across it, with turn rate 1 and roll
            // rate 2, gives 1 / √(0.125 + 0.5) ≈ 1.26 rad/s.
            double inverse = Math.sqrt(square(roll / Math.max(1.0e-9, rollRate))
                    + square(across / Math.max(1.0e-9, turnRate)));
            return inverse > 0.0 ? 1.0 / inverse : turnRate;
        }

        /** Turn acceleration about the axis: its rate over the response time (10 s⁻¹ at most). */
        double accelerationAlong(Vector3d axis) {
            // The response time is floored at 0.1 s, so the acceleration is at most ten times the
            // rate.
            return rateAlong(axis) / Math.max(0.1, responseTime);
        }

        private static double positive(double value) {
            return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
        }

        private static double square(double value) {
            return value * value;
        }
    }

    /**
     * World angular rate and acceleration of a commanded turn. Vectors are copied in and out, so
     * callers may change what they get; ZERO is the absence of a turn.
     */
    public record Motion(Vector3d rate, Vector3d acceleration) {
        public static final Motion ZERO = new Motion(new Vector3d(), new Vector3d());

        public Motion {
            rate = new Vector3d(rate);
            acceleration = new Vector3d(acceleration);
        }

        @Override
        public Vector3d rate() {
            return new Vector3d(rate);
        }

        @Override
        public Vector3d acceleration() {
            return new Vector3d(acceleration);
        }
    }

    /** The commanded unit direction, the nose's angle to the guide, and the turn motion. */
    public record Plan(Vector3d direction, double errorRadians, Motion motion) {
        public Plan {
            direction = new Vector3d(direction);
        }

        @Override
        public Vector3d direction() {
            return new Vector3d(direction);
        }
    }

    /**
     * Rotation vector turning from onto to by the shortest way: its direction is the axis and its
     * length the angle in radians. Opposite vectors turn about any axis across from; a zero
     * vector gives zero.
     */
    public static Vector3d rotation(Vector3d from, Vector3d to) {
        if (from.lengthSquared() < 1.0e-24 || to.lengthSquared() < 1.0e-24) {
            return new Vector3d();
        }
        Vector3d a = new Vector3d(from).normalize();
        Vector3d b = new Vector3d(to).normalize();
        Vector3d axis = new Vector3d(a).cross(b);
        double sin = axis.length();
        // atan2 keeps the angle accurate near 0 and π, where acos of the dot product loses
        // precision.
        double angle = Math.atan2(sin, a.dot(b));
        if (angle < 1.0e-12) {
            return new Vector3d();
        }
        if (sin < 1.0e-9) {
            // Opposite directions: any axis across from works; prefer one in the horizontal plane.
            axis = new Vector3d(a).cross(0.0, 1.0, 0.0);
            if (axis.lengthSquared() < 1.0e-12) {
                axis = new Vector3d(a).cross(1.0, 0.0, 0.0);
            }
        }
        return axis.normalize().mul(angle);
    }

    /**
     * Advances the command by dt toward the guide direction (any length; zero holds the nose). The
     * step is clamped to 0..0.25 s; a zero step only re-reports the current command.
     */
    public Plan updateRecovering(Vector3d guide, Limits limits, double dt) {
        Vector3d nose = limits.forward().normalize();
        // A null, non-finite or near-zero guide aims at the nose.
        Vector3d target = guide == null || !guide.isFinite() || guide.lengthSquared() < 1.0e-12
                ? new Vector3d(nose) : new Vector3d(guide).normalize();
        // A lost, non-finite or runaway command restarts at the nose with no turn rate.
        if (direction == null || !direction.isFinite() || rotation(nose, direction).length() > RECOVERY_ANGLE) {
            direction = new Vector3d(nose);
            rate.zero();
        }
        // A NaN or infinite dt becomes 0. This reports the command without moving it.
        double step = Double.isFinite(dt) ? Math.max(0.0, Math.min(MAXIMUM_STEP, dt)) : 0.0;
        Vector3d toTarget = rotation(direction, target);
        double remaining = toTarget.length();
        Vector3d desired = new Vector3d();
        // At the target the axis is the current rate, so braking uses that axis's limit. With no
        // rate either, this is the turn rate over the response time.
        double acceleration = limits.accelerationAlong(remaining > 1.0e-12 ? toTarget : rate);
        if (remaining > 1.0e-9) {
            Vector3d axis = new Vector3d(toTarget).div(remaining);
            // Fast enough to arrive, slow enough to stop there: √(2·a·θ) under the rate limit.
            double speed = Math.min(limits.rateAlong(axis), Math.sqrt(2.0 * acceleration * remaining));
            if (step > 0.0) {
                // This keeps a single step from turning past the target.
                speed = Math.min(speed, remaining / step);
            }
            desired.set(axis).mul(speed);
        }
        Vector3d change = new Vector3d();
        if (step > 0.0) {
            // This is the acceleration needed to reach the desired rate in one step. It is then
            // clamped to the axis's limit.
            change.set(desired).sub(rate).div(step);
            double length = change.length();
            if (length > acceleration && length > 0.0) {
                change.mul(acceleration / length);
            }
            rate.fma(step, change);
            double turned = rate.length() * step;
            if (turned > 1.0e-12) {
                // The direction rotates by the angle covered this step about the unit rate axis,
                // then is renormalised to stop drift.
                direction.rotateAxis(turned, rate.x / rate.length(), rate.y / rate.length(), rate.z / rate.length());
                direction.normalize();
            }
        }
        // The reported error is measured from the actual nose, not from the command.
        double error = rotation(nose, target).length();
        // Plan and Motion take copies, so later updates do not change a returned plan. With a zero
        // step the acceleration is zero.
        return new Plan(direction, error, new Motion(rate, change));
    }
}
