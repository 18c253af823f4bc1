/*
 * Steers a fixed-wing aircraft to a target point through a small phase machine and smooths its
 * commanded speed on the way. aim picks the steering point: it flies a straight extension when the
 * height change is too steep for the remaining distance, hands large heading changes to a
 * FixedWingPointTurn, and then tracks a straight final course to the target. speed and
 * arrivalSpeed cache their chosen speeds until the target, the request or the settings move enough
 * to replan. aim reads the dt and measured speed stored by the latest speed call and the velocity
 * from motion. speed in turn relies on aim to record the planned target.
 */
package ace.flight.navigation;

import java.util.Locale;

import org.joml.Vector3d;

public final class FixedWingApproach {
    public enum Phase {DIRECT, EXTEND, TURN_IN, FINAL}

    private Phase phase = Phase.DIRECT;
    private Vector3d extensionStart;
    private Vector3d extensionHeading;
    private Vector3d finalStart;
    private Vector3d finalCourse;
    private double extensionLength;
    private Vector3d plannedTarget;
    private FixedWingPointTurn pointTurn;
    /**
     * selectedSpeed, commandedSpeed and previousTime start as NaN, so the first speed call
     * replans, seeds the command and gets a zero dt.
     */
    private double selectedSpeed = Double.NaN;
    private double speedRequest;
    private double commandedSpeed = Double.NaN;
    private double previousTime = Double.NaN;
    private double dt;
    private double arrivalSpeed = Double.NaN;
    private double arrivalRequest;
    private double measuredSpeed;
    private FixedWingGuidance.Settings arrivalSettings;
    private Vector3d arrivalHeading;
    private Vector3d measuredVelocity;
    private Vector3d arrivalTouchdown;
    private Vector3d arrivalParking;
    private Vector3d arrivalTarget;

    public FixedWingApproach() {
    }

    /**
     * Vectors and the point turn are deep-copied so the two instances can advance independently,
     * while arrivalSettings is shared by reference.
     */
    public FixedWingApproach(FixedWingApproach source) {
        phase = source.phase;
        extensionStart = copy(source.extensionStart);
        extensionHeading = copy(source.extensionHeading);
        finalStart = copy(source.finalStart);
        finalCourse = copy(source.finalCourse);
        extensionLength = source.extensionLength;
        plannedTarget = copy(source.plannedTarget);
        pointTurn = source.pointTurn == null ? null : new FixedWingPointTurn(source.pointTurn);
        selectedSpeed = source.selectedSpeed;
        speedRequest = source.speedRequest;
        commandedSpeed = source.commandedSpeed;
        previousTime = source.previousTime;
        dt = source.dt;
        arrivalSpeed = source.arrivalSpeed;
        arrivalRequest = source.arrivalRequest;
        measuredVelocity = copy(source.measuredVelocity);
        measuredSpeed = source.measuredSpeed;
        arrivalSettings = source.arrivalSettings;
        arrivalHeading = copy(source.arrivalHeading);
        arrivalTouchdown = copy(source.arrivalTouchdown);
        arrivalParking = copy(source.arrivalParking);
        arrivalTarget = copy(source.arrivalTarget);
    }

    private static Vector3d copy(Vector3d vector) {
        return vector == null ? null : new Vector3d(vector);
    }

    public Phase phase() {
        return phase;
    }

    void motion(Vector3d velocity) {
        measuredVelocity = new Vector3d(velocity);
    }

    String telemetry() {
        // Locale.ROOT keeps the decimal separator a dot whatever the default locale is.
        return String.format(Locale.ROOT,
                "(speed=%.2f,selectedSpeed=%.2f,arrivalSpeed=%.2f,%s)",
                commandedSpeed, selectedSpeed, arrivalSpeed,
                pointTurn == null ? "turnRadius=0" : pointTurn.telemetry());
    }

    FixedWingGuidance.OrbitFeedForward turn() {
        return pointTurn == null ? FixedWingGuidance.OrbitFeedForward.NONE : pointTurn.turn();
    }

