package ace.flight.physics;

/**
 * Switch for the flight computer's JSON diagnostics (weld groups, engine logs). Off unless the
 * system property create_flight_control.debug.fcc is true; setEnabled toggles it at run time.
 */
public final class FccDiagnostics {
    /**
     * The field is volatile, so a toggle from one thread is seen by physics threads without
     * locking.
     */
    private static volatile boolean enabled = Boolean.parseBoolean(
            System.getProperty("create_flight_control.debug.fcc", "false"));

    private FccDiagnostics() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }
}
