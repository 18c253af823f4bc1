/*
 * Static guidance math for a fixed-wing aircraft: it turns a position, a heading, speeds and a
 * validated Settings record into a unit flight direction plus turn radius (Target), orbit
 * feed-forward or a corrected flight path. Speed-dependent limits come from the performance
 * estimate's v1 and vr and from the maneuver limits. Climb is blended in as speed passes from v1
 * toward vr, and bank is blocked near v1. Setting directOrbit switches the turn radius to
 * minimumTurnRadius and lifts the orbit rate clamp. orbit builds a lookahead waypoint and hands it
 * to toward, which steers and pitches through steer and climbLimitRadians.
 */
package ace.flight.navigation;

import ace.flight.physics.FixedWingManeuverModel;
import ace.flight.physics.FixedWingPerformance;

import org.joml.Vector3d;

public final class FixedWingGuidance {
    private FixedWingGuidance() {
    }

    /**
     * Immutable bundle of every tuning value the helpers read; each shorter constructor fills one
     * more trailing value with a default and chains to the next longer one, so every instance
     * passes through the compact constructor's checks.
     */
    public record Settings(FixedWingPerformance.Estimate performance, double gravity,
                           double bankDegrees, double climbDegrees, int takeoffHeight,
                           int approachHeight, int glideDegrees, int stabilizationDistance,
                           FixedWingManeuverModel.Estimate maneuverModel,
                           FixedWingManeuverEnvelope.Limits maneuver,
                           CreativeOrbitGuidance.Limits directOrbit,
                           double minimumTurnRadius) {
        /**
         * Defaults minimumTurnRadius to 10.0, which only turnRadius and orbit sizing read once
         * directOrbit is set.
         */
        public Settings(FixedWingPerformance.Estimate performance, double gravity,
                        double bankDegrees, double climbDegrees, int takeoffHeight,
                        int approachHeight, int glideDegrees, int stabilizationDistance,
                        FixedWingManeuverModel.Estimate maneuverModel,
                        FixedWingManeuverEnvelope.Limits maneuver,
                        CreativeOrbitGuidance.Limits directOrbit) {
            this(performance, gravity, bankDegrees, climbDegrees, takeoffHeight,
                    approachHeight, glideDegrees, stabilizationDistance, maneuverModel,
                    maneuver, directOrbit, 10.0);
        }

        /**
         * Passing null for directOrbit keeps the bank-derived turn radius and the orbit rate clamp
         * in force.
         */
        public Settings(FixedWingPerformance.Estimate performance, double gravity,
                        double bankDegrees, double climbDegrees, int takeoffHeight,
                        int approachHeight, int glideDegrees, int stabilizationDistance,
                        FixedWingManeuverModel.Estimate maneuverModel,
                        FixedWingManeuverEnvelope.Limits maneuver) {

            this(performance, gravity, bankDegrees, climbDegrees, takeoffHeight, approachHeight, glideDegrees, stabilizationDistance, maneuverModel, maneuver, null);
        }

        /**
         * Without a maneuver model or limits, this uses
         * FixedWingManeuverModel.Estimate.unavailable() and
         * FixedWingManeuverEnvelope.Limits.DEFAULT, so maneuver() is never null on this path.
         */
        public Settings(FixedWingPerformance.Estimate performance, double gravity,
                        double bankDegrees, double climbDegrees, int takeoffHeight,
                        int approachHeight, int glideDegrees, int stabilizationDistance) {
            this(performance, gravity, bankDegrees, climbDegrees, takeoffHeight,
                    approachHeight, glideDegrees, stabilizationDistance,
                    FixedWingManeuverModel.Estimate.unavailable(),
                    FixedWingManeuverEnvelope.Limits.DEFAULT);
        }

        /**
         * Stabilization distance defaults to 0 and must still pass
         * FixedWingApproachDistance.valid.
         */
        public Settings(FixedWingPerformance.Estimate performance, double gravity,
                        double bankDegrees, double climbDegrees, int takeoffHeight,
                        int approachHeight, int glideDegrees) {
            this(performance, gravity, bankDegrees, climbDegrees, takeoffHeight,
                    approachHeight, glideDegrees, 0);
        }

        /**
         * Glide angle comes from FixedWingGlideAngle.DEFAULT.
         */
        public Settings(FixedWingPerformance.Estimate performance, double gravity,
                        double bankDegrees, double climbDegrees, int takeoffHeight,
                        int approachHeight) {
            this(performance, gravity, bankDegrees, climbDegrees, takeoffHeight,
                    approachHeight, FixedWingGlideAngle.DEFAULT.degrees());
        }

        /**
         * Takeoff and approach heights both default to 0, checked by FixedWingFlightHeights.valid.
         */
        public Settings(FixedWingPerformance.Estimate performance, double gravity,
                        double bankDegrees, double climbDegrees) {
            this(performance, gravity, bankDegrees, climbDegrees, 0, 0);
        }

        /**
         * Climb angle defaults to 25 degrees, inside the 0–60 range the compact constructor
         * accepts.
         */
        public Settings(FixedWingPerformance.Estimate performance, double gravity,
                        double bankDegrees) {
            this(performance, gravity, bankDegrees, 25.0);
        }

        /**
         * Rejects a non-finite turn radius or one outside 0.01–1,000,000, an invalid stabilization
         * distance, glide angle or height, and a climb angle outside 0–60 degrees, each with its
         * own message. bankDegrees, gravity and the performance estimate are not checked here.
         * bankLimitRadians clamps bank to 0–45 degrees where it is used.
         */
        public Settings {
            if (!Double.isFinite(minimumTurnRadius) || minimumTurnRadius < 0.01
                    || minimumTurnRadius > 1_000_000.0) throw new IllegalArgumentException("invalid_fixed_wing_minimum_turn_radius");
            if (!FixedWingApproachDistance.valid(stabilizationDistance)) throw new IllegalArgumentException("invalid_fixed_wing_stabilization_distance");
            if (!FixedWingGlideAngle.valid(glideDegrees)) throw new IllegalArgumentException(
                    "invalid_fixed_wing_glide_angle");
            if (!FixedWingFlightHeights.valid(takeoffHeight)
                    || !FixedWingFlightHeights.valid(approachHeight)) {
                throw new IllegalArgumentException("invalid_fixed_wing_flight_height");
            }
            if (!Double.isFinite(climbDegrees) || climbDegrees < 0.0
                    || climbDegrees > 60.0) {
                throw new IllegalArgumentException("invalid_fixed_wing_climb_angle");
            }
        }

        /**
         * Each with-method rebuilds the whole record with one value swapped, so the new value is
         * validated by the compact constructor like any other.
         */
        public Settings withMinimumTurnRadius(double value) {
            return new Settings(
                    this.performance,
                    this.gravity,
                    this.bankDegrees,
                    this.climbDegrees,
                    this.takeoffHeight,
                    this.approachHeight,
                    this.glideDegrees,
                    this.stabilizationDistance,
                    this.maneuverModel,
                    this.maneuver,
                    this.directOrbit,
                    value
            );
        }

        public Settings withDirectOrbit(CreativeOrbitGuidance.Limits limits) {
            return new Settings(
                    this.performance,
                    this.gravity,
                    this.bankDegrees,
                    this.climbDegrees,
                    this.takeoffHeight,
                    this.approachHeight,
                    this.glideDegrees,
                    this.stabilizationDistance,
                    this.maneuverModel,
                    this.maneuver,
                    limits,
                    this.minimumTurnRadius
            );
        }

        public Settings withManeuverModel(FixedWingManeuverModel.Estimate value) {
            return new Settings(
                    this.performance,
                    this.gravity,
                    this.bankDegrees,
                    this.climbDegrees,
                    this.takeoffHeight,
                    this.approachHeight,
                    this.glideDegrees,
                    this.stabilizationDistance,
                    value,
                    this.maneuver,
                    this.directOrbit,
                    this.minimumTurnRadius
            );
        }

        Settings withManeuver(FixedWingManeuverEnvelope.Limits value) {
            return new Settings(
                    this.performance,
                    this.gravity,
                    this.bankDegrees,
                    this.climbDegrees,
                    this.takeoffHeight,
                    this.approachHeight,
                    this.glideDegrees,
                    this.stabilizationDistance,
                    this.maneuverModel,
                    value,
                    this.directOrbit,
                    this.minimumTurnRadius
            );
        }

        /**
         * Swaps bank and climb together. The climb limit is range-checked on construction, while
         * the bank limit is only clamped later in bankLimitRadians.
         */
        Settings withLimits(double bankLimitDegrees, double climbLimitDegrees) {
            return new Settings(
                    this.performance,
                    this.gravity,
                    bankLimitDegrees,
                    climbLimitDegrees,
                    this.takeoffHeight,
                    this.approachHeight,
                    this.glideDegrees,
                    this.stabilizationDistance,
                    this.maneuverModel,
                    this.maneuver,
                    this.directOrbit,
                    this.minimumTurnRadius
            );
        }
    }

