/*
 * Produces go-around targets for flight path direction, nose direction and speed across three
 * phases: arrest the descent, restore airspeed, then climb. The constructor seeds speed and path
 * from the previous velocity target or the current velocity. update moves to the next phase after
 * its condition has held for 0.35 s. It drops back to arresting the descent on nose-down pitch,
 * sink or excess bank, then rate-limits speed, path and nose toward the phase's targets. pause
 * only clears that dwell timer.
 */
package ace.flight.navigation;

import java.util.Locale;

import org.joml.Vector3d;

final class FixedWingGoAround {
    enum Phase { ARREST_DESCENT, RESTORE_AIRSPEED, CLIMB }
    record Output(Vector3d path, Vector3d nose, double speed) {}

    private Phase phase = Phase.ARREST_DESCENT;
    private Vector3d path;
    private Vector3d nose;
    private double speed;
    private double settledSeconds;
    private double initialSpeed;

    FixedWingGoAround(Vector3d previousVelocityTarget, Vector3d previousNose, Vector3d velocity,
                      Vector3d forward, double requested, double vr) {
        // The previous target is used only when its speed is above 0.1.
        Vector3d seed = previousVelocityTarget != null && previousVelocityTarget.lengthSquared() > 0.01
                ? new Vector3d(previousVelocityTarget) : new Vector3d(velocity);
        double floor = Math.min(requested, vr * 1.05);
        // The starting speed lies between min(requested, 1.05 × vr) and requested.
        speed = Math.min(requested, Math.max(floor, seed.length()));
        initialSpeed = speed;
        // normalize modifies seed in place, which is harmless because speed has already been read
        // from it.
        path = seed.lengthSquared() > 0.01 ? seed.normalize() : horizontal(forward);
        nose = previousNose == null ? new Vector3d(forward) : new Vector3d(previousNose);
        nose.normalize();
    }

    FixedWingGoAround(FixedWingGoAround source) {
        phase = source.phase; path = new Vector3d(source.path); nose = new Vector3d(source.nose);
        speed = source.speed; settledSeconds = source.settledSeconds; initialSpeed = source.initialSpeed;
    }

    void pause() { settledSeconds = 0.0; }
    boolean climbing() { return phase == Phase.CLIMB; }

    String telemetry() {
        return String.format(Locale.ROOT,
                "(phase=%s,speed=%.2f,pathPitch=%.2f,nosePitch=%.2f,settled=%.2f)",
                phase.name().toLowerCase(Locale.ROOT), speed, Math.toDegrees(pitch(path)),
                Math.toDegrees(pitch(nose)), settledSeconds);
    }

