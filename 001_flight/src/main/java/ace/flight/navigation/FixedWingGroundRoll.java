/*
 * Guides a roll-out along a straight, level ground leg from a start point to a target. canEnter
 * decides whether the vehicle is level, on the leg and aligned enough to begin. update then
 * produces a speed profile that brakes to a stop at the target, a steering direction back onto the
 * centerline, and a dwell timer driven by physics time that signals completion. Overrunning the
 * target by more than the arrival tolerance latches overrun, after which the commanded speed is
 * zero and the direction is straight along the course.
 */
package ace.flight.navigation;

import org.joml.Vector3d;

final class FixedWingGroundRoll {
    private final Vector3d start, target, course;
    private boolean overrun;
    private double settledSeconds;
    private double previousTime = Double.NaN;

    FixedWingGroundRoll(Vector3d start, Vector3d target, Vector3d forward) {
        this.start = new Vector3d(start);
        this.target = new Vector3d(target);
        // The course is horizontal. It falls back to the forward vector, and then to −z, whenever
        // the previous choice has no horizontal length.
        course = new Vector3d(target).sub(start);
        course.y = 0.0;
        if (course.lengthSquared() < 1.0e-9) course.set(forward);
        course.y = 0.0;
        if (course.lengthSquared() < 1.0e-9) course.set(0.0, 0.0, -1.0);
        course.normalize();
    }

    FixedWingGroundRoll(FixedWingGroundRoll source) {
        start = new Vector3d(source.start); target = new Vector3d(source.target);
        course = new Vector3d(source.course); overrun = source.overrun;
        settledSeconds = source.settledSeconds; previousTime = source.previousTime;
    }

    static boolean canEnter(Vector3d start,
                            Vector3d target,
                            Vector3d position,
                            Vector3d forward,
                            Vector3d velocity,
                            double tolerance) {
        Vector3d leg = new Vector3d(target).sub(start);
        leg.y = 0.0;
        double length = leg.length();
        // The leg is rejected when it is shorter than tolerance or sloped, when the vehicle is off
        // the leg's height or sinking faster than 1, or when its nose is pitched beyond 15°.
        if (length < tolerance
                || Math.abs(target.y - start.y) > tolerance
                || Math.abs(position.y - start.y) > tolerance
                || Math.abs(velocity.y) > 1.0
                || Math.abs(forward.y) > Math.sin(Math.toRadians(15.0))) {
            return false;
        }
        leg.div(length);
        Vector3d relative = new Vector3d(position).sub(start);
        relative.y = 0.0;
        double along = relative.dot(leg);
        // fma removes the along-leg part from relative, leaving the perpendicular offset.
        double cross = relative.fma(-along, leg).length();
        // Velocity heading is ignored below a horizontal speed of 1, where its direction is
        // unreliable.
        boolean alignedVelocity = Math.hypot(velocity.x, velocity.z) < 1.0
                || Math.abs(FixedWingGuidance.headingError(velocity, leg)) < Math.toRadians(25.0);
        return alignedVelocity
                && along >= -tolerance
                && along <= length + tolerance
                && cross <= 2.0 * tolerance
                && Math.abs(FixedWingGuidance.headingError(forward, leg)) < Math.toRadians(25.0);
    }

    boolean stillOnLeg(Vector3d position, Vector3d velocity, double tolerance) {
        // Checks only height against the start and vertical speed, not position along the leg.
        return Math.abs(position.y - start.y) <= tolerance && Math.abs(velocity.y) <= 2.0;
    }
    String stage() { return overrun ? "ground_overrun" : "ground_roll"; }

    record Plan(Vector3d direction, double speed, double distance, double approachSpeed,
                double deceleration, double responseDistance, double stoppingDistance,
                boolean braking, boolean positionReached, boolean speedReached, boolean settled,
                boolean complete, int dwellTicks) {}

    Plan update(NavigationVehicleStateSnapshot vehicle, double cruiseSpeed, double kp,
                NavigationRouteFollower.Constants constants, boolean attitudeSettled) {
        Vector3d position = new Vector3d(vehicle.positionX(), vehicle.positionY(), vehicle.positionZ());
        Vector3d velocity = new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ());
        Vector3d delta = new Vector3d(target).sub(position);
        double remaining = delta.dot(course);
        double distance = delta.length();
        // Nothing in this class clears overrun once it is set.
        if (remaining < -constants.arrivalPositionTolerance()) overrun = true;
        double approach = Math.max(0.0, velocity.dot(course));
        double deceleration = NavigationRouteFollower.availableBrakingDeceleration(
                cruiseSpeed, kp, constants.maximumBrakingDeceleration());
        // The response distance is covered while the proportional loop reacts, and it is infinite
        // when kp is not positive.
        double response = kp > 0.0 ? approach / kp : Double.POSITIVE_INFINITY;
        double stopping = deceleration > 0.0
                ? response + approach * approach / (2.0 * deceleration)
                : Double.POSITIVE_INFINITY;
        boolean positionReached = distance <= 10.0;
        boolean speedReached = vehicle.worldSpeed() <= constants.arrivalSpeedTolerance();
        double speed = 0.0;
        // For example, a deceleration of 2 with remaining 50 and response 10 gives sqrt(160) ≈
        // 12.6. The command takes the lowest of that value, kp × remaining and cruise.
        if (!overrun && !positionReached && remaining > 0.0 && deceleration > 0.0) {
            speed = Math.min(cruiseSpeed, Math.min(kp * remaining,
                    Math.sqrt(2.0 * deceleration * Math.max(0.0, remaining - response))));
        }
        Vector3d cross = new Vector3d(position).sub(start);
        cross.y = 0.0;
        cross.fma(-cross.dot(course), course);
        Vector3d aim = new Vector3d(course).mul(Math.max(5.0, approach * 1.5)).sub(cross);
        // Steering toward the centerline is dropped after an overrun or inside the capture radius,
        // so the direction stays on the course line there.
        Vector3d direction = overrun || remaining < constants.captureRadius()
                ? new Vector3d(course) : FixedWingGuidance.steer(course, aim, Math.toRadians(10.0));
        boolean settled = positionReached && speedReached && attitudeSettled;
        double time = vehicle.physicsTimeSeconds();
        // The step comes from physics time. The first call sees 0, and a backward step or a gap
        // over 0.25 s restarts the dwell.
        double dt = Double.isFinite(previousTime) && time >= 0.0 ? time - previousTime : 0.0;
        previousTime = time;
        if (!settled || dt < 0.0 || dt > 0.25) settledSeconds = 0.0;
        else if (dt > 0.0) settledSeconds += dt;
        // Convert settled time to ticks at 20 ticks per second
        int dwell = (int) Math.floor((settledSeconds + 1.0e-8) * 20.0);
        // Braking is reported whenever the command is below cruise. Completion needs the settled
        // conditions to hold for the configured number of dwell ticks.
        return new Plan(direction, speed, distance, approach, deceleration, response, stopping,
                speed < cruiseSpeed - 1.0e-9, positionReached, speedReached, attitudeSettled,
                settled && dwell >= constants.dwellTicks(), dwell);
    }
}