    /**
     * Blends the climb angle in with a smoothstep of progress from v1 toward 1.05·vr. Below v1 the
     * result is 0, and from 1.05·vr up it is the full climbDegrees. With v1=20 and vr=30 the span
     * is 11.5, so at speed 25.75 progress is 0.5 and the smoothstep gives half the climb angle.
     * The 0.1 floor keeps the span positive when vr is close to v1.
     */
    public static double climbLimitRadians(Settings settings, double speed) {
        double progress = Math.max(
                0.0, Math.min(
                        1.0, (speed - settings.performance().v1())
                                / Math.max(0.1, 1.05 * settings.performance().vr() - settings.performance().v1())
                )
        );
        return Math.toRadians(settings.climbDegrees()) * progress * progress * (3.0 - 2.0 * progress);
    }

    /**
     * Steering result: a unit direction, the speed to hold, the turn radius used, and whether that
     * radius was raised above what the caller asked for.
     */
    public record Target(Vector3d direction, double speed, double radius,
                         boolean radiusLimited) {
    }

    /**
     * With directOrbit set, returns the fixed minimum radius. Otherwise it uses the
     * coordinated-turn radius v²/(g·tan(bank)) derated by 0.7 and the maneuver efficiency. At
     * speed 40, g 9.8, a 30° bank limit and efficiency 1, the denominator is about 3.96, giving
     * roughly 404. The 0.01 floor turns a zero bank limit into a very large radius instead of a
     * division by zero.
     */
    public static double turnRadius(Settings settings, double speed) {
        if (settings.directOrbit() != null) return settings.minimumTurnRadius();
        double bankLimit = bankLimitRadians(settings, speed);
        return speed * speed / Math.max(
                0.01, settings.gravity() * Math.tan(bankLimit) * 0.7
                        * settings.maneuver().efficiency()
        );
    }

