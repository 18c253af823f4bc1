package ace.flight.physics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread-local record of one joint flap and engine solve. Solver steps put named values into it
 * while a capture runs; outside a capture put does nothing, so recording costs nothing by default.
 */
public final class JointSolveSnapshot {
    /**
     * Null means no capture is running on this thread, and put relies on that to do nothing.
     */
    private static final ThreadLocal<Map<String, Object>> CURRENT = new ThreadLocal<>();

    private JointSolveSnapshot() {
    }

    public static boolean active() {
        return CURRENT.get() != null;
    }

    /** A later put under the same key replaces the earlier value. */
    public static void put(String key, Object value) {
        Map<String, Object> values = CURRENT.get();
        if (values != null) {
            values.put(key, value);
        }
    }

    /**
     * Runs the solve with a fresh capture and returns the values recorded during it, in insertion
     * order. An outer capture on the same thread is restored afterwards.
     */
    public static Map<String, Object> capture(Runnable solve) {
        Map<String, Object> previous = CURRENT.get();
        Map<String, Object> values = new LinkedHashMap<>();
        CURRENT.set(values);
        try {
            solve.run();
        } finally {
            // This runs in finally, so a solve that throws does not leave the thread capturing
            // into a map nobody reads.
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
        // The view is read-only, and nothing writes to this map once the solve has returned.
        return Collections.unmodifiableMap(values);
    }
}
