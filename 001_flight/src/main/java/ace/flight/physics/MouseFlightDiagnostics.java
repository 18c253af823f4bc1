package ace.flight.physics;

/**
 * Server-side switch for mouse flight control diagnostics. It reads the same system property as
 * the client, create_flight_control.debug.mouse_flight; setEnabled toggles it at run time.
 */
public final class MouseFlightDiagnostics {
    /**
     * Volatile so a toggle from one thread is seen by the server tick without locking.
     */
    private static volatile boolean enabled = Boolean.parseBoolean(
            System.getProperty("create_flight_control.debug.mouse_flight", "false"));

    private MouseFlightDiagnostics() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }
}