    /**
     * A requested radius is never shrunk below the turn radius; with directOrbit set only the 0.01
     * floor applies.
     */
    static double orbitRadius(Settings settings, double speed, double requestedRadius) {
        return Math.max(requestedRadius, settings.directOrbit() != null ? 0.01 : turnRadius(settings, speed));
    }

    /**
     * Takes the smallest of three caps: the maneuver envelope's bank, bankDegrees clamped to
     * 0–45°, and acos of a load term 1.2·(v1/speed)². At or below about 1.095·v1 the load term
     * reaches 1, so the bank limit is 0. At twice v1 the load is 0.3, acos gives about 72.5°, and
     * the other two caps decide.
     */
    public static double bankLimitRadians(Settings settings, double speed) {
        double load = Math.min(
                1.0,
                1.2 * Math.pow(
                        settings.performance().v1() / Math.max(0.1, speed),
                        2.0
                )
        );
        return Math.min(
                settings.maneuver().bankRadians(),
                Math.min(
                        Math.toRadians(
                                Math.min(
                                        45.0,
                                        Math.max(
                                                0.0,
                                                settings.bankDegrees()
                                        )
                                )
                        ),
                        Math.acos(load)
                )
        );
    }

    /**
     * Distance covered while rolling into a bank; negative speeds count as 0.
     */
    public static double rollDistance(Settings settings, double speed) {
        return Math.max(0.0, speed) * settings.maneuver().rollSeconds();
    }

    /**
     * Signed angle in the horizontal plane from forward to direction, in the range -π to π, taken
     * from the y part of their cross product and their dot product; vertical components are
     * ignored. Rotating forward about Y by this angle lines it up with direction, matching the
     * convention used in steer.
     */
    public static double headingError(Vector3d forward, Vector3d direction) {
        return Math.atan2(
                forward.z * direction.x - forward.x * direction.z,
                forward.x * direction.x + forward.z * direction.z
        );
    }

