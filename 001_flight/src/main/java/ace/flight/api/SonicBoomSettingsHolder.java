package ace.flight.api;

/**
 * Sonic boom settings of a flight computer: whether a boom plays, the speed that sets it off and
 * its volume multiplier. Implemented by the computers that hold these settings.
 */
public interface SonicBoomSettingsHolder {
    /**
     * The slider's 300 % top end; sanitizeVolumeMultiplier clamps to this.
     */
    double MAX_VOLUME_MULTIPLIER = 3.0;

    boolean isSonicBoomEnabled();

    double getSonicBoomSpeedThreshold();

    double getSonicBoomVolumeMultiplier();

    /**
     * Sets all three, saved and sent to clients; a negative speed counts as 0, a non-finite one
     * keeps the present speed, and the volume is sanitized.
     */
    void setSonicBoomSettings(boolean enabled, double speedThreshold, double volumeMultiplier);

    /**
     * Volume multipliers run from 0 to 3 (the 0..300 % slider); NaN becomes 1, the default, and
     * anything else is clamped into range.
     */
    static double sanitizeVolumeMultiplier(double value) {
        // NaN has to be caught first, since Math.min and Math.max would pass it through unchanged.
        if (Double.isNaN(value)) {
            return 1.0;
        }
        // Infinities clamp too: positive infinity gives 3, negative infinity gives 0.
        return Math.max(0.0, Math.min(MAX_VOLUME_MULTIPLIER, value));
    }
}
