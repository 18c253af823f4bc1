package com.seltanix.client.util;

/**
 * Linear ramp between "fully off" (0.0) and "fully on" (1.0), driven by
 * elapsed tick time rather than frame count.
 */
public final class GlowRamp {
    /** Units of progress (0.0 off .. 1.0 fully on) gained/lost per second. */
    public static final float RATE_PER_SECOND = 1.0F / 50.0F;

    private GlowRamp() {
    }

    /**
     * Moves {@code ramp} toward fully-on (when {@code active}) or fully-off
     * (when not) by {@code rate} per second elapsed between
     * {@code lastTicks} and {@code ticksNow} (20 ticks per second). A NaN
     * {@code lastTicks} counts as no time elapsed.
     */
    public static float update(float ticksNow, boolean active, float rate, float ramp, float lastTicks) {
        // NaN is checked before subtracting because a NaN difference would pass through Math.max
        // and poison the ramp. A negative gap (clock reset) clamps to zero. Example: 40 ticks
        // elapsed is 2.0 seconds.
        float deltaSeconds = Float.isNaN(lastTicks) ? 0.0F : Math.max(0.0F, ticksNow - lastTicks) / 20.0F;
        if (active) {
            // Clamped at 1.0, so a long gap cannot overshoot fully-on. With RATE_PER_SECOND a full
            // 0 to 1 ramp takes 50 seconds.
            return Math.min(1.0F, ramp + rate * deltaSeconds);
        }
        return Math.max(0.0F, ramp - rate * deltaSeconds);
    }
}
