/*
 * Watches approach speed against a ceiling on each step and decides whether to keep tracking,
 * recover by braking while easing the descent, or go around. update is called once per step with
 * the elapsed time. It filters the speed change into an acceleration estimate and latches an
 * active recovery once speed leaves the tolerance band above the ceiling. While active, it
 * compares the stopping distance and time it needs against what remains before the threshold or
 * the ground. All state carries between calls, and the last decision is kept for decision() and
 * telemetry().
 */
package ace.flight.navigation;

import java.util.Locale;

final class FixedWingApproachSpeedRecovery {
    enum Action { TRACK, RECOVER, GO_AROUND }
    record Decision(Action action, boolean holdDescent, double descentScale, String reason) {}

    private double previousSpeed = Double.NaN;
    private double acceleration;
    private double observationSeconds;
    private double seconds;
    private double noResponseSeconds;
    private double descentScale = 1.0;
    private double requiredDistance;
    private double availableDistance;
    private double effectiveBraking;
    private double settledSeconds;
    private boolean active;
    private Decision decision = new Decision(Action.TRACK, false, 1.0, "none");

    FixedWingApproachSpeedRecovery() {}

    /**
     * Copies every field. Decision is a record of primitives and a String, so sharing its
     * reference is enough.
     */
    FixedWingApproachSpeedRecovery(FixedWingApproachSpeedRecovery source) {
        previousSpeed = source.previousSpeed;
        acceleration = source.acceleration;
        observationSeconds = source.observationSeconds;
        seconds = source.seconds;
        noResponseSeconds = source.noResponseSeconds;
        descentScale = source.descentScale;
        active = source.active;
        requiredDistance = source.requiredDistance;
        availableDistance = source.availableDistance;
        effectiveBraking = source.effectiveBraking;
        settledSeconds = source.settledSeconds;
        decision = source.decision;
    }

    void reset() {
        previousSpeed = Double.NaN;
        noResponseSeconds = 0.0;
        seconds = 0.0;
        observationSeconds = 0.0;
        acceleration = 0.0;
        descentScale = 1.0;
        settledSeconds = 0.0;
        active = false;
        effectiveBraking = 0.0;
        availableDistance = 0.0;
        requiredDistance = 0.0;
        decision = new Decision(Action.TRACK, false, 1.0, "none");
    }

    Decision decision() { return decision; }

    String telemetry() {
        return String.format(Locale.ROOT, "speedRecovery=%s,speedRecoveryReason=%s,speedAcceleration=%.3f,speedRecoverySeconds=%.2f,recoveryBrakeCredit=%.3f,recoveryDistance=%.2f,recoveryAvailable=%.2f,speedRecoveryHold=%s,speedDescentScale=%.3f",
                decision.action.name().toLowerCase(Locale.ROOT), decision.reason, acceleration, seconds,
                effectiveBraking, requiredDistance, availableDistance, decision.holdDescent, decision.descentScale);
    }

