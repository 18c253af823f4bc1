package ace.flight.control;

/**
 * One step of the redstone rate override on one axis: a proportional term on the rate error and a
 * damping term on the low-pass filtered angular acceleration.
 */
public final class RedstoneAngularVelocityPd {
    /**
     * Time constant of the derivative filter. Physics steps are a few milliseconds to 50 ms, so
     * one step moves the filter between about a tenth and half of the way.
     */
    private static final double DERIVATIVE_FILTER_SECONDS = 0.05;

    private RedstoneAngularVelocityPd() {
    }

    public record Output(double acceleration, double filteredDerivative) {
    }

    /**
     * acceleration = kp·(target − current) − kd·filtered derivative. Without a valid derivative
     * (first step, or after a reset) the filter starts from zero and no damping is applied.
     */
    public static Output step(double targetVelocity, double currentVelocity, double derivative,
                              double previousFilteredDerivative, double kp, double kd, double dt,
                              boolean hasDerivative) {
        double filtered = 0.0;
        if (hasDerivative && Double.isFinite(derivative) && Double.isFinite(dt) && dt > 0.0) {
            // A non-finite previous value restarts the filter at the current derivative, not at
            // zero.
            double previous = Double.isFinite(previousFilteredDerivative) ? previousFilteredDerivative : derivative;
            // Exponential smoothing: dt 0.05 gives alpha 0.5, and dt 0.005 about 0.09.
            double alpha = dt / (DERIVATIVE_FILTER_SECONDS + dt);
            filtered = previous + alpha * (derivative - previous);
        }
        double error = Double.isFinite(targetVelocity) && Double.isFinite(currentVelocity)
                ? targetVelocity - currentVelocity : 0.0;
        double acceleration = kp * error - kd * filtered;
        // A non-finite result gives zero acceleration, but the filtered value is still returned
        // for the next step.
        return new Output(Double.isFinite(acceleration) ? acceleration : 0.0, filtered);
    }
}
