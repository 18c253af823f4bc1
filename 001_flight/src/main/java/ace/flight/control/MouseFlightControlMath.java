package ace.flight.control;

/**
 * Pure math for the mouse flight controller: heading unwrapping, heading confidence near the
 * vertical, and rate and bank limits on a commanded angular acceleration. Angles are radians,
 * rates radians per second.
 */
public final class MouseFlightControlMath {
    private static final double TWO_PI = Math.PI * 2.0;
    /**
     * Beyond this wrapped heading the sign of a rear target is not trusted, and the side
     * preference decides it. Same threshold as the controller's rear ambiguity.
     */
    private static final double REAR_AMBIGUITY_RADIANS = Math.toRadians(165.0);
    /**
     * Horizontal length (cosine of elevation) below which a heading is meaningless, and the length
     * from which it is fully trusted. 0.02 is about 88.9° of elevation, 0.2 about 78.5°.
     */
    private static final double HEADING_CONFIDENCE_MIN = 0.02;
    private static final double HEADING_CONFIDENCE_FULL = 0.2;

    private MouseFlightControlMath() {
    }

    /**
     * Returns raw + 2πk closest to the previous unwrapped value. When two candidates are almost
     * equally close (a half-turn apart from the previous value), the side preference picks the one
     * on its side of the previous value.
     */
    public static double unwrapHeadingNear(double previousUnwrapped, double raw, double sidePreference) {
        // With no finite history the value is resolved as a first heading.
        if (!Double.isFinite(previousUnwrapped)) return resolveInitialHeading(raw, sidePreference);
        // A non-finite reading keeps the previous value, so one bad sample does not make the
        // heading jump.
        if (!Double.isFinite(raw)) return previousUnwrapped;
        // below is the largest raw + 2πk not above previous and above is the next one. Example:
        // previous 7.0, raw 0.5 gives turns 1, below ≈ 6.783, above ≈ 13.066, so 6.783 is
        // returned.
        double turns = Math.floor((previousUnwrapped - raw) / TWO_PI);
        double below = raw + turns * TWO_PI;
        double above = below + TWO_PI;
        double belowDistance = previousUnwrapped - below;
        double aboveDistance = above - previousUnwrapped;
        // Equal distances mean raw is a half-turn from previous; the tolerance absorbs rounding. A
        // zero preference counts as positive and picks above.
        if (Math.abs(belowDistance - aboveDistance) < 1.0e-9) {
            return sidePreference >= 0.0 ? above : below;
        }
        return belowDistance < aboveDistance ? below : above;
    }

    /**
     * A first heading with no history. An unambiguous heading is kept as measured. A rear heading
     * (beyond 165°) whose sign disagrees with the preference is taken the other way round, so the
     * turn starts on the preferred side: 170° with a negative preference becomes -190°.
     */
    public static double resolveInitialHeading(double raw, double sidePreference) {
        if (!Double.isFinite(raw)) return 0.0;
        // A heading within 165°, a zero preference or a matching sign is never flipped.
        if (Math.abs(raw) <= REAR_AMBIGUITY_RADIANS || sidePreference == 0.0
                || Math.signum(raw) == Math.signum(sidePreference)) {
            return raw;
        }
        // Subtracting 2π with raw's sign gives the same direction reached the other way round.
        return raw - Math.copySign(TWO_PI, raw);
    }

    /**
     * Confidence 0..1 in a heading taken from a direction whose horizontal part has this length
     * (1 for a level direction). It is 0 near the vertical and eases in to 1 with a smooth step.
     */
    public static double horizontalHeadingConfidence(double horizontalLength) {
        if (!Double.isFinite(horizontalLength)) return 0.0;
        // Example: length 0.11 gives t = 0.5 and confidence 0.5. The smooth step has zero slope at
        // both ends, so confidence does not jump at either threshold.
        double t = (horizontalLength - HEADING_CONFIDENCE_MIN)
                / (HEADING_CONFIDENCE_FULL - HEADING_CONFIDENCE_MIN);
        if (t <= 0.0) return 0.0;
        if (t >= 1.0) return 1.0;
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Limits an acceleration so one step of dt leaves the rate within ±maxVelocity. A rate already
     * beyond the limit is brought back toward it. A non-positive dt leaves the request as is.
     */
    public static double limitAngularVelocity(double requestedAcceleration, double currentVelocity,
                                              double maxVelocity, double dt) {
        if (!Double.isFinite(requestedAcceleration)) return 0.0;
        if (!Double.isFinite(dt) || dt <= 0.0 || !Double.isFinite(currentVelocity)) {
            return requestedAcceleration;
        }
        // A non-finite maximum means no rate limit.
        double limit = Double.isFinite(maxVelocity) ? Math.abs(maxVelocity) : Double.MAX_VALUE;
        // Example: limit 2, current 1.5, dt 0.05 give bounds -70 and 10, so a request of 30
        // becomes 10.
        double lower = (-limit - currentVelocity) / dt;
        double upper = (limit - currentVelocity) / dt;
        return Math.max(lower, Math.min(upper, requestedAcceleration));
    }

    /**
     * Keeps the automatic bank inside ±bankLimit. Near the limit the roll rate toward it may be no
     * more than what the roll acceleration can still stop before reaching it (v² = 2·a·d), and
     * never above maxRollVelocity. A bank beyond the limit may only move back. Positive roll
     * acceleration increases the bank.
     */
    public static double limitAutomaticBankAcceleration(double rollAcceleration, double bankRadians,
                                                        double rollVelocity, double bankLimit,
                                                        double maxRollAcceleration, double maxRollVelocity,
                                                        double dt) {
        if (!Double.isFinite(rollAcceleration) || !Double.isFinite(bankRadians)
                || !Double.isFinite(rollVelocity) || !Double.isFinite(dt) || dt <= 0.0) {
            return rollAcceleration;
        }
        // A non-finite limit means ±π; a negative one is treated as zero.
        double limit = Math.max(0.0, Double.isFinite(bankLimit) ? bankLimit : Math.PI);
        double braking = Math.max(1.0e-6, Math.abs(maxRollAcceleration));
        double rateCap = Double.isFinite(maxRollVelocity) ? Math.abs(maxRollVelocity) : Double.MAX_VALUE;
        // The fastest rate toward each limit that still stops at it.
        double upperRate = Math.min(rateCap, Math.sqrt(2.0 * braking * Math.max(0.0, limit - bankRadians)));
        // Example: limit 0.5, bank 0.3, braking 2 give upperRate √0.8 ≈ 0.894 and lowerRate √3.2 ≈
        // 1.789, each capped by the rate cap.
        double lowerRate = Math.min(rateCap, Math.sqrt(2.0 * braking * Math.max(0.0, limit + bankRadians)));
        // Beyond a limit, the rate toward it must be zero or reversed.
        if (bankRadians > limit) upperRate = 0.0;
        if (bankRadians < -limit) lowerRate = 0.0;
        // These bounds are the accelerations that bring the rate inside [-lowerRate, upperRate]
        // within one step.
        double maxAcceleration = (upperRate - rollVelocity) / dt;
        double minAcceleration = (-lowerRate - rollVelocity) / dt;
        if (minAcceleration > maxAcceleration) {
            // Both limits bind (a tiny limit); settle toward zero rate.
            return -rollVelocity / dt;
        }
        return Math.max(minAcceleration, Math.min(maxAcceleration, rollAcceleration));
    }
}
