package ace.flight.navigation;

/**
 * Switch and sampling rules for navigation terminal route diagnostics. Off unless the system
 * property create_flight_control.debug.navigation_terminal is true; setEnabled toggles it at run
 * time.
 */
public final class NavigationTerminalDiagnostics {
    /** Route signals are sampled at most once per this many ticks unless forced. */
    public static final long ROUTE_SIGNAL_INTERVAL_TICKS = 20L;

    /**
     * volatile, so a setEnabled call on one thread is seen by threads reading isEnabled without
     * locking. The property is read only once, when the class loads.
     */
    private static volatile boolean enabled = Boolean.parseBoolean(
            System.getProperty("create_flight_control.debug.navigation_terminal", "false"));

    private NavigationTerminalDiagnostics() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * Due when forced, when nothing was sampled yet (lastTick Long.MIN_VALUE), when time went
     * backwards, or once the interval has passed.
     */
    public static boolean shouldSampleRouteSignal(long now, long lastTick, boolean force) {
        // The sentinel check must come first: now - Long.MIN_VALUE overflows to a negative value
        // and would never reach the interval. With lastTick 100, tick 119 is not due and tick 120
        // is.
        return enabled && (force || lastTick == Long.MIN_VALUE || now < lastTick
                || now - lastTick >= ROUTE_SIGNAL_INTERVAL_TICKS);
    }

    /** Traced actions are the flight terminal's route actions. */
    public static boolean tracesRouteAction(String actionId) {
        // Any action id containing "route" is traced too, whatever its prefix.
        return enabled && actionId != null
                && (actionId.startsWith("flight_terminal.") || actionId.contains("route"));
    }
}
