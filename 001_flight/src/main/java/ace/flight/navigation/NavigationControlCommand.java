/*
 * Command values that a navigation lease publishes for each control domain: participation toggles,
 * scalar axis targets and flight-direction commands. inherit and matches map a domain to its
 * command type. Participation domains pair with Participation, axis domains whose semantic axis is
 * FLIGHT_DIRECTION pair with Direction, and all other axis domains pair with Axis. Axis and
 * Direction validate in their compact constructors, so invalid combinations cannot be built, and
 * Direction always stores a unit vector.
 */
package ace.flight.navigation;

import java.util.Objects;

/**
 * "Inherit" is represented as a real command rather than an absence of ownership.
 */
public sealed interface NavigationControlCommand permits
    NavigationControlCommand.Participation,
    NavigationControlCommand.Axis,
    NavigationControlCommand.Direction {
    /**
     * Any domain that is not Participation is cast to NavigationControlDomain.Axis.
     */
    static NavigationControlCommand inherit(NavigationControlDomain domain) {
        return domain instanceof NavigationControlDomain.Participation
            ? Participation.INHERIT
            : ((NavigationControlDomain.Axis) domain).semanticAxis()
            == NavigationControlDomain.SemanticAxis.FLIGHT_DIRECTION
            ? Direction.INHERIT
            : Axis.INHERIT;
    }

    /**
     * Uses the same mapping as inherit; for example, a FLIGHT_DIRECTION axis domain paired with
     * Axis.INHERIT gives false.
     */
    static boolean matches(
        NavigationControlDomain domain, NavigationControlCommand command
    ) {
        return domain instanceof NavigationControlDomain.Participation
            ? command instanceof Participation
            : ((NavigationControlDomain.Axis) domain).semanticAxis()
            == NavigationControlDomain.SemanticAxis.FLIGHT_DIRECTION
            ? command instanceof Direction
            : command instanceof Axis;
    }

    enum Participation implements NavigationControlCommand {
        INHERIT,
        REQUEST_ON,
        REQUEST_OFF
    }

    record Axis(Mode mode, double target, CreativeOrbitGuidance.Command orbitMotion)
        implements NavigationControlCommand {
        /**
         * Both constants are built through the two-argument constructor, so they carry no orbit
         * motion.
         */
        public static final Axis INHERIT = new Axis(Mode.INHERIT, 0.0D);
        public static final Axis SUPPRESS = new Axis(Mode.SUPPRESS, 0.0D);

        public Axis(Mode mode, double target) {
            this(mode, target, null);
        }

        public enum Mode {
            INHERIT,
            TRACK,
            SUPPRESS
        }

        /**
         * Orbit motion is allowed only with TRACK. A non-TRACK target is reset to 0, so new
         * Axis(Mode.SUPPRESS, 5.0) equals SUPPRESS.
         */
        public Axis {
            Objects.requireNonNull(mode, "mode");
            if (orbitMotion != null && mode != Mode.TRACK) {
                throw new IllegalArgumentException("orbit_motion_requires_tracking");
            }
            if (mode == Mode.TRACK) {
                if (!Double.isFinite(target)) {
                    throw new IllegalArgumentException("TRACK target must be finite");
                }
            } else {
                target = 0.0D;
            }
        }

        public static Axis track(double target, CreativeOrbitGuidance.Command orbitMotion) {
            return new Axis(Mode.TRACK, target, orbitMotion);
        }

        public static Axis track(double target) {
            return new Axis(Mode.TRACK, target);
        }
    }

    /**
     * A unit flight direction and throttle; the direction vector is normalized on construction.
     */
    record Direction(
        boolean tracking,
        double x,
        double y,
        double z,
        double throttle,
        boolean level,
        double bankLimitDegrees,
        double turnRateWorldY,
        double turnBankRadians,
        boolean groundRoll,
        boolean landingApproach,
        CreativeOrbitGuidance.Command directOrbit,
        FollowHeadingGuidance.Motion turnMotion
    ) implements NavigationControlCommand {
        /**
         * Not tracking, pointing along -Z at full throttle and not level; the constructor chain
         * adds a 90-degree bank limit, no turn and zero turn motion.
         */
        public static final Direction INHERIT = new Direction(
            false, 0.0D, 0.0D, -1.0D, 1.0D, false);

        /**
         * Each shorter constructor fills in one more default for the next: zero turn motion, no
         * direct orbit, no landing approach, no ground roll, zero turn rate and turn bank, and a
         * 90-degree bank limit.
         */
        public Direction(
            boolean tracking, double x, double y, double z, double throttle, boolean level,
            double bankLimitDegrees, double turnRateWorldY, double turnBankRadians,
            boolean groundRoll, boolean landingApproach, CreativeOrbitGuidance.Command directOrbit
        ) {
            this(
                tracking, x, y, z, throttle, level, bankLimitDegrees, turnRateWorldY,
                turnBankRadians, groundRoll, landingApproach, directOrbit,
                FollowHeadingGuidance.Motion.ZERO);
        }

        public Direction(
            boolean tracking, double x, double y, double z, double throttle, boolean level,
            double bankLimitDegrees, double turnRateWorldY, double turnBankRadians,
            boolean groundRoll, boolean landingApproach
        ) {
            this(
                tracking, x, y, z, throttle, level, bankLimitDegrees,
                turnRateWorldY, turnBankRadians, groundRoll, landingApproach, null);
        }

        public Direction(
            boolean tracking, double x, double y, double z, double throttle, boolean level,
            double bankLimitDegrees, double turnRateWorldY, double turnBankRadians,
            boolean groundRoll
        ) {
            this(
                tracking, x, y, z, throttle, level, bankLimitDegrees,
                turnRateWorldY, turnBankRadians, groundRoll, false);
        }

        public Direction(
            boolean tracking, double x, double y, double z, double throttle, boolean level,
            double bankLimitDegrees, double turnRateWorldY, double turnBankRadians
        ) {
            this(
                tracking, x, y, z, throttle, level, bankLimitDegrees,
                turnRateWorldY, turnBankRadians, false);
        }

        public Direction(
            boolean tracking, double x, double y, double z, double throttle,
            boolean level, double bankLimitDegrees
        ) {
            this(
                tracking, x, y, z, throttle, level, bankLimitDegrees,
                0.0D, 0.0D);
        }

        public Direction(
            boolean tracking, double x, double y, double z, double throttle, boolean level
        ) {
            this(
                tracking, x, y, z, throttle, level,
                90.0D);
        }

        public Direction {
            // Non-zero turn motion is allowed only on a tracking, non-level command with no ground
            // roll, landing approach, direct orbit or world-Y turn rate.
            Objects.requireNonNull(turnMotion, "turnMotion");
            if (!turnMotion.equals(FollowHeadingGuidance.Motion.ZERO)
                && (!tracking || level || groundRoll || landingApproach
                || directOrbit != null || turnRateWorldY != 0.0D)) {
                throw new IllegalArgumentException("invalid_follow_turn_motion");
            }
            // Nested hypot avoids overflow in the intermediate squares.
            double length = Math.hypot(Math.hypot(x, y), z);
            // The length must be at least 1e-9. Throttle must be in (0, 1] and the bank limit in
            // [0, 90]. The turn bank must stay within that limit, with 1e-12 slack, and turns need
            // tracking without level. Ground roll needs tracking, level and a zero bank limit. A
            // landing approach needs tracking and no ground roll. A direct orbit needs tracking,
            // not level, no roll or approach, and a zero bank limit.
            if (!Double.isFinite(length) || length < 1.0e-9D
                || !Double.isFinite(throttle) || throttle <= 0.0D || throttle > 1.0D
                || !Double.isFinite(bankLimitDegrees) || bankLimitDegrees < 0.0D
                || bankLimitDegrees > 90.0D
                || !Double.isFinite(turnRateWorldY)
                || !Double.isFinite(turnBankRadians)
                || Math.abs(turnBankRadians) > Math.toRadians(bankLimitDegrees) + 1.0e-12D
                || (!(tracking && !level)
                    && (turnRateWorldY != 0.0D || turnBankRadians != 0.0D))
                || (groundRoll && (!tracking || !level || bankLimitDegrees != 0.0D))
                || (landingApproach && (!tracking || groundRoll))
                || (directOrbit != null
                    && (!tracking || level || groundRoll || landingApproach
                    || bankLimitDegrees != 0.0D))) {
                throw new IllegalArgumentException("invalid_flight_direction");
            }
            // Division is skipped when the length is already within 1e-15 of 1; for example, (0,
            // 3, 4) has length 5 and becomes (0, 0.6, 0.8).
            if (Math.abs(length - 1.0D) > 1.0e-15D) {
                x /= length;
                y /= length;
                z /= length;
            }
        }

        /**
         * The copy goes through the canonical constructor again, so setting a non-zero motion on a
         * command that cannot carry one throws.
         */
        public Direction withTurnMotion(FollowHeadingGuidance.Motion motion) {
            return new Direction(
                tracking, x, y, z, throttle, level, bankLimitDegrees,
                turnRateWorldY, turnBankRadians, groundRoll, landingApproach,
                directOrbit, motion);
        }

        /**
         * Takes the tighter of the two limits; for example, configured 0.5 rad against 30 degrees
         * (about 0.524 rad) gives 0.5.
         */
        public double limitBankRadians(double configuredLimitRadians) {
            return Math.min(configuredLimitRadians, Math.toRadians(bankLimitDegrees));
        }
    }
}
