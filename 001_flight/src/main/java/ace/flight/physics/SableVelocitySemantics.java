/*
 * Derives the linear velocity a controller should treat as current, and predicts the impulse that
 * gravity and universal drag apply over one physics step, so actuator force can be sized to reach
 * a requested net force. The public entry points read the raw velocity from the weld snapshot when
 * one exists, otherwise from the rigid-body handle, and fetch the level's gravity and drag. They
 * then defer to package-private overloads that work on plain vectors. LinearEnvironmentStep
 * carries the prediction and converts a requested net force into the actuator force that produces
 * it after the environment impulse and implicit damping.
 */
package ace.flight.physics;

import ace.flight.compat.weld.WeldPhysicsSnapshot;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Velocity and environment-impulse helpers for controlling Sable rigid bodies. */
public final class SableVelocitySemantics {
    /**
     * Fraction of one step's gravity velocity change removed from the raw velocity when forming
     * the control velocity.
     */
    static final double PHASE_GRAVITY_FACTOR = 0.47619047619047616;

    /**
     * Passed as fallback values to the level's gravity and drag lookups.
     */
    private static final double FALLBACK_GRAVITY_MAGNITUDE = 10.0;
    private static final double FALLBACK_UNIVERSAL_DRAG = 0.0;
    /**
     * Lower bound on 1 + drag * dt; below it the drag term is dropped rather than dividing by a
     * near-zero or negative value.
     */
    private static final double MIN_DAMPING_DENOMINATOR = 1.0e-9;

    private SableVelocitySemantics() {
    }

    public static Vector3d controlLinearVelocityWorld(
            Object subLevel,
            RigidBodyHandle handle,
            double physicsDeltaSeconds
    ) throws Exception {
        WeldPhysicsSnapshot weldSnapshot = WeldPhysicsSnapshot.current(subLevel);
        Vector3d rawLinearVelocity = weldSnapshot != null
                ? weldSnapshot.rawVelocity()
                : handle.getLinearVelocity(new Vector3d());
        Vector3d gravityWorld = FlightPhysicsController.getGravityWorld(subLevel, FALLBACK_GRAVITY_MAGNITUDE);
        return controlLinearVelocityWorld(rawLinearVelocity, gravityWorld, physicsDeltaSeconds);
    }

    /**
     * Subtracts PHASE_GRAVITY_FACTOR * dt * gravity from a copy of the raw velocity; with gravity
     * (0,-10,0) and dt 0.05, the y component rises by PHASE_GRAVITY_FACTOR * 0.5. Invalid gravity,
     * a non-finite velocity or a non-positive dt returns the unchanged copy.
     */
    static Vector3d controlLinearVelocityWorld(
            Vector3dc rawLinearVelocity,
            Vector3dc gravityWorld,
            double physicsDeltaSeconds
    ) {
        Vector3d controlLinearVelocity = new Vector3d(rawLinearVelocity);
        if (!isFinite(controlLinearVelocity)
                || gravityWorld == null
                || !isFinite(gravityWorld)
                || !Double.isFinite(physicsDeltaSeconds)
                || physicsDeltaSeconds <= 0.0) {
            return controlLinearVelocity;
        }
        return controlLinearVelocity.fma(-PHASE_GRAVITY_FACTOR * physicsDeltaSeconds, gravityWorld);
    }

    public static LinearEnvironmentStep predictLinearEnvironmentStep(
            Object subLevel,
            RigidBodyHandle handle,
            double mass,
            double physicsDeltaSeconds
    ) {
        // Any failure while reading the snapshot, handle or level values yields the neutral step
        // instead of propagating.
        try {
            WeldPhysicsSnapshot weldSnapshot = WeldPhysicsSnapshot.current(subLevel);
            Vector3d rawLinearVelocity = weldSnapshot != null
                    ? weldSnapshot.rawVelocity()
                    : handle.getLinearVelocity(new Vector3d());
            Vector3d gravityWorld = FlightPhysicsController.getGravityWorld(subLevel, FALLBACK_GRAVITY_MAGNITUDE);
            double universalDrag = FlightPhysicsController.getUniversalDrag(subLevel, FALLBACK_UNIVERSAL_DRAG);
            return predictLinearEnvironmentStep(
                    rawLinearVelocity,
                    gravityWorld,
                    mass,
                    universalDrag,
                    physicsDeltaSeconds
            );
        } catch (Throwable ignored) {
            return LinearEnvironmentStep.none();
        }
    }