    Output update(FixedWingGuidance.Settings settings, Vector3d forward, Vector3d velocity,
                  Vector3d course, Vector3d cross, double altitudeError, double relativeHeight,
                  double upY, double requested, double dt) {
        double actualPitch = pitch(forward);
        double actualForward = Math.max(0.0, velocity.dot(forward));
        double horizontalSpeed = Math.hypot(velocity.x, velocity.z);
        double gamma = Math.atan2(velocity.y, Math.max(1.0, horizontalSpeed));
        double vr = settings.performance().vr();
        double floor = Math.min(requested, vr * 1.05);
        // Recovered means pitch at or above −3°, sink no worse than 0.5, flight path angle at or
        // above −5°, and upY above cos 25°, which keeps bank within about 25°.
        boolean recovered = actualPitch >= Math.toRadians(-3.0) && velocity.y >= -0.5
                && gamma >= Math.toRadians(-5.0) && upY > Math.cos(Math.toRadians(25.0));
        if (phase != Phase.ARREST_DESCENT && (actualPitch < Math.toRadians(-5.0)
                || velocity.y < -1.0 || upY < Math.cos(Math.toRadians(35.0)))) {
            phase = Phase.ARREST_DESCENT;
            settledSeconds = 0.0;
            // The current speed becomes the new arrest-phase hold speed.
            initialSpeed = speed;
        }

        if (phase == Phase.ARREST_DESCENT) {
            settledSeconds = recovered ? settledSeconds + dt : 0.0;
            if (settledSeconds + 1.0e-9 >= 0.35) {
                phase = Phase.RESTORE_AIRSPEED;
                settledSeconds = 0.0;
            }
        } else if (phase == Phase.RESTORE_AIRSPEED) {
            // Airborne additionally requires non-negative pitch and a forward speed within 2% of
            // min(requested, 1.1 × vr).
            boolean airborne = recovered && actualPitch >= 0.0 && velocity.y >= -0.25
                    && actualForward >= Math.min(requested, vr * 1.1) * 0.98;
            settledSeconds = airborne ? settledSeconds + dt : 0.0;
            if (settledSeconds + 1.0e-9 >= 0.35) {
                phase = Phase.CLIMB;
                settledSeconds = 0.0;
            }
        }

        double desiredSpeed = switch (phase) {
            case ARREST_DESCENT -> Math.min(requested, Math.max(vr * 1.10, initialSpeed));
            case RESTORE_AIRSPEED -> Math.min(requested, vr * 1.25);
            // During the climb, speed holds its current value until the aircraft has recovered and
            // is not sinking.
            case CLIMB -> recovered && velocity.y >= 0.0 ? requested : speed;
        };
        double rate = phase == Phase.ARREST_DESCENT ? 1.0 : 2.0;
        // Speed rises at 1 per second while arresting the descent and at 2 per second otherwise.
        // It falls at 1 per second and always stays within [floor, requested].
        speed = clamp(speed + clamp(desiredSpeed - speed, -dt, rate * dt), floor, requested);

        double climb = FixedWingGuidance.climbLimitRadians(settings, actualForward);
        // Climb pitch aims at the altitude error over roughly 3 s of travel, with a minimum of 12,
        // and is capped by the climb limit. For example, an error of 30 at speed 40 gives
        // atan(30/120) ≈ 14°.
        double desiredPitch = phase == Phase.CLIMB
                ? Math.min(climb, Math.atan2(Math.max(0.0, altitudeError),
                        Math.max(12.0, 3.0 * Math.max(speed, horizontalSpeed))))
                : 0.0;
        // The aim point lies ahead along the course, offset back across the cross-track error, so
        // the heading converges on the centerline within 10°.
        Vector3d heading = FixedWingGuidance.steer(course, new Vector3d(course)
                .mul(Math.max(12.0, speed * 3.0)).sub(cross), Math.toRadians(10.0));
        double timeToGround = velocity.y < -0.25 ? Math.max(0.0, relativeHeight) / -velocity.y
                : Double.POSITIVE_INFINITY;
        // Turning is faster when the ground is less than 3 s away at the current sink rate.
        double directionRate = Math.toRadians(timeToGround < 3.0 ? 45.0 : 25.0);
        path = rotateToward(path, withPitch(heading, desiredPitch), directionRate * dt);
        // While the descent is being arrested, the lift path asks for up to 8° of climb even
        // though the path target stays level.
        Vector3d liftPath = withPitch(heading,
                phase == Phase.ARREST_DESCENT ? Math.min(climb, Math.toRadians(8.0)) : desiredPitch);
        Vector3d desiredNose = FixedWingGuidance.flightPathFeedback(settings, liftPath,
                forward, velocity, actualForward);
        nose = rotateToward(nose, desiredNose, Math.toRadians(
                timeToGround < 3.0 ? 45.0 : 30.0) * dt);
        // The rotation fraction runs from 0 at v1 to 1 at vr. For example, v1 30, vr 40 and a
        // forward speed of 35 give 0.5, which allows 4° above the climb limit.
        double rotation = clamp((actualForward - settings.performance().v1())
                / Math.max(0.1, vr - settings.performance().v1()), 0.0, 1.0);
        double maximumPitch = climb + Math.toRadians(8.0) * rotation;
        if (pitch(nose) > maximumPitch) nose = withPitch(horizontal(nose), maximumPitch);
        return new Output(new Vector3d(path), new Vector3d(nose), speed);
    }

    /**
     * The angle comes from the dot product, so both inputs are treated as unit vectors. The result
     * is a copy of to when it is within maximum, and otherwise from rotated by maximum about from
     * × to.
     */
    static Vector3d rotateToward(Vector3d from, Vector3d to, double maximum) {
        double dot = clamp(from.dot(to), -1.0, 1.0);
        double angle = Math.acos(dot);
        if (angle <= maximum || angle < 1.0e-9) return new Vector3d(to);
        if (maximum <= 0.0) return new Vector3d(from);
        Vector3d axis = new Vector3d(from).cross(to);
        // Antiparallel vectors: fall back to a horizontal axis
        if (axis.lengthSquared() < 1.0e-12) {
            axis = new Vector3d(from).cross(new Vector3d(0.0, 1.0, 0.0));
            if (axis.lengthSquared() < 1.0e-12) axis.set(1.0, 0.0, 0.0);
        }
        return new Vector3d(from).rotateAxis(maximum, axis.normalize().x, axis.y, axis.z).normalize();
    }

    private static Vector3d horizontal(Vector3d value) {
        Vector3d result = new Vector3d(value.x, 0.0, value.z);
        // A vector with no horizontal part falls back to +x.
        return result.lengthSquared() > 1.0e-9 ? result.normalize() : result.set(1.0, 0.0, 0.0);
    }
    /**
     * Returns a unit vector whose pitch is the given angle along the heading's horizontal
     * direction.
     */
    private static Vector3d withPitch(Vector3d heading, double pitch) {
        Vector3d result = horizontal(heading).mul(Math.cos(pitch));
        result.y = Math.sin(pitch);
        return result;
    }
    private static double pitch(Vector3d value) { return Math.atan2(value.y, Math.hypot(value.x, value.z)); }
    private static double clamp(double value, double lo, double hi) { return Math.max(lo, Math.min(hi, value)); }
}
