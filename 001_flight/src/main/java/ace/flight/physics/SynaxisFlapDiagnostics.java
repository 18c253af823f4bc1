package ace.flight.physics;

/**
 * Switch for the "[SynaxisFlap]" diagnostic lines. Off unless the system property
 * create_flight_control.debug.synaxis_flap is true; setEnabled toggles it at run time.
 */
public final class SynaxisFlapDiagnostics {
    /**
     * Volatile so a toggle from one thread is seen by flap code on another without locking.
     */
    private static volatile boolean enabled = Boolean.parseBoolean(
            System.getProperty("create_flight_control.debug.synaxis_flap", "false"));

    private SynaxisFlapDiagnostics() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * Rate and change gate for one flap: a new key logs at once, an unchanged key at most once
     * per 20 ticks.
     */
    public static final class Gate {
        private static final long INTERVAL_TICKS = 20L;

        private String lastKey;
        /**
         * Long.MIN_VALUE marks that nothing has been logged yet, so the first call always passes.
         */
        private long lastTick = Long.MIN_VALUE;

        public Gate() {
        }

        /**
         * A tick earlier than the last logged one, as after a time reset, logs again at once.
         */
        public synchronized boolean shouldLog(long tick, String key) {
            // A null key throws a NullPointerException here. synchronized keeps lastKey and
            // lastTick updating together.
            boolean changed = !key.equals(lastKey);
            // Logged at tick 100: the same key is refused at 119 and passes at 120, while a
            // different key passes at 101.
            boolean due = lastTick == Long.MIN_VALUE || tick < lastTick
                    || tick - lastTick >= INTERVAL_TICKS;
            if (!changed && !due) {
                return false;
            }
            lastKey = key;
            lastTick = tick;
            return true;
        }
    }
}