    static LinearEnvironmentStep predictLinearEnvironmentStep(
            Vector3dc rawLinearVelocity,
            Vector3dc gravityWorld,
            double mass,
            double universalDrag,
            double physicsDeltaSeconds
    ) {
        // Without a usable mass or step, the neutral step is returned: no drag, denominator 1 and
        // zero impulse.
        if (!Double.isFinite(mass)
                || mass <= 0.0
                || !Double.isFinite(physicsDeltaSeconds)
                || physicsDeltaSeconds <= 0.0) {
            return LinearEnvironmentStep.none();
        }

        // Non-finite or missing gravity becomes zero, so drag alone can still be predicted.
        Vector3d safeGravity = gravityWorld == null || !isFinite(gravityWorld)
                ? new Vector3d()
                : new Vector3d(gravityWorld);
        boolean rawVelocityValid = rawLinearVelocity != null && isFinite(rawLinearVelocity);
        // Drag needs a valid raw velocity to act on, so an invalid velocity also disables drag.
        double safeDrag = rawVelocityValid && Double.isFinite(universalDrag)
                ? universalDrag
                : FALLBACK_UNIVERSAL_DRAG;
        // Drag is treated implicitly over the step, so impulses are scaled by 1 / (1 + drag * dt).
        double dampingDenominator = 1.0 + safeDrag * physicsDeltaSeconds;
        // Drag negative enough to make the denominator non-positive or non-finite falls back to no
        // drag.
        if (!Double.isFinite(dampingDenominator) || dampingDenominator <= MIN_DAMPING_DENOMINATOR) {
            safeDrag = FALLBACK_UNIVERSAL_DRAG;
            dampingDenominator = 1.0;
        }

        // Gravity impulse for this step, minus the drag impulse on the raw velocity, then damped.
        Vector3d environmentImpulse = safeGravity.mul(mass * physicsDeltaSeconds);
        // safeDrag is nonzero only when rawLinearVelocity passed the null and finite checks, so it
        // can be read here.
        if (safeDrag != 0.0) {
            environmentImpulse.fma(-mass * safeDrag * physicsDeltaSeconds, rawLinearVelocity);
        }
        // Example: mass 2, gravity (0,-10,0), dt 0.1, drag 0.5 and velocity (4,0,0) give (0,-2,0)
        // plus (-0.4,0,0); divided by 1.05, that is about (-0.381,-1.905,0).
        environmentImpulse.div(dampingDenominator);
        return new LinearEnvironmentStep(safeDrag, dampingDenominator, environmentImpulse);
    }

    /** Projects a body-space impulse onto the controlled axes, optionally adding its share along one more direction. */
    public static Vector3d projectOntoControlledBodySubspace(
            Vector3dc environmentImpulseBody,
            boolean controlBodyX,
            boolean controlBodyY,
            boolean controlBodyZ,
            Vector3dc supplementaryControlledImpulseBody
    ) {
        // Keeps the impulse components on the controlled axes. If a supplementary direction is
        // given, its controlled components are removed, and the uncontrolled remainder of the
        // impulse is projected onto it and added. Example: impulse (1,2,3) with X controlled and
        // supplement (5,0,1) gives a supplement of (0,0,1) and a remainder of (0,2,3), so the
        // amount is 3 and the result is (1,0,3).
        if (environmentImpulseBody == null || !isFinite(environmentImpulseBody)) {
            return new Vector3d();
        }
        Vector3d projected = new Vector3d(
                controlBodyX ? environmentImpulseBody.x() : 0.0,
                controlBodyY ? environmentImpulseBody.y() : 0.0,
                controlBodyZ ? environmentImpulseBody.z() : 0.0
        );
        if (supplementaryControlledImpulseBody == null || !isFinite(supplementaryControlledImpulseBody)) {
            return projected;
        }

        Vector3d supplement = new Vector3d(supplementaryControlledImpulseBody);
        if (controlBodyX) {
            supplement.x = 0.0;
        }
        if (controlBodyY) {
            supplement.y = 0.0;
        }
        if (controlBodyZ) {
            supplement.z = 0.0;
        }
        double normSquared = supplement.lengthSquared();
        // A supplement that lies entirely in the controlled axes leaves nothing to add.
        if (!Double.isFinite(normSquared) || normSquared <= 1.0e-18) {
            return projected;
        }

        Vector3d unresolved = new Vector3d(environmentImpulseBody).sub(projected);
        double amount = unresolved.dot(supplement) / normSquared;
        return projected.fma(amount, supplement);
    }

    public record LinearEnvironmentStep(
            double universalDrag,
            double dampingDenominator,
            Vector3d environmentImpulse
    ) {
        /**
         * Copies the impulse and replaces null with zero so the record owns its vector; the
         * accessor returns a further copy, so callers cannot alter the stored one.
         */
        public LinearEnvironmentStep {
            environmentImpulse = environmentImpulse == null ? new Vector3d() : new Vector3d(environmentImpulse);
        }

        public static LinearEnvironmentStep none() {
            return new LinearEnvironmentStep(0.0, 1.0, new Vector3d());
        }

        public Vector3d environmentImpulse() {
            return new Vector3d(environmentImpulse);
        }

        /**
         * Net force obtained per unit of actuator force after implicit damping.
         */
        public double actuatorToNetForceScale() {
            return 1.0 / dampingDenominator;
        }

        /**
         * Inverts net = actuator / denominator + impulse / dt, giving (net - impulse / dt) *
         * denominator. Invalid inputs return a copy of the requested force, or zero when it is
         * null.
         */
        public Vector3d requiredActuatorForce(
                Vector3dc requestedNetForce,
                Vector3dc environmentImpulseInFrame,
                double physicsDeltaSeconds
        ) {
            if (requestedNetForce == null
                    || !isFinite(requestedNetForce)
                    || environmentImpulseInFrame == null
                    || !isFinite(environmentImpulseInFrame)
                    || !Double.isFinite(physicsDeltaSeconds)
                    || physicsDeltaSeconds <= 0.0) {
                return requestedNetForce == null ? new Vector3d() : new Vector3d(requestedNetForce);
            }
            return new Vector3d(requestedNetForce)
                    .fma(-1.0 / physicsDeltaSeconds, environmentImpulseInFrame)
                    .mul(dampingDenominator);
        }
    }

    /**
     * Null is not handled here; callers check for it first.
     */
    private static boolean isFinite(Vector3dc vector) {
        return Double.isFinite(vector.x())
                && Double.isFinite(vector.y())
                && Double.isFinite(vector.z());
    }
}
