package ace.flight.physics;

import org.joml.Vector3d;

/**
 * Prediction of a Synaxis compact flap's own force law, so the allocator can plan with flaps that
 * Synaxis drives and applies natively. Nothing here applies force.
 */
public final class SynaxisFlapAerodynamics {
    private SynaxisFlapAerodynamics() {
    }

    /**
     * The flap's configured lift and drag gains. The legacy law is linear in velocity; the current
     * one scales the same terms by speed, giving a v·|v| law.
     */
    public record Sample(double lift, double drag, boolean legacyAerodynamics) {
        /**
         * Force on the flap moving at pointVelocity with the given normal: the lift gain pushes
         * against the normal part of the motion and the drag gain against the whole motion.
         * Non-finite input or gains give zero.
         */
        public Vector3d force(Vector3d normal, Vector3d pointVelocity) {
            if (normal == null || pointVelocity == null || !normal.isFinite() || !pointVelocity.isFinite()
                    || !Double.isFinite(lift) || !Double.isFinite(drag)
                    || normal.lengthSquared() < 1.0e-12) {
                return new Vector3d();
            }
            // Normalised so the length of the normal does not scale the lift.
            Vector3d unit = new Vector3d(normal).normalize();
            // Example with normal (0,1,0), velocity (0,2,0), lift 1 and drag 0: legacy gives
            // (0,−2,0) and current gives (0,−4,0).
            double scale = legacyAerodynamics ? 1.0 : pointVelocity.length();
            return unit.mul(-lift * unit.dot(pointVelocity) * scale)
                    .fma(-drag * scale, pointVelocity);
        }
    }
}
