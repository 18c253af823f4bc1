/*
 * Moves a stored pitch toward the requested target at a capped rate, timing each step from
 * simulation time or the system clock.
 */
package ace.flight.navigation;

/** Rate-limits the pitch target during the takeoff transition. */
final class FixedWingTakeoffTransition {
    private double pitch; private double physicalTime = Double.NaN; private long sampleNanos;
    FixedWingTakeoffTransition() {}
    FixedWingTakeoffTransition(FixedWingTakeoffTransition source) {
        pitch = source.pitch; physicalTime = source.physicalTime; sampleNanos = source.sampleNanos;
    }
    double pitch(double target, double elapsed, long nowNanos) {
        double dt;
        // Non-negative elapsed times use simulation time and negative ones the nanosecond clock; a
        // switch between them, or the first call while physicalTime is NaN, gives dt 0.
        if (elapsed >= 0d && physicalTime >= 0d) dt = elapsed - physicalTime;
        else if (elapsed < 0d && physicalTime < 0d) dt = (nowNanos - sampleNanos) * 1.0e-9;
        else dt = 0d;
        if (!Double.isFinite(dt) || dt < 0d || dt > .25d) dt = 0d;
        physicalTime = elapsed; sampleNanos = nowNanos;
        // Rises at most 8°/s and falls at most 12°/s.
        pitch += Math.max(-Math.toRadians(12d) * dt, Math.min(Math.toRadians(8d) * dt, target - pitch));
        return pitch;
    }
    void limitPitch(double limit) { pitch = Math.min(pitch, limit); }
}
