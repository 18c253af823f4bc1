package ace.flight.physics;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joml.Vector3d;

/**
 * Diagnostic window over sampled motion: between consecutive samples it compares the measured
 * displacement with the one predicted from the mean of the two velocities, and keeps counts,
 * extremes and the worst mismatch until the next window starts.
 */
public final class MotionStepWindow {
    /**
     * The last sample survives nextWindow, so steps chain across windows. Only clear drops it.
     */
    private Vector3d lastPosition;
    private Vector3d lastVelocity;
    private long lastNanos;
    private int samples;
    private int steps;
    private double elapsedSeconds;
    private double travelled;
    /**
     * Starts at infinity so the first sample sets it. report shows 0 while the window has no
     * samples.
     */
    private double minimumSpeed = Double.POSITIVE_INFINITY;
    private double maximumSpeed;
    private double maximumStepError;
    private double sumStepError;
    private double maximumStepSeconds;
    private Vector3d windowStart;

    public MotionStepWindow() {
    }

    /**
     * Adds one sample. Non-finite values are skipped; a sample whose time does not advance replaces
     * the last one without forming a step.
     */
    public void sample(Vector3d positionWorld, Vector3d velocityWorld, long nanos) {
        if (positionWorld == null || velocityWorld == null
                || !positionWorld.isFinite() || !velocityWorld.isFinite()) {
            return;
        }
        double speed = velocityWorld.length();
        minimumSpeed = Math.min(minimumSpeed, speed);
        maximumSpeed = Math.max(maximumSpeed, speed);
        samples++;
        // Net displacement is measured from the first accepted sample of the window.
        if (windowStart == null) {
            windowStart = new Vector3d(positionWorld);
        }
        // Speed and the sample count are taken even when the clock stalls or runs backward. Such a
        // sample only becomes the new reference.
        if (lastPosition != null && nanos > lastNanos) {
            double dt = (nanos - lastNanos) * 1.0e-9;
            Vector3d measured = new Vector3d(positionWorld).sub(lastPosition);
            // Trapezoid prediction: the mean of the two velocities over the elapsed time.
            Vector3d predicted = new Vector3d(lastVelocity).add(velocityWorld).mul(0.5 * dt);
            // For example, velocities of 2 and 4 m/s along x over 0.5 s predict 1.5 m, so a
            // measured 1.6 m gives an error of 0.1.
            double error = measured.distance(predicted);
            steps++;
            elapsedSeconds += dt;
            travelled += measured.length();
            sumStepError += error;
            maximumStepError = Math.max(maximumStepError, error);
            maximumStepSeconds = Math.max(maximumStepSeconds, dt);
        }
        lastPosition = new Vector3d(positionWorld);
        lastVelocity = new Vector3d(velocityWorld);
        lastNanos = nanos;
    }

    /** Drops everything, including the last sample, so the next sample starts fresh. */
    public void clear() {
        lastPosition = null;
        lastVelocity = null;
        // The zero time is never compared, because lastPosition is null and the next sample forms
        // no step.
        lastNanos = 0L;
        nextWindow();
    }

    /**
     * Starts a new window. The last sample is kept, so the first step of the new window still
     * measures from it.
     */
    public void nextWindow() {
        samples = 0;
        steps = 0;
        elapsedSeconds = 0.0;
        travelled = 0.0;
        minimumSpeed = Double.POSITIVE_INFINITY;
        maximumSpeed = 0.0;
        maximumStepError = 0.0;
        sumStepError = 0.0;
        maximumStepSeconds = 0.0;
        windowStart = lastPosition == null ? null : new Vector3d(lastPosition);
    }

    /** The current window as a JSON-ready map. */
    public Map<String, Object> report() {
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("samples", samples);
        report.put("steps", steps);
        report.put("elapsedSeconds", elapsedSeconds);
        report.put("travelledMeters", travelled);
        report.put("netDisplacementMeters", windowStart == null || lastPosition == null
                ? 0.0 : lastPosition.distance(windowStart));
        // Hides the infinity of an empty window.
        report.put("minimumSpeed", samples == 0 ? 0.0 : minimumSpeed);
        report.put("maximumSpeed", maximumSpeed);
        report.put("meanStepErrorMeters", steps == 0 ? 0.0 : sumStepError / steps);
        report.put("maximumStepErrorMeters", maximumStepError);
        report.put("maximumStepSeconds", maximumStepSeconds);
        return report;
    }
}
