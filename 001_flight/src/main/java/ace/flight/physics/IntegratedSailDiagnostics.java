package ace.flight.physics;

/**
 * Switch for the per-sail "[SailDebug]" log lines. Off unless the system property
 * create_flight_control.debug.integrated_sail is true; setEnabled toggles it at run time.
 */
public final class IntegratedSailDiagnostics {
    /**
     * Volatile so a toggle from one thread is seen by sail code on another without locking.
     */
    private static volatile boolean enabled = Boolean.parseBoolean(
            System.getProperty("create_flight_control.debug.integrated_sail", "false"));

    private IntegratedSailDiagnostics() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }
}
