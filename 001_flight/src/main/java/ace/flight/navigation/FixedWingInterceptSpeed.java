/*
 * Picks the speed at which to fly a runway intercept by scoring candidate speeds on estimated time
 * to reach the approach gate. It slows down only when the route needs a large turn and the saving
 * is clear. Each score includes a deceleration leg, an approach geometry planned for that speed,
 * and a previewed path to the gate.
 */
package ace.flight.navigation;

import org.joml.Vector3d;

final class FixedWingInterceptSpeed {
    /**
     * speed is the chosen value, score is its cost in seconds, and requestedScore is the cost of
     * simply keeping the requested speed.
     */
    record Choice(double speed, double score, double requestedScore) {
    }

    private record Cost(double score, double turnRadians) {
    }

    private FixedWingInterceptSpeed() {
    }

    static Choice choose(
        FixedWingGuidance.Settings settings,
        Vector3d position,
        Vector3d forward,
        Vector3d velocity,
        Vector3d centerline,
        Vector3d runwayDirection,
        double requestedSpeed,
        double deceleration
    ) {
        // Candidates never go below 1.2·vr, or below the requested speed when that is lower.
        double floor = Math.min(requestedSpeed, settings.performance().vr() * 1.2);
        Cost defaultCost = cost(
            settings,
            position,
            forward,
            velocity,
            centerline,
            runwayDirection,
            requestedSpeed,
            requestedSpeed,
            deceleration
        );
        double requested = defaultCost.score();
        // Routes needing less than 60° of turning keep the requested speed without trying the
        // slower candidates.
        if (defaultCost.turnRadians() < Math.toRadians(60.0)) {
            return new Choice(requestedSpeed, requested, requested);
        }

        double best = requested;
        double bestSpeed = requestedSpeed;
        // The 0.0 fraction always evaluates the floor speed itself.
        for (double fraction : new double[] {0.85, 0.70, 0.55, 0.40, 0.0}) {
            double candidate = Math.max(floor, requestedSpeed * fraction);
            double score = cost(
                settings,
                position,
                forward,
                velocity,
                centerline,
                runwayDirection,
                candidate,
                requestedSpeed,
                deceleration
            ).score();
            if (score < best) {
                best = score;
                bestSpeed = candidate;
            }
        }
        // A slower speed wins only when it saves more than 5 or 10% of the requested score. For a
        // requested score of 80 the threshold is 8, so a best score of 70 is taken and 75 is not.
        return requested - best > Math.max(5.0, requested * 0.10)
            ? new Choice(bestSpeed, best, requested)
            : new Choice(requestedSpeed, requested, requested);
    }

    private static Cost cost(
        FixedWingGuidance.Settings settings,
        Vector3d position,
        Vector3d forward,
        Vector3d velocity,
        Vector3d centerline,
        Vector3d runwayDirection,
        double candidateSpeed,
        double requestedSpeed,
        double deceleration
    ) {
        double currentSpeed = Math.hypot(velocity.x, velocity.z);
        // Slowing from current to candidate speed at constant deceleration covers (v²−c²)/(2a),
        // plus one extra second at current speed. From 60 to 40 at 2 this gives 500 + 60 = 560
        // units and 10 + 1 = 11 seconds.
        double adjustmentDistance = Math.max(
            0.0,
            currentSpeed * currentSpeed - candidateSpeed * candidateSpeed
        ) / (2.0 * deceleration);
        double adjustmentTime = Math.max(0.0, currentSpeed - candidateSpeed) / deceleration;
        if (adjustmentTime > 0.0) {
            adjustmentDistance += currentSpeed;
            adjustmentTime += 1.0;
        }

        Vector3d motionDirection = new Vector3d(velocity.x, 0.0, velocity.z);
        if (motionDirection.lengthSquared() < 1e-9) motionDirection.set(forward.x, 0.0, forward.z);
        motionDirection.normalize();
        // The route is planned from where the slowdown ends, projected along the horizontal motion
        // or along forward when nearly stopped.
        Vector3d start = new Vector3d(position).fma(adjustmentDistance, motionDirection);

        FixedWingApproachGeometry geometry = FixedWingApproachGeometry.plan(
            settings,
            candidateSpeed,
            Math.min(candidateSpeed, settings.performance().vr()),
            deceleration
        );
        // The gate sits gateDistance before the centerline point against the runway direction,
        // raised by the approach height.
        Vector3d gate = new Vector3d(centerline).fma(-geometry.gateDistance(), runwayDirection);
        gate.y += settings.approachHeight();
        FixedWingRunwayIntercept.Preview route = FixedWingRunwayIntercept.preview(
            settings,
            start,
            forward,
            gate,
            runwayDirection,
            geometry.radius(),
            candidateSpeed
        );
        double flightDistance = route.length() + geometry.stabilizationLength();
        double totalDistance = adjustmentDistance + flightDistance;
        double flightTime = flightDistance / Math.max(1.0, candidateSpeed);
        // Flight time plus adjustment time, plus a half-weighted term for total distance at the
        // requested speed, so that much longer routes still cost more.
        double score = adjustmentTime + flightTime
            + 0.50 * totalDistance / Math.max(1.0, requestedSpeed);
        return new Cost(score, route.turnRadians());
    }
}
