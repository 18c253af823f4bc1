/*
 * Per-tick limiter on the commanded sink rate during landing. It learns how quickly the aircraft
 * can arrest a descent, reduces the descent command while the heading error is growing, and caps
 * the sink so a flare can still finish above touchdown. State carries between update calls through
 * the last vertical speed and target. reset clears it, and pauseObservation makes the next update
 * skip the learning step.
 */
package ace.flight.navigation;

import java.util.Locale;

final class FixedWingLandingDescent {
    static final double TOUCHDOWN_SINK = 0.8;

    private double headingScale = 1.0;
    /**
     * NaN until the first update, which seeds it from the planning acceleration.
     */
    private double recoveryAcceleration = Double.NaN;
    private double lastVertical = Double.NaN;
    private double lastTarget = Double.NaN;
    private double flareHeight;
    private double predictedHeading;
    private boolean flaring;

    FixedWingLandingDescent() {
    }

    /**
     * Copies every field, so the copy continues the same learned and flare state independently.
     */
    FixedWingLandingDescent(FixedWingLandingDescent source) {
        headingScale = source.headingScale;
        recoveryAcceleration = source.recoveryAcceleration;
        lastVertical = source.lastVertical;
        lastTarget = source.lastTarget;
        flareHeight = source.flareHeight;
        predictedHeading = source.predictedHeading;
        flaring = source.flaring;
    }

    /**
     * Pull-up acceleration estimate, g·0.35·(ratio²−1) for ratio = speed/v1, clamped to 0.5–3. At
     * 1.5·v1 with g 9.8 this gives about 4.29, clamped to 3; at v1 it gives 0.343, raised to 0.5.
     */
    static double planningAcceleration(FixedWingGuidance.Settings settings, double speed) {
        double ratio = speed / Math.max(1.0, settings.performance().v1());
        return Math.max(0.5, Math.min(3.0, settings.gravity() * 0.35 * Math.max(0.1, ratio * ratio - 1.0)));
    }

    void reset() {
        headingScale = 1.0;
        lastTarget = Double.NaN;
        lastVertical = Double.NaN;
        recoveryAcceleration = Double.NaN;
        predictedHeading = 0.0;
        flareHeight = 0.0;
        flaring = false;
    }

    double update(
        double seconds,
        FixedWingGuidance.Settings settings,
        double actualForwardSpeed,
        double touchdownHeight,
        double verticalSpeed,
        double headingError,
        double headingErrorRate,
        double desiredVerticalSpeed
    ) {
        return update(
            seconds,
            settings,
            actualForwardSpeed,
            touchdownHeight,
            verticalSpeed,
            headingError,
            headingErrorRate,
            desiredVerticalSpeed,
            false
        );
    }

    double update(
        double seconds,
        FixedWingGuidance.Settings settings,
        double actualForwardSpeed,
        double touchdownHeight,
        double verticalSpeed,
        double headingError,
        double headingErrorRate,
        double desiredVerticalSpeed,
        boolean terminalPreflareSink
    ) {
        double plannedAcceleration = planningAcceleration(settings, actualForwardSpeed);
        if (!Double.isFinite(recoveryAcceleration)) recoveryAcceleration = plannedAcceleration;
        // Learning applies only when the previous tick was sinking faster than 0.5 and was
        // commanded at least 0.5 upward, which is when a measured change in vertical speed
        // reflects a pull-up.
        if (seconds > 0.0
            && Double.isFinite(lastVertical) && Double.isFinite(lastTarget)
            && lastVertical < -0.5 && lastTarget > lastVertical + 0.5
        ) {
            double measured = Math.max(0.3, Math.min(
                plannedAcceleration,
                (verticalSpeed - lastVertical) / seconds
            ));
            // Low-pass filter with a 0.5 s time constant; the measurement is clamped to 0.3 and
            // the planned value.
            recoveryAcceleration += (measured - recoveryAcceleration) * Math.min(1.0, seconds / 0.5);
        }

        double headingDelay = Math.max(0.5, Math.min(1.5, settings.maneuver().rollSeconds()));
        // Only a growing heading error, positive rate, is projected forward over the roll delay.
        predictedHeading = headingError + Math.max(0.0, headingErrorRate) * headingDelay;
        // Risk ramps from 0 at a predicted 3° error to 1 at 5°. It halves the descent command at
        // most, and only while the error rate exceeds 0.5°/s.
        double risk = Math.max(0.0, Math.min(
            1.0,
            (predictedHeading - Math.toRadians(3.0)) / Math.toRadians(2.0)
        ));
        double targetHeadingScale = headingErrorRate > Math.toRadians(0.5)
            ? 1.0 - 0.5 * risk
            : 1.0;
        // The scale moves toward its target by at most one unit per second.
        headingScale += Math.max(-seconds, Math.min(seconds, targetHeadingScale - headingScale));

        double committed = desiredVerticalSpeed < 0.0
            ? desiredVerticalSpeed * headingScale
            : desiredVerticalSpeed;
        double descentRate = Math.max(0.0, -verticalSpeed);
        double flareAcceleration = Math.max(0.3, Math.min(plannedAcceleration, recoveryAcceleration));
        double minimumFlareSink = terminalPreflareSink ? TOUCHDOWN_SINK : 0.0;
        // Height needed to stop the sink: a 0.25 margin, one roll delay at the current sink, and
        // the braking distance down to the minimum sink. A sink of 3 with a delay of 1, an
        // acceleration of 1 and a minimum of 0 gives 0.25 + 3 + 4.5 = 7.75.
        flareHeight = 0.25
            + descentRate * headingDelay
            + Math.max(0.0, descentRate * descentRate - minimumFlareSink * minimumFlareSink)
                / (2.0 * flareAcceleration);
        flaring = touchdownHeight > 0.0 && descentRate > 0.5 && touchdownHeight <= flareHeight;
        if (flaring) {
            // The same budget is inverted to give the fastest sink still stoppable from this
            // height. At height 5 in the example above, 1.75 remains, so the sink is capped at
            // about 1.87.
            double available = Math.max(0.0, touchdownHeight - 0.25 - descentRate * headingDelay);
            double safeFlareSink = Math.sqrt(minimumFlareSink * minimumFlareSink + 2.0 * flareAcceleration * available);
            committed = Math.max(committed, -safeFlareSink);
        }

        // Kept for the next tick's acceleration measurement.
        lastVertical = verticalSpeed;
        lastTarget = committed;
        return committed;
    }

    /**
     * Clearing both makes the next update skip learning, for example after a gap in observations.
     */
    void pauseObservation() {
        lastTarget = Double.NaN;
        lastVertical = Double.NaN;
    }

    boolean flaring() {
        return flaring;
    }

    String telemetry() {
        return String.format(
            Locale.ROOT,
            "descentReserve=(headingScale=%.3f,predictedHeading=%.2f,flareHeight=%.2f,"
                + "recoveryAcceleration=%.3f,flaring=%s)",
            headingScale,
            Math.toDegrees(predictedHeading),
            flareHeight,
            recoveryAcceleration,
            flaring
        );
    }
}
