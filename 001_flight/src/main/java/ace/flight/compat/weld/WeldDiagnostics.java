/*
 * JSON logging helpers for weld diagnostics, plus a gate that allows detailed output only on a
 * state change or at most once per second otherwise.
 */
package ace.flight.compat.weld;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

import org.joml.Matrix3dc;
import org.joml.Vector3dc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WeldDiagnostics {
    private static final Logger LOGGER = LoggerFactory.getLogger("CreateFlightControl/Weld");
    /**
     * Serializing special floating-point values lets NaN or infinite diagnostics be logged instead
     * of making Gson throw.
     */
    private static final Gson JSON = new GsonBuilder().serializeSpecialFloatingPointValues().serializeNulls().create();

    private WeldDiagnostics() {}

    public record Decision(boolean stateChanged, boolean details) {}

    public static final class Gate {
        private String lastState;
        private long nextDetails;

        /**
         * Disabling resets the gate, so the first sample after re-enabling counts as a change. For
         * example, details at t = 0 set the next slot to 1e9 ns; an unchanged state at 0.5e9 then
         * gets no details, while one at 1e9 does. state must be non-null because equals is called
         * on it.
         */
        public Decision sample(boolean enabled, String state, long nowNanos) {
            if (!enabled) { lastState = null; nextDetails = 0L; return new Decision(false, false); }
            boolean changed = !state.equals(lastState), details = changed || nowNanos >= nextDetails;
            lastState = state; if (details) nextDetails = nowNanos + 1_000_000_000L;
            return new Decision(changed, details);
        }
    }

    public static String json(Object value) { return JSON.toJson(value); }
    public static void log(String type, Object value) { LOGGER.info("[{}] {}", type, json(value)); }
    public static List<Double> vector(Vector3dc v) { return List.of(v.x(), v.y(), v.z()); }
    public static List<Double> matrix(Matrix3dc m) {
        // Entries are listed column by column: m00, m10 and m20 form the first column.
        return List.of(m.m00(), m.m10(), m.m20(), m.m01(), m.m11(), m.m21(), m.m02(), m.m12(), m.m22());
    }
}
