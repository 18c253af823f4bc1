package ace.flight.navigation;

import org.joml.Vector3d;

/**
 * Direct orbit for creative flight computers, which set their motion without thrust limits: a
 * circle about a centre, flown at a requested speed and a turn rate clamped to the computer's
 * limits. The command travels inside navigation commands and the creative computer turns it into
 * a world velocity each step.
 */
public final class CreativeOrbitGuidance {
    private CreativeOrbitGuidance() {
    }

    /**
     * Limits of direct orbiting: the largest yaw rate (rad/s) and the largest centripetal
     * acceleration (m/s²). Both must be positive and finite.
     */
    public record Limits(double maximumTurnRate, double maximumCentripetalAcceleration) {
        public Limits {
            if (!Double.isFinite(maximumTurnRate) || maximumTurnRate <= 0.0
                    || !Double.isFinite(maximumCentripetalAcceleration) || maximumCentripetalAcceleration <= 0.0) {
                throw new IllegalArgumentException("invalid_creative_orbit_limits");
            }
        }
    }

    /**
     * An orbit to fly: centre, radius, sense seen from above, speed along the circle, and the
     * signed world yaw rate that goes with them (negative turns clockwise seen from above).
     */
    public record Command(double centerX, double centerY, double centerZ, double radius, boolean clockwise,
                          double speed, double turnRateWorldY) {
        public Command {
            if (!Double.isFinite(centerX) || !Double.isFinite(centerY) || !Double.isFinite(centerZ)
                    || !Double.isFinite(radius) || radius <= 0.0 || !Double.isFinite(speed) || speed < 0.0
                    || !Double.isFinite(turnRateWorldY)) {
                throw new IllegalArgumentException("invalid_creative_orbit_command");
            }
        }

        public Vector3d center() {
            return new Vector3d(centerX, centerY, centerZ);
        }

        /**
         * World velocity for a vehicle at position: along the circle's tangent at the command
         * speed, plus a radial pull of one per second toward the circle and a vertical pull toward
         * the centre height.
         */
        public Vector3d velocity(Vector3d position) {
            // The vertical part is cancelled by subtracting position.y, so distance is the
            // horizontal range from the centre's vertical axis.
            Vector3d radial = new Vector3d(position).sub(centerX, position.y, centerZ);
            double distance = radial.length();
            // Directly above or below the centre there is no tangent, so only the pull toward the
            // centre height is returned.
            if (distance < 1.0e-8) {
                return new Vector3d(0.0, centerY - position.y, 0.0);
            }
            radial.div(distance);
            // For radial +X this gives +Z. This tangent is used for clockwise orbits, and the
            // other sense flips it.
            Vector3d tangent = new Vector3d(radial).cross(0.0, 1.0, 0.0);
            if (!clockwise) {
                tangent.negate();
            }
            // The radial term has a gain of one per second. For example, being 2 m outside the
            // circle adds 2 m/s inward, and being 2 m inside adds 2 m/s outward.
            return tangent.mul(speed).fma(radius - distance, radial).add(0.0, centerY - position.y, 0.0);
        }
    }

    /**
     * Builds the command for an orbit. The speed is cut so that both the yaw rate v/r and the
     * centripetal acceleration v²/r stay within the limits.
     */
    public static Command command(Limits limits, Vector3d center, double radius, boolean clockwise, double speed) {
        // The radius is floored at 0.01 so that v / r stays finite and the command's radius > 0
        // check passes.
        double r = Math.max(0.01, radius);
        double v = Math.max(0.0, speed);
        // Example: a turn rate of 0.5 rad/s, 4 m/s² and r = 20 cap the speed at 10 and then at √80
        // ≈ 8.94. A request of 15 m/s becomes 8.94 m/s at 0.447 rad/s.
        v = Math.min(v, limits.maximumTurnRate() * r);
        v = Math.min(v, Math.sqrt(limits.maximumCentripetalAcceleration() * r));
        // Clockwise turns give a negative rate, matching the sign of turnRateWorldY.
        double rate = v / r * (clockwise ? -1.0 : 1.0);
        return new Command(center.x, center.y, center.z, r, clockwise, v, rate);
    }
}