    /**
     * Default form that allows a descent of at most 12 degrees.
     */
    public static Vector3d flightPathFeedback(Settings settings,
                                              Vector3d leadDirection,
                                              Vector3d bodyForward,
                                              Vector3d velocity,
                                              double feedbackSpeed) {
        return flightPathFeedback(settings, leadDirection, bodyForward, velocity, feedbackSpeed, 12.0);
    }

    /**
     * Corrects a lead direction for drift and angle of attack. The heading is turned against the
     * sideslip between body and velocity, and the pitch is offset by the gap between body pitch
     * and flight-path pitch. The result is rebuilt as a unit vector.
     */
    static Vector3d flightPathFeedback(Settings settings,
                                       Vector3d leadDirection,
                                       Vector3d bodyForward,
                                       Vector3d velocity,
                                       double feedbackSpeed,
                                       double maximumDescentAngleDegrees) {
        double horizontal = Math.hypot(velocity.x, velocity.z);
        // Sideslip is measured only above 1 unit/s of horizontal speed, where the velocity heading
        // is meaningful.
        double sideslip = horizontal > 1.0 ? headingError(bodyForward, velocity) : 0.0;
        // Turning the lead opposite to the slip, at most 15°, points the nose so that the drifting
        // velocity ends up along the lead.
        Vector3d command = new Vector3d(leadDirection).rotateY(
                -Math.max(-Math.toRadians(15.0), Math.min(Math.toRadians(15.0), sideslip))
        );
        // The lead's y is clamped so asin stays defined when the lead is not exactly unit length.
        double desiredPitch = Math.asin(Math.max(-1.0, Math.min(1.0, leadDirection.y)));
        // Flooring the horizontal speed at 1 keeps the velocity pitch near level when the aircraft
        // is almost stationary, instead of swinging toward ±90°.
        double velocityPitch = Math.atan2(velocity.y, Math.max(1.0, horizontal));
        double pitchError = Math.atan2(bodyForward.y, Math.hypot(bodyForward.x, bodyForward.z)) - velocityPitch;
        // Angle of attack, body pitch minus velocity pitch, is added to the desired pitch but
        // limited to ±8° of extra nose attitude.
        double correction = Math.max(-Math.toRadians(8.0), Math.min(Math.toRadians(8.0), pitchError));
        double rotationFactor = Math.max(
                0.0,
                Math.min(
                        1.0,
                        (feedbackSpeed - settings.performance().v1())
                                / Math.max(0.1, settings.performance().vr() - settings.performance().v1())
                )
        );
        // The upper bound lets the nose rise up to 8° above the climb limit, ramping in linearly
        // between v1 and vr, while the lower bound is the maximum descent angle.
        double boundedPitch = Math.max(
                Math.toRadians(-maximumDescentAngleDegrees),
                Math.min(
                        climbLimitRadians(settings, feedbackSpeed) + Math.toRadians(8.0) * rotationFactor,
                        desiredPitch + correction
                )
        );
        command.y = 0.0;
        // A lead pointing straight up or down has no horizontal heading, so the command falls back
        // to +X before it is normalized.
        if (command.lengthSquared() < 1e-12) command.set(1.0, 0.0, 0.0);
        // Scaling the unit horizontal part by cos and setting y to sin makes the result a unit
        // vector at exactly boundedPitch.
        command.normalize().mul(Math.cos(boundedPitch));
        command.y = Math.sin(boundedPitch);
        return command;
    }

    /**
     * Turns the horizontal heading of from toward the horizontal heading of to by at most
     * maximumAngle radians and returns a unit vector with y = 0. A degenerate source becomes -Z. A
     * degenerate target falls back to the source, which gives a zero turn.
     */
    public static Vector3d steer(Vector3d from, Vector3d to, double maximumAngle) {
        Vector3d source = new Vector3d(from);
        source.y = 0.0;
        if (source.lengthSquared() < 1e-12) source.set(0.0, 0.0, -1.0);
        else source.normalize();

        Vector3d target = new Vector3d(to);
        target.y = 0.0;
        if (target.lengthSquared() < 1e-12) target.set(source);
        else target.normalize();

        double cross = new Vector3d(source).cross(target).y;
        double angle = Math.atan2(cross, source.dot(target));
        double limited = Math.max(
                -maximumAngle,
                Math.min(maximumAngle, angle)
        );
        // Rotating about Y by the cross/dot angle maps source onto target; for example, source +X
        // and target +Z give -90°, and rotateY(-90°) yields +Z.
        return source.rotateY(limited);
    }