    /** The point turn being flown as a direct orbit at the speed, or null without direct-orbit limits or a turn. */
    CreativeOrbitGuidance.Command directOrbit(FixedWingGuidance.Settings settings, double speed) {
        return settings.directOrbit() == null || pointTurn == null ? null : pointTurn.directOrbit(settings.directOrbit(), speed);
    }

    double arrivalSpeed(
            FixedWingGuidance.Settings settings,
            Vector3d target,
            Vector3d incoming,
            Vector3d touchdown,
            Vector3d parking,
            double requested,
            double braking
    ) {
        // The cached fields are all set together below, so a non-null arrivalTarget means the rest
        // are present. The speed is recomputed when a point moves more than 0.75, when the request
        // changes by more than max(1, 5%), or when the speed falls under min(requested, 1.05·vr).
        // It is also recomputed when an approach setting changes, the bank shifts over 5 degrees
        // or the heading turns over 20 degrees.
        if (arrivalTarget == null
                || arrivalTarget.distance(target) > 0.75
                || arrivalTouchdown.distance(touchdown) > 0.75
                || arrivalParking.distance(parking) > 0.75
                || Math.abs(requested - arrivalRequest) > Math.max(1.0, requested * 0.05)
                || arrivalSpeed < Math.min(requested, settings.performance().vr() * 1.05)
                || arrivalSettings.approachHeight() != settings.approachHeight()
                || arrivalSettings.glideDegrees() != settings.glideDegrees()
                || arrivalSettings.stabilizationDistance() != settings.stabilizationDistance()
                || arrivalSettings.minimumTurnRadius() != settings.minimumTurnRadius()
                || Math.abs(arrivalSettings.bankDegrees() - settings.bankDegrees()) > 5.0
                || Math.abs(FixedWingGuidance.headingError(arrivalHeading, incoming)) > Math.toRadians(20.0)) {
            Vector3d course = new Vector3d(parking).sub(touchdown);
            course.y = 0;
            // With touchdown and parking at one horizontal spot there is no runway course, so the
            // request is returned uncached and the next call tries again.
            if (course.lengthSquared() < 1e-6) return requested;
            course.normalize();
            arrivalSpeed = FixedWingInterceptSpeed.choose(
                    settings, target, incoming, new Vector3d(incoming).mul(requested),
                    touchdown, course, requested, braking).speed();
            arrivalTarget = new Vector3d(target);
            arrivalTouchdown = new Vector3d(touchdown);
            arrivalParking = new Vector3d(parking);
            arrivalRequest = requested;
            arrivalSettings = settings;
            arrivalHeading = new Vector3d(incoming);
        }
        return arrivalSpeed;
    }

