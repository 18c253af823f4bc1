/*
 * Smooths the bank limit and feed-forward turn while orbiting a waypoint. advance must run first
 * each step: it sets the elapsed time that bankLimit and feedForward use, and it clears the
 * smoothing when the center or waypoint changes or the clock jumps. bankLimit keeps some bank in
 * reserve while height is badly off, and feedForward slews and limits the commanded bank.
 */
package ace.flight.navigation;

import org.joml.Vector3d;

final class FixedWingOrbitTransition {
	private static final double BANK_SLEW = Math.toRadians(20.0);
	private static final double RESPONSE_SECONDS = 0.5;
	private Vector3d centerAnchor;
	private int waypoint = -1;
	private double physicalTime = Double.NaN;
	private long sampleNanos;
	/**
	 * heightReserve is in degrees, with NaN meaning it is not set yet; turnBank is the smoothed
	 * bank in radians.
	 */
	private double elapsed, heightReserve = Double.NaN, turnBank;
	private boolean heightRecovering;

	FixedWingOrbitTransition() {}

	FixedWingOrbitTransition(FixedWingOrbitTransition source) {
		centerAnchor = source.centerAnchor == null ? null : new Vector3d(source.centerAnchor);
		waypoint = source.waypoint;
		physicalTime = source.physicalTime;
		sampleNanos = source.sampleNanos;
		elapsed = source.elapsed;
		heightRecovering = source.heightRecovering;
		heightReserve = source.heightReserve;
		turnBank = source.turnBank;
	}

	void advance(double physicalSeconds, long nanoTime, Vector3d center, int waypointIndex, double resetDistance) {
		boolean changed = centerAnchor == null || waypoint != waypointIndex
				|| center.distanceSquared(centerAnchor) > resetDistance * resetDistance;
		// Same clock rule as the physical/nanosecond pair: a mixed or first sample gives NaN, and
		// that forces a reset.
		double dt = Double.isNaN(physicalTime) || physicalSeconds < 0.0 || physicalTime < 0.0
				? physicalSeconds < 0.0 && physicalTime < 0.0 ? (nanoTime - sampleNanos) * 1.0e-9 : Double.NaN
				: physicalSeconds - physicalTime;
		if (changed || Double.isNaN(dt) || dt < 0.0 || dt > 0.25) {
			centerAnchor = new Vector3d(center);
			waypoint = waypointIndex;
			heightRecovering = false;
			heightReserve = Double.NaN;
			resetTurn();
			dt = 0.0;
		}
		physicalTime = physicalSeconds;
		sampleNanos = nanoTime;
		elapsed = dt;
	}

	double bankLimit(double preferredDegrees, double heightError, double captureTolerance) {
		double error = Math.abs(heightError);
		double releaseTolerance = captureTolerance * 0.6;
		if (error > captureTolerance) {
			heightRecovering = true;
		} else if (error < releaseTolerance) {
			heightRecovering = false;
		}
		// Hysteresis: recovery starts above captureTolerance and ends below 60% of it. With
		// tolerance 10 and error 15, fraction = 9/24 = 0.375, so the reserve is about 4.7°.
		double fraction = heightRecovering
				? clamp((error - releaseTolerance) / (captureTolerance * 3.0 - releaseTolerance), 0.0, 1.0) : 0.0;
		double targetReserve = 15.0 * fraction * fraction * (3.0 - 2.0 * fraction);
		heightReserve = Double.isNaN(heightReserve) ? targetReserve
				: approach(heightReserve, targetReserve, 8.0, elapsed);
		// The reserve is reached at no more than 8° per second and lowers a 45° ceiling.
		return Math.min(preferredDegrees, 45.0 - heightReserve);
	}

	FixedWingGuidance.OrbitFeedForward feedForward(
			FixedWingGuidance.OrbitFeedForward desired, FixedWingGuidance.Settings settings, double speed) {
		if (speed < 1.0) {
			resetTurn();
			return FixedWingGuidance.OrbitFeedForward.NONE;
		}
		turnBank = approach(turnBank, desired.bankRadians(), BANK_SLEW, elapsed);
		double limit = FixedWingGuidance.bankLimitRadians(settings, speed);
		// Caps the bank where its tangent is 70% of the tangent of the guidance limit.
		limit = Math.atan(0.7 * Math.tan(limit));
		turnBank = clamp(turnBank, -limit, limit);
		if (settings.directOrbit() != null) {
			return new FixedWingGuidance.OrbitFeedForward(desired.turnRateWorldY(), turnBank);
		}
		if (turnBank == 0.0) return FixedWingGuidance.OrbitFeedForward.NONE;
		// Turn rate from a coordinated turn at the smoothed bank, with the same sign as the bank
		// formula in the entry blend.
		return new FixedWingGuidance.OrbitFeedForward(-settings.gravity() * Math.tan(turnBank) / speed, turnBank);
	}

	void resetTurn() {
		turnBank = 0.0;
	}

	// First-order lag toward the target, with the per-step change capped by the slew rate.
	private static double approach(double value, double target, double rate, double dt) {
		// For example, going from 0 to 0.35 rad with dt 0.05, the lag step of about 0.033 is
		// capped at 20°/s × 0.05 ≈ 0.017.
		double oneOrderStep = (target - value) * -Math.expm1(-dt / RESPONSE_SECONDS);
		double slewed = clamp(oneOrderStep, -rate * dt, rate * dt);
		return value + slewed;
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}
}
