package ace.flight.neoforge.compat;

import ace.flight.physics.PhysicsStructureIdentity;
import ace.flight.physics.SynaxisFlapDiagnostics;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread-local trace of one native Synaxis flap tick: the pilot config read, the angles, point
 * velocity and normal used, and the forces handed to the force sink and queued on the body. It
 * observes only and changes nothing. Tracing runs only while Synaxis flap diagnostics are on, and
 * a trace is logged at most once per second per thread.
 */
public final class SynaxisFlapNativeTrace {
    private static final Logger LOGGER = LoggerFactory.getLogger(SynaxisFlapNativeTrace.class);
    private static final long LOG_INTERVAL_NANOS = 1_000_000_000L;
    /**
     * One trace per thread, so flap ticks on different threads never record into each other's
     * trace.
     */
    private static final ThreadLocal<Trace> CURRENT = new ThreadLocal<>();
    /**
     * One-element array so the next log deadline can be updated in place. It is per thread, so
     * each thread is rate-limited on its own.
     */
    private static final ThreadLocal<long[]> NEXT_LOG = ThreadLocal.withInitial(() -> new long[1]);

    private SynaxisFlapNativeTrace() {
    }

    private static final class Trace {
        final JsonObject data = new JsonObject();
        final JsonArray angles = new JsonArray();
        final JsonArray forces = new JsonArray();
        final JsonArray queued = new JsonArray();
    }

    /** Whether a trace is open on this thread. */
    public static boolean active() {
        return CURRENT.get() != null;
    }

    /**
     * Runs one flap tick inside a trace. Nested runs, or runs while diagnostics are off, just run
     * the tick. The trace is logged afterwards even if the tick throws.
     */
    public static void run(Object context, Runnable tick) {
        // A nested run records into the outer trace, and only the outer run logs.
        if (CURRENT.get() != null || !SynaxisFlapDiagnostics.isEnabled()) {
            tick.run();
            return;
        }
        Trace trace = new Trace();
        // Records only the context's simple class name; a null context is recorded as "null".
        trace.data.addProperty("context", context == null ? "null" : context.getClass().getSimpleName());
        CURRENT.set(trace);
        try {
            tick.run();
        } finally {
            // Removed in finally so a throwing tick cannot leave the trace open. An open trace
            // would make every later run on this thread look nested, and none of them would log.
            CURRENT.remove();
            log(trace);
        }
    }

    public static void config(Object pilotConfig) {
        Trace trace = CURRENT.get();
        if (trace != null) {
            trace.data.addProperty("config", String.valueOf(pilotConfig));
        }
    }

    public static void angle(double degrees) {
        Trace trace = CURRENT.get();
        if (trace != null) {
            trace.angles.add(degrees);
        }
    }

    public static void pointVelocity(Vector3d velocity) {
        Trace trace = CURRENT.get();
        if (trace != null) {
            // Repeated calls overwrite the property, so only the last velocity of the tick is
            // kept. Angles, forces and queued entries keep every call.
            trace.data.add("pointVelocity", vector(velocity));
        }
    }

    public static void normal(Vector3d normal) {
        Trace trace = CURRENT.get();
        if (trace != null) {
            trace.data.add("normalWorld", vector(normal));
        }
    }

    public static void force(Vector3dc force, Vector3dc point) {
        Trace trace = CURRENT.get();
        if (trace != null) {
            JsonObject entry = new JsonObject();
            entry.add("forceWorld", vector(force));
            entry.add("pointLocal", vector(point));
            trace.forces.add(entry);
        }
    }

    public static void queued(ServerSubLevel subLevel, Vector3d point, Vector3d impulse) {
        Trace trace = CURRENT.get();
        if (trace != null) {
            JsonObject entry = new JsonObject();
            entry.addProperty("structureUuid", PhysicsStructureIdentity.display(subLevel));
            entry.add("pointLocal", vector(point));
            entry.add("impulse", vector(impulse));
            trace.queued.add(entry);
        }
    }

    private static void log(Trace trace) {
        long now = System.nanoTime();
        long[] next = NEXT_LOG.get();
        // Compared by difference, so the check stays correct when System.nanoTime wraps.
        if (now - next[0] < 0L) {
            return;
        }
        // Traces inside the interval are dropped, not held for later.
        next[0] = now + LOG_INTERVAL_NANOS;
        trace.data.add("angles", trace.angles);
        trace.data.add("forces", trace.forces);
        trace.data.add("queued", trace.queued);
        LOGGER.info("[SynaxisFlapNative] {}", trace.data);
    }

    private static JsonArray vector(Vector3dc value) {
        JsonArray array = new JsonArray();
        // A null vector is logged as an empty array.
        if (value != null) {
            array.add(value.x());
            array.add(value.y());
            array.add(value.z());
        }
        return array;
    }
}