    Decision update(double dt, double actual, double ceiling, double vr, double commanded, double remaining,
                    double closing, double height, double verticalSpeed, double plannedBraking, boolean enabled) {
        // An invalid step, or one longer than 0.25 s, clears all history. Forcing dt to 0 means
        // this call integrates no timers and leaves the acceleration filter untouched.
        if (!Double.isFinite(dt) || dt < 0.0 || dt > 0.25) { reset(); dt = 0.0; }
        if (dt > 0.0 && Double.isFinite(previousSpeed)) {
            // The speed derivative is bounded to ±20. For example, a 1.0 change over 0.05 s
            // already reaches the limit.
            double measured = clamp((actual - previousSpeed) / dt, -20.0, 20.0);
            // Low-pass filter the measured acceleration with a 0.5 s time constant
            acceleration += (measured - acceleration) * -Math.expm1(-dt / 0.5);
            // observationSeconds counts filtered time, and improving needs at least 0.3 s of it.
            observationSeconds += dt;
        }
        previousSpeed = actual;
        double allowance = FixedWingLandingSpeed.speedTolerance(vr);
        // Recovery releases at 60% of the tolerance above the ceiling, which gives hysteresis
        // against the entry point at 100%.
        double release = ceiling + 0.6 * allowance;
        boolean withinAllowance = actual <= ceiling + allowance + 1.0e-6;
        settledSeconds = withinAllowance ? settledSeconds + dt : 0.0;
        // Recovery ends when it is disabled, when speed is at or below release, or after 0.5 s
        // spent continuously within the allowance. It starts only outside the allowance, and
        // between release and the allowance it keeps its previous state.
        if (!enabled || actual <= release + 1.0e-6 || settledSeconds + 1.0e-9 >= 0.5) { active = false; noResponseSeconds = 0.0; seconds = 0.0; }
        else if (!withinAllowance) active = true;
        if (!active) {
            // The descent scale returns toward 1 at 1 per second.
            descentScale = Math.min(1.0, descentScale + dt);
            return decision = new Decision(Action.TRACK, false, descentScale, "none");
        }
        if (withinAllowance) {
            noResponseSeconds = 0.0;
            descentScale = Math.min(1.0, descentScale + dt);
            return decision = new Decision(Action.RECOVER, false, descentScale, "settling_speed");
        }

        seconds += dt;
        boolean brakingRequested = commanded < actual - 0.1;
        // Braking counts as effective only after 0.3 s of data, with a command at least 0.1 below
        // actual and a filtered deceleration stronger than 0.1.
        boolean improving = observationSeconds >= 0.3 && brakingRequested && acceleration < -0.1;
        noResponseSeconds = improving ? 0.0 : noResponseSeconds + dt;
        // Severe means an excess above max(2, vr/4). With vr = 20, that is an excess above 5.
        boolean severe = actual - ceiling > Math.max(2.0, vr * 0.25);
        double travel = Math.max(1.0, closing);
        // The time left runs until the remaining distance is covered at closing speed, less a 0.5
        // s margin. When sinking faster than 0.25, it is also capped by the time to reach height
        // zero.
        double availableSeconds = Math.max(0.0, remaining / travel - 0.5);
        if (verticalSpeed < -0.25) availableSeconds = Math.min(availableSeconds, Math.max(0.0, height / -verticalSpeed - 0.5));
        availableDistance = Math.max(0.0, remaining - Math.max(2.0, travel * 0.5));
        // The braking credit is 0.8 × the measured deceleration when braking is effective.
        // Otherwise it is half the planned value in the first second and 0.15 after that, never
        // above planned and never below 0.1.
        effectiveBraking = improving
                ? Math.min(plannedBraking, Math.max(0.1, -acceleration * 0.8))
                : Math.min(plannedBraking, seconds < 1.0 ? plannedBraking * 0.5 : 0.15);
        effectiveBraking = Math.max(0.1, effectiveBraking);
        double projected = actual + Math.max(0.0, acceleration) * 0.5;
        double recoveryTime = Math.max(0.0, projected - release) / effectiveBraking + 1.0;
        // For example, projected 30, release 25, braking 1, travel 20 and actual 30 give 20 +
        // 275/2 × 20/30 ≈ 111.7.
        requiredDistance = travel + Math.max(0.0, projected * projected - release * release) / (2.0 * effectiveBraking) * travel / Math.max(1.0, actual);
        boolean room = requiredDistance <= availableDistance && recoveryTime <= availableSeconds;
        String abort = null;
        // The abort tests run in priority order, and the first one that matches supplies the
        // reason.
        if (availableSeconds <= 0.25 || ((severe && (height <= 3.0 || remaining <= Math.max(3.0, travel * 0.5))))) abort = "critical_overspeed";
        else if (seconds + 1.0e-9 >= 0.5 && !room && (severe || seconds >= 1.0 || availableSeconds < 1.5)) abort = "insufficient_recovery_distance";
        else if (severe && noResponseSeconds + 1.0e-9 >= 1.0) abort = "severe_no_braking_response";
        else if (!severe && noResponseSeconds >= clamp(availableSeconds * 0.35, 1.25, 4.0)) abort = "mild_no_braking_response";
        else if (seconds > clamp(availableSeconds * 0.75, 4.0, 10.0)) abort = "recovery_timeout";
        if (abort != null) return decision = new Decision(Action.GO_AROUND, true, 0.0, abort);

        // The target falls linearly from 1 to 0.5 as the excess nears the severe threshold. For
        // example, vr 20 with an excess of 2.5 gives 0.75. The scale then moves toward the target
        // at no more than dt per call.
        double targetScale = severe ? 0.0 : clamp(1.0 - 0.5 * (actual - ceiling) / Math.max(2.0, vr * 0.25), 0.5, 1.0);
        descentScale += clamp(targetScale - descentScale, -dt, dt);
        return decision = new Decision(Action.RECOVER, severe, descentScale,
                improving ? "braking_effective" : severe ? "severe_pending_response" : "mild_pending_response");
    }

    private static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }
}