    double speed(
            FixedWingGuidance.Settings settings,
            Vector3d position,
            Vector3d forward,
            Vector3d target,
            double actual,
            double requested,
            double arrivalLimit,
            double braking,
            double time
    ) {
        measuredSpeed = actual;
        double elapsed = time - previousTime;
        previousTime = time;
        // dt is zero on the first call, when time stalls or goes back, and after a gap over 0.25.
        // A zero dt freezes the commanded speed for that call rather than letting it jump.
        dt = Double.isFinite(elapsed) && elapsed > 0.0 && elapsed <= 0.25 ? elapsed : 0.0;
        // Only aim updates plannedTarget, so this keeps replanning until aim records a new target.
        // The thresholds match arrivalSpeed: a request of 40 must change by more than 2.
        if (plannedTarget == null || plannedTarget.distance(target) > 0.75 || !Double.isFinite(selectedSpeed)
                || Math.abs(requested - speedRequest) > Math.max(1.0, requested * 0.05)
                || selectedSpeed < Math.min(requested, settings.performance().vr() * 1.05)) {
            selectedSpeed = FixedWingPointTurn.chooseSpeed(
                    settings, position, forward, target, actual, requested, braking);
            speedRequest = requested;
        }
        double desired = phase == Phase.FINAL ? requested : selectedSpeed;
        double distance = Math.hypot(target.x - position.x, target.z - position.z);
        // This is the highest speed from which braking still reaches arrivalLimit at the target,
        // with the current speed taken off the distance as a margin. With limit 10, braking 2,
        // distance 100 and actual 20, that is sqrt(100 + 4·80) ≈ 20.5.
        double arrivalCeiling = Math.sqrt(arrivalLimit * arrivalLimit
                + 2.0 * braking * Math.max(0.0, distance - Math.max(0.0, actual)));
        desired = Math.min(desired, arrivalCeiling);
        if (!Double.isFinite(commandedSpeed)) commandedSpeed = Math.max(requested, actual);
        // The command moves toward desired by at most braking·dt per call, so braking 2 at dt 0.05
        // allows 0.1. It is floored at min(requested, 1.05·vr), and the returned value never
        // exceeds the request.
        commandedSpeed = Math.max(
                Math.min(requested, settings.performance().vr() * 1.05),
                commandedSpeed + Math.max(-braking * dt, Math.min(braking * dt, desired - commandedSpeed)));
        return Math.min(requested, commandedSpeed);
    }

    public Vector3d aim(FixedWingGuidance.Settings settings, Vector3d position, Vector3d forward, Vector3d target, double speed, double captureRadius) {
        return aim(settings, position, forward, target, speed, captureRadius, speed);
    }