    /**
     * Steers at most 30° per call toward the waypoint and pitches toward its height difference,
     * bounded between -12° and the speed-dependent climb limit. The Target carries the turn radius
     * for the desired speed and is never marked radius-limited.
     */
    public static Target toward(Settings settings, Vector3d position,
                                Vector3d current, Vector3d waypoint,
                                double desiredSpeed, double feedbackSpeed) {
        Vector3d toWaypoint = new Vector3d(waypoint).sub(position);
        Vector3d direction = steer(current, toWaypoint, Math.toRadians(30.0));
        double horizontal = Math.hypot(toWaypoint.x, toWaypoint.z);
        // The horizontal run is at least three seconds of travel, so close waypoints do not demand
        // steep pitch. With 30 up, 100 across and a desired speed of 50, the run is 150 and the
        // pitch is atan(0.2), about 11.3°, before the climb cap applies.
        double pitch = Math.atan2(
                toWaypoint.y,
                Math.max(
                        horizontal, desiredSpeed * 3.0
                )
        );
        double progress = Math.max(
                0.0, Math.min(1.0, (feedbackSpeed - settings.performance().v1())
                        / Math.max(0.1, settings.performance().vr() - settings.performance().v1())
                )
        );
        pitch = Math.max(Math.toRadians(12.0 * -1), Math.min(
                climbLimitRadians(settings, feedbackSpeed), pitch));
        // direction comes from steer as a unit horizontal vector, so the cos/sin pair keeps the
        // result unit length.
        direction.mul(Math.cos(pitch));
        direction.y = Math.sin(pitch);
        return new Target(
                direction,
                desiredSpeed,
                turnRadius(settings, desiredSpeed),
                false
        );
    }

    /**
     * Yaw rate about world Y and matching bank angle; NONE carries zeros for both.
     */
    public record OrbitFeedForward(double turnRateWorldY, double bankRadians) {
        public static final OrbitFeedForward NONE = new OrbitFeedForward(0.0, 0.0);
    }

    /**
     * Speed along the orbit tangent, (-z, 0, x) of the unit radial, which is positive in the
     * clockwise sense and flipped for counterclockwise. It returns 0 at the centre, where the
     * radial is undefined.
     */
    public static double orbitTangentSpeed(Vector3d position, Vector3d velocity,
                                           Vector3d center, boolean clockwise) {
        Vector3d offset = new Vector3d(position).sub(center);
        offset.y = 0.0;
        double distance = offset.length();
        if (distance < 1e-8) return 0.0;
        Vector3d tangent = offset.div(distance).cross(new Vector3d(0.0, 1.0, 0.0));
        return velocity.dot(tangent) * (clockwise ? 1 : -1);
    }

