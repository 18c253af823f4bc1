package ace.flight.navigation;

import java.util.Locale;

/**
 * Short heading correction on final. A small nose error with good track, centre line and height
 * may be flown out level instead of forcing a go-around, for a limited time and only while the
 * nose turns back toward the course at a rate that finishes before the runway.
 */
final class FixedWingHeadingRecovery {
    /** Total time a correction may take. */
    private static final double MAXIMUM_SECONDS = 1.5;
    /** Heading error closing rate that counts as correcting, rad/s. */
    private static final double CLOSING_RATE = Math.toRadians(1.0);
    /** Time allowed, from the start, before the error must be seen closing. */
    private static final double RESPONSE_SECONDS = 0.5;

    private double seconds;
    private double startError = Double.NaN;
    private boolean active;
    private String reason = "none";

    FixedWingHeadingRecovery() {
    }

    FixedWingHeadingRecovery(FixedWingHeadingRecovery source) {
        seconds = source.seconds;
        startError = source.startError;
        active = source.active;
        reason = source.reason;
    }

    void reset() {
        seconds = 0.0;
        startError = Double.NaN;
        active = false;
        reason = "none";
    }

    boolean active() {
        return active;
    }

    String telemetry() {
        // The start error is shown as -1 until a correction has begun.
        return String.format(Locale.ROOT, "headingRecovery=%s,headingRecoveryReason=%s,headingRecoverySeconds=%.2f,"
                        + "headingRecoveryStartError=%.2f", active, reason, seconds,
                Double.isFinite(startError) ? Math.toDegrees(startError) : -1.0);
    }

    /**
     * Whether the correction may go on this step. signedHeadingRate is the rate of the nose error
     * (negative means it is closing); tolerance is the runway's lateral tolerance; remaining and
     * closing are the distance to touchdown and the speed along the course; relativeHeight and
     * verticalSpeed are above and toward the runway. Once refused, it stays refused until reset.
     */
    boolean allow(double dt, double noseError, double signedHeadingRate, double trackError, double crossTrack,
                  double tolerance, double remaining, double closing, double relativeHeight, double verticalSpeed) {
        // A missing, negative or overlong step counts as no time, so one bad frame cannot use up
        // or time out the correction.
        if (!Double.isFinite(dt) || dt < 0.0 || dt > 0.25) {
            dt = 0.0;
        }
        // An inactive recovery with a reason other than "none" has already refused. Only reset
        // clears that refusal.
        if (!active && !"none".equals(reason)) {
            return false;
        }
        // The first allowed call records the starting error and does not add time. The clock
        // starts with the next call.
        if (!active) {
            active = true;
            seconds = 0.0;
            startError = noseError;
            reason = "correcting";
        } else {
            seconds += dt;
        }
        // Closing speed is floored at 1 m/s, so timeLeft stays finite. For example, 60 m at 20 m/s
        // leaves 3 s.
        double travel = Math.max(1.0, closing);
        double timeLeft = remaining / travel;
        // The error left must close at the current rate (at least the nominal one) before
        // touchdown, keeping one second in hand.
        double closingRate = Math.max(CLOSING_RATE, -signedHeadingRate);
        // Example: a 2° error closing at 1°/s needs 2 s. With the 1 s margin that is 3 s, which is
        // refused when only 40 m remain at 20 m/s (2 s).
        double timeNeeded = noseError / closingRate;
        String refusal = null;
        // The first failing check sets the reason, so reordering these changes which refusal is
        // reported.
        if (seconds > MAXIMUM_SECONDS) refusal = "timeout";
        else if (seconds >= RESPONSE_SECONDS && signedHeadingRate > -CLOSING_RATE * 0.5) refusal = "not_closing";
        else if (noseError > startError + Math.toRadians(1.0)) refusal = "diverging";
        else if (trackError > Math.toRadians(3.0) || crossTrack > tolerance) refusal = "track_lost";
        else if (relativeHeight <= 3.0 || verticalSpeed < -3.0) refusal = "too_low";
        else if (timeNeeded + 1.0 > timeLeft) refusal = "no_room";
        if (refusal != null) {
            active = false;
            reason = refusal;
            return false;
        }
        return true;
    }
}