    public Vector3d aim(FixedWingGuidance.Settings settings, Vector3d position, Vector3d forward,
                        Vector3d target, double speed, double captureRadius,
                        double actualForwardSpeed) {
        // A target that moved more than 0.75 restarts planning from DIRECT and drops any turn in
        // progress.
        if (plannedTarget == null || plannedTarget.distance(target) > 0.75) {
            phase = Phase.DIRECT;
            plannedTarget = new Vector3d(target);
            pointTurn = null;
        }
        Vector3d delta = new Vector3d(target).sub(position);
        double distance = Math.hypot(delta.x, delta.z);
        double planningActual = Math.max(measuredSpeed, actualForwardSpeed);
        double radius = FixedWingGuidance.turnRadius(settings, Math.max(speed, planningActual));
        double headingError = Math.abs(FixedWingGuidance.headingError(forward, delta));
        double lookahead = Math.max(10.0, speed * 3.0);
        // Climbs use the speed-dependent climb limit, while descents and level flight use a fixed
        // 12 degrees.
        double climbLimit = delta.y > 0.0
                ? FixedWingGuidance.climbLimitRadians(settings, actualForwardSpeed) : Math.toRadians(12.0);
        double availableDistance = Math.max(1.0, distance - (phase == Phase.FINAL ? 0.0 : speed * 0.75));
        // With distance 100 and speed 20 outside final, 85 is available, and a 10-degree limit
        // becomes 9 degrees, allowing 85·tan 9° ≈ 13.5. A climb of 20 is then too steep unless
        // captureRadius is at least 20.
        boolean shortClimb = Math.abs(delta.y) > Math.max(captureRadius,
                availableDistance * Math.tan(climbLimit * (phase == Phase.FINAL ? 1.0 : 0.9)));
        boolean tightTurn = distance < 3.0 * radius && headingError > Math.toRadians(35.0);
        boolean creativeTurn = settings.directOrbit() != null && headingError > Math.toRadians(12.0);
        // Being on final but beyond the target along the course by more than captureRadius sends
        // the aircraft into a new turn.
        boolean passedFinal = phase == Phase.FINAL && new Vector3d(position).sub(target).dot(finalCourse) > captureRadius;

        // The extension starts only when no turn is in progress. A climb of 20 at a 10-degree
        // limit and speed 20 gives 20 / tan 7° + 40 ≈ 203.
        if (phase != Phase.EXTEND && pointTurn == null && shortClimb) {
            phase = Phase.EXTEND;
            extensionStart = new Vector3d(position);
            extensionHeading = horizontal(forward);
            // The angle is floored at 3 degrees so a flat climb limit cannot make the extension unbounded.
            extensionLength = Math.abs(delta.y)
                    / Math.tan(Math.max(Math.toRadians(3.0), climbLimit * 0.7))
                    + 2.0 * speed;
        }
        if (phase == Phase.EXTEND) {
            double along = new Vector3d(position).sub(extensionStart).dot(extensionHeading);
            // The required run shrinks with the remaining height change but never exceeds the
            // length fixed on entry.
            double required = Math.min(extensionLength,
                    Math.max(speed * 2.0, Math.abs(delta.y)
                            / Math.tan(Math.max(Math.toRadians(3.0), climbLimit * 0.7)) + 2.0 * speed));
            // Leave the extension early once the height change fits and the aircraft
            // is roughly aligned with the target.
            boolean directAvailable = along > speed && !shortClimb
                    && headingError < Math.toRadians(20.0)
                    && distance > speed * 2.0;
            if (directAvailable || (along >= required && !shortClimb)) {
                phase = Phase.TURN_IN;
            } else {
                // This is the cross-track offset from the extension line. Subtracting it from the
                // lookahead point steers back onto the line at the target's height.
                Vector3d cross = new Vector3d(position).sub(extensionStart).fma(-along, extensionHeading);
                cross.y = 0;
                Vector3d aim = new Vector3d(position).fma(lookahead, extensionHeading).sub(cross);
                aim.y = target.y;
                return aim;
            }
        }
        // A turn starts for a tight geometry, for any heading error over 12 degrees when
        // direct-orbit limits exist, for an overshoot on final, or on leaving the extension.
        if (pointTurn == null && (tightTurn || creativeTurn || passedFinal || phase == Phase.TURN_IN)) {
            pointTurn = new FixedWingPointTurn();
            phase = Phase.TURN_IN;
        }
        if (pointTurn != null) {
            Vector3d aim = pointTurn.aim(settings, position, forward, target, speed,
                    planningActual, measuredVelocity, dt);
            // A null aim means the turn is finished, and final then starts here on a course
            // straight at the target.
            if (aim != null) return aim;
            pointTurn = null;
            phase = Phase.FINAL;
            finalStart = new Vector3d(position);
            finalCourse = horizontal(delta);
        }
        // When roughly aligned and still outside the capture radius, the aircraft goes straight to
        // final without a turn.
        if (phase != Phase.FINAL && headingError < Math.toRadians(12.0) && distance > captureRadius) {
            phase = Phase.FINAL;
            finalStart = new Vector3d(position);
            finalCourse = horizontal(delta);
        }
        if (phase == Phase.FINAL) {
            Vector3d fromStart = new Vector3d(position).sub(finalStart);
            fromStart.y = 0;
            // fromStart is turned in place into the cross-track offset, and steering against it
            // with gain 1.5 pulls back onto the course.
            Vector3d cross = fromStart.fma(-fromStart.dot(finalCourse), finalCourse);
            Vector3d aim = new Vector3d(position).fma(lookahead, finalCourse).fma(-1.5, cross);
            // Height follows the straight line to the target, scaled by the aim point's horizontal
            // reach. A lookahead of 60 at distance 120 asks for about half the height change.
            aim.y = position.y + delta.y * Math.hypot(aim.x - position.x, aim.z - position.z) / Math.max(captureRadius, distance);
            return aim;
        }
        // This is reached in DIRECT with no other case applying, for example inside the capture
        // radius.
        return new Vector3d(target);
    }

    private static Vector3d horizontal(Vector3d vector) {
        Vector3d result = new Vector3d(vector);
        result.y = 0;
        // A vertical or zero input falls back to (0, 0, -1), so the course is never NaN.
        return result.lengthSquared() < 1e-12 ? result.set(0, 0, -1) : result.normalize();
    }
}