    /// Feed-forward world yaw rate and bank angle for following the orbit's guidance field;
    /// NONE when the heading is too far off the field or the geometry is degenerate.
    public static OrbitFeedForward orbitFeedForward(Settings settings, Vector3d position,
                                                    Vector3d forward, Vector3d velocity,
                                                    Vector3d center, double radius,
                                                    boolean clockwise) {
        Vector3d offset = new Vector3d(position).sub(center);
        offset.y = 0.0;
        double distance = offset.length();
        double speed = Math.hypot(velocity.x, velocity.z);
        if (distance < 1e-8 || speed < 1.0 || radius <= 0.0) return OrbitFeedForward.NONE;

        Vector3d radial = offset.div(distance);
        double sign = clockwise ? 1.0 : -1.0;
        Vector3d tangent = new Vector3d(radial).cross(new Vector3d(0.0, 1.0, 0.0)).mul(sign);
        // The course leans off the tangent toward or away from the centre in proportion to the
        // radius error over half the radius. With radius 200 and distance 150, span is 100 and the
        // correction is +0.5. The clamp at ±1.5 caps the lean at about 56°.
        double correctionSpan = Math.max(1.0, radius * 0.5);
        double rawCorrection = (radius - distance) / correctionSpan;
        double correction = Math.max(-1.5, Math.min(1.5, rawCorrection));
        Vector3d course = new Vector3d(tangent).fma(correction, radial).normalize();
        double desiredError = Math.abs(headingError(forward, course));
        // Smoothstep weight: full feed-forward with heading error at or below 15°, none at 30° or
        // more.
        double alignment = Math.max(0.0, Math.min(1.0,
                (Math.toRadians(30.0) - desiredError) / Math.toRadians(15.0)));
        alignment = alignment * alignment * (3.0 - 2.0 * alignment);
        if (alignment == 0.0) return OrbitFeedForward.NONE;

        // The course leans atan(correction) off the tangent, so radial motion bends it at
        // (velocity·radial)/span scaled by 1/(1+correction²). While the raw correction is
        // saturated the clamped value does not change, so this term is dropped.
        double radialRate = Math.abs(rawCorrection) < 1.5
                ? velocity.dot(radial) / (correctionSpan * (1.0 + correction * correction))
                : 0.0;
        // Angular rate of the radial itself, which the course must follow to stay tangent.
        double tangentialRate = velocity.dot(tangent) / distance;
        double turnRate = -sign * (tangentialRate + radialRate) * alignment;
        double bankLimit = bankLimitRadians(settings, speed);
        // Same coordinated-turn limit as turnRadius, expressed as a rate,
        // g·tan(bank)·0.7·efficiency / speed. A zero bank limit therefore forces the rate to 0 and
        // returns NONE.
        double rateLimit = settings.gravity() * Math.tan(bankLimit) * 0.7
                * settings.maneuver().efficiency() / speed;
        if (settings.directOrbit() == null) turnRate = Math.max(-rateLimit, Math.min(rateLimit, turnRate));
        if (turnRate == 0.0) return OrbitFeedForward.NONE;

        // Coordinated-turn bank for this rate, atan(v·ω/g), with gravity floored at 0.01, then
        // clipped to the bank limit.
        double bank = -Math.atan2(speed * turnRate, Math.max(0.01, settings.gravity()));
        bank = Math.max(-bankLimit, Math.min(bankLimit, bank));
        return new OrbitFeedForward(turnRate, bank);
    }

    /**
     * Follows a circle around center by aiming at a lookahead waypoint on the corrected tangent
     * course, held at the centre's height, and passing it to toward. The radius is raised to the
     * turn radius when needed, and the Target reports that.
     */
    public static Target orbit(Settings settings, Vector3d position,
                               Vector3d current, Vector3d center, double requestedRadius,
                               boolean clockwise, double desiredSpeed, double feedbackSpeed) {
        double minimumRadius = orbitRadius(settings, desiredSpeed, requestedRadius);
        Vector3d radial = new Vector3d(position).sub(center);
        radial.y = 0.0;
        double distanceFromCenter = radial.length();
        // At the centre the radial is undefined, so the current horizontal heading stands in, with
        // +X as a last resort.
        if (distanceFromCenter < 1e-8) radial.set(current.x, 0.0, current.z);
        if (radial.lengthSquared() < 1e-8) radial.set(1.0, 0.0, 0.0);
        else radial.normalize();

        Vector3d tangent = new Vector3d(radial).cross(new Vector3d(0.0, 1.0, 0.0));
        if (!clockwise) tangent.negate();
        // Same radius-error correction as orbitFeedForward, using the possibly enlarged radius.
        double span = Math.max(1.0, minimumRadius * 0.5);
        double correction = Math.max(-1.5, Math.min(1.5,
                                (minimumRadius - distanceFromCenter) / span
                        )
                );
        Vector3d course = tangent.fma(correction, radial).normalize();
        // Lookahead is the larger of half the radius and three seconds of travel, keeping the
        // waypoint ahead even on small orbits.
        Vector3d waypoint = new Vector3d(position).fma(
                Math.max(minimumRadius * 0.5, desiredSpeed * 3.0), course
        );
        waypoint.y = center.y;
        Target target = toward(settings, position, current, waypoint, desiredSpeed, feedbackSpeed);
        // Radius-limited is reported when the radius had to grow, for example a requested 50
        // enlarged to a turn radius of 400.
        return new Target(target.direction(), desiredSpeed, minimumRadius, minimumRadius > requestedRadius + 1e-6);
    }
}
