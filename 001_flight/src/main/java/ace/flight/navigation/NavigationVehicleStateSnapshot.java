package ace.flight.navigation;

import java.util.UUID;

/**
 * Immutable sample of the vehicle a flight computer controls, taken on the physics thread:
 * world position, world velocity, orientation (body to world), body-frame angular velocity, the
 * physics clock and the nanoTime it was sampled at. An unavailable snapshot carries zeros.
 */
public record NavigationVehicleStateSnapshot(
        boolean available,
        UUID structureId,
        String dimensionId,
        double positionX,
        double positionY,
        double positionZ,
        double worldVelocityX,
        double worldVelocityY,
        double worldVelocityZ,
        double quaternionX,
        double quaternionY,
        double quaternionZ,
        double quaternionW,
        double bodyAngularVelocityX,
        double bodyAngularVelocityY,
        double bodyAngularVelocityZ,
        double physicsTimeSeconds,
        long sampledNanos
) {
    /**
     * An available snapshot must hold finite values and a usable orientation; physicsTimeSeconds
     * may be negative, meaning the physics clock is unknown.
     */
    public NavigationVehicleStateSnapshot {
        // Only available snapshots are checked, so an unavailable one may carry anything.
        if (available) {
            for (double value : new double[] {
                    positionX, positionY, positionZ, worldVelocityX, worldVelocityY, worldVelocityZ,
                    quaternionX, quaternionY, quaternionZ, quaternionW,
                    bodyAngularVelocityX, bodyAngularVelocityY, bodyAngularVelocityZ
            }) {
                if (!Double.isFinite(value)) {
                    throw new IllegalArgumentException("non-finite vehicle state");
                }
            }
            // This is the squared length, so the quaternion need not be normalized. Only a norm
            // below about 1e-6 is rejected; (0, 0, 0, 1e-7) squares to 1e-14 and fails.
            double length = quaternionX * quaternionX + quaternionY * quaternionY
                    + quaternionZ * quaternionZ + quaternionW * quaternionW;
            if (length < 1.0e-12) {
                throw new IllegalArgumentException("invalid vehicle orientation");
            }
        }
    }

    public static NavigationVehicleStateSnapshot unavailable() {
        // Identity orientation (w = 1) and physics time -1, which marks the clock as unknown.
        return new NavigationVehicleStateSnapshot(false, null, null, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, -1.0, 0L);
    }

    public double worldSpeed() {
        return Math.sqrt(worldVelocityX * worldVelocityX + worldVelocityY * worldVelocityY
                + worldVelocityZ * worldVelocityZ);
    }

    /** Available and sampled no more than maxAgeNanos before now (and not after it). */
    public boolean isFreshAt(long nowNanos, long maxAgeNanos) {
        // Ages are taken by subtraction, which keeps nanoTime readings comparable even across
        // wraparound. Example: sampled at 1000, now 1500: fresh for maxAgeNanos 500, stale for
        // 499. A sample stamped after now is never fresh.
        long age = nowNanos - sampledNanos;
        return available && age >= 0L && age <= maxAgeNanos;
    }
}
