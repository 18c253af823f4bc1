/*
 * Reads the compact flap block entity only through reflection, looking up members by name at run
 * time. Zero-argument public methods and accessible declared fields are cached per class, then
 * converted to numbers, vectors and flags. bind checks that the expected members exist, and
 * readiness decides whether the flap's physics body is present, non-ground and submitted. snapshot
 * turns the config vectors plus the current angle and tilt into a local centre, hinge axis and
 * surface normal with lift and drag settings. Snapshot.geometry then packs these into the
 * flap-bearing geometry type. Reflective or linkage failures are caught, logged once, and become
 * false, ACCESS_FAILED or null.
 */
package ace.flight.neoforge.compat;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.physics.SynaxisFlapAerodynamics;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.LoggerFactory;

/** Optional reflective adapter for synaxis' compact flap. */
public final class SynaxisFlapAccess {
    private SynaxisFlapAccess() {}

    /**
     * Resource id attached to the single surface each snapshot produces.
     */
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("synaxis", "compact_flap");
    /**
     * Volatile flag shared across threads; once set, later failures are no longer logged.
     */
    private static volatile boolean warned;
    /**
     * Computed once per class: every public zero-argument method, inherited ones included, keyed
     * by name.
     */
    private static final ClassValue<Map<String, Method>> GETTERS = new ClassValue<>() {
        @Override protected Map<String, Method> computeValue(Class<?> type) {
            Map<String, Method> methods = new HashMap<>();
            for (Method method : type.getMethods()) {
                if (method.getParameterCount() == 0) {
                    // The result is ignored, so a method that cannot be made accessible is still
                    // stored; any failure shows up at invoke time and the public callers catch it.
                    method.trySetAccessible();
                    methods.put(method.getName(), method);
                }
            }
            return methods;
        }
    };
    private static final ClassValue<Map<String, Field>> FIELDS = new ClassValue<>() {
        @Override protected Map<String, Field> computeValue(Class<?> type) {
            Map<String, Field> fields = new HashMap<>();
            // Only the runtime class's own fields are scanned, not superclass fields, and fields
            // that cannot be made accessible are left out, so field reports them as missing.
            for (Field field : type.getDeclaredFields()) {
                if (field.trySetAccessible()) fields.put(field.getName(), field);
            }
            return fields;
        }
    };

    /**
     * A missing name throws NoSuchMethodException, which the public entry points catch.
     */
    private static Object get(Object target, String name) throws ReflectiveOperationException {
        var method = GETTERS.get(target.getClass()).get(name);
        if (method == null) {
            throw new NoSuchMethodException(target.getClass().getName() + "." + name);
        }
        return method.invoke(target);
    }

    private static Object field(Object target, String name) throws ReflectiveOperationException {
        var field = FIELDS.get(target.getClass()).get(name);
        if (field == null) {
            throw new NoSuchFieldException(target.getClass().getName() + "." + name);
        }
        return field.get(target);
    }

    /**
     * A non-Number result throws ClassCastException, a RuntimeException the callers catch.
     */
    private static double number(Object target, String name) throws ReflectiveOperationException {
        return ((Number) get(target, name)).doubleValue();
    }

    private static Vector3d vector(Object target, String name) throws ReflectiveOperationException {
        // Copies the value, so later rotateAxis calls, which mutate their receiver, leave the
        // flap's own config vector untouched.
        return new Vector3d((Vector3dc) get(target, name));
    }

    private static void warn(Throwable e) {
        if (!warned) {
            warned = true;
            LoggerFactory.getLogger(SynaxisFlapAccess.class)
                .warn("[FCC] Synaxis compact flap adapter unavailable; native control retained", e);
        }
    }

    /**
     * True only when the config field is non-null, its active getter returns a Boolean, and the
     * owner has angle and tilt getters. The value of active is not checked here.
     */
    public static boolean bind(BlockEntity owner) {
        try {
            Object config = field(owner, "physicsConfig");
            return config != null && get(config, "active") instanceof Boolean
                && GETTERS.get(owner.getClass()).containsKey("angle")
                && GETTERS.get(owner.getClass()).containsKey("tilt");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            warn(e);
            return false;
        }
    }

    /**
     * Why a flap is or is not ready: only READY accepts it; a missing body, a ground
     * body and every other state are unavailable.
     */
    public enum Readiness {
        READY,
        REMOVED,
        NO_LEVEL,
        INACTIVE_CONFIG,
        NO_BODY,
        GROUND_BODY,
        /**
         * A body id is present but differs from the submittedBody field.
         */
        BODY_NOT_SUBMITTED,
        /**
         * A reflective lookup, cast or call threw.
         */
        ACCESS_FAILED
    }

    public static boolean ready(BlockEntity owner) {
        return readiness(owner) == Readiness.READY;
    }

    /**
     * Checks run in order and the first failure decides; a null Boolean unboxed here throws and
     * becomes ACCESS_FAILED.
     */
    public static Readiness readiness(BlockEntity owner) {
        try {
            if (owner.isRemoved()) return Readiness.REMOVED;
            if (owner.getLevel() == null) return Readiness.NO_LEVEL;
            if (!(Boolean) get(field(owner, "physicsConfig"), "active")) return Readiness.INACTIVE_CONFIG;
            Optional<?> body = (Optional<?>) get(owner, "physicsBodyId");
            if (body.isEmpty()) return Readiness.NO_BODY;
            if ((Boolean) get(body.get(), "isGround")) return Readiness.GROUND_BODY;
            // READY only when the body id equals the submittedBody field; for example, a null
            // submittedBody gives BODY_NOT_SUBMITTED.
            return body.get().equals(field(owner, "submittedBody"))
                ? Readiness.READY : Readiness.BODY_NOT_SUBMITTED;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            warn(e);
            return Readiness.ACCESS_FAILED;
        }
    }

    /**
     * Properties are added one by one; if a read throws, those already added stay and accessError
     * names the exception class. warn is not called here.
     */
    public static JsonObject diagnosticState(BlockEntity owner) {
        var result = new JsonObject();
        try {
            Object config = field(owner, "physicsConfig");
            result.addProperty("body", String.valueOf(get(owner, "physicsBodyId")));
            result.addProperty("submittedBody", String.valueOf(field(owner, "submittedBody")));
            result.addProperty("nativeConfigActive", (boolean) get(config, "active"));
            result.addProperty("tiltDeg", number(owner, "tilt"));
            result.addProperty("offsetDeg", number(config, "offsetDegrees"));
            result.addProperty("lift", number(config, "lift"));
            result.addProperty("drag", number(config, "drag"));
            result.addProperty("legacyAerodynamics", (boolean) get(config, "legacyAerodynamics"));
            var sample = snapshot(owner);
            // False when snapshot returned null, whether because the flap was not READY, a value
            // was non-finite, or a read failed.
            result.addProperty("geometryAvailable", sample != null);
            if (sample != null) {
                result.add("centerLocal", diagnosticVector(sample.center()));
                result.add("axisLocal", diagnosticVector(sample.axis()));
                result.add("normalLocal", diagnosticVector(sample.normal()));
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            result.addProperty("accessError", e.getClass().getSimpleName());
        }
        return result;
    }

    private static JsonArray diagnosticVector(Vector3dc vector) {
        JsonArray result = new JsonArray();
        result.add(vector.x());
        result.add(vector.y());
        result.add(vector.z());
        return result;
    }

    public record Snapshot(
        double angle, Vector3d center, Vector3d axis, Vector3d normal,
        SynaxisFlapAerodynamics.Sample aerodynamics
    ) {
        /**
         * The geometry holds exactly one surface, tagged with ID and the given block position and
         * using the snapshot's centre and normal.
         */
        public IFCCFlapBearing.FlapGeometry geometry(BlockPos pos) {
            return new IFCCFlapBearing.FlapGeometry(angle, vec(axis), vec(center), List.of(
                new IFCCFlapBearing.FlapSurface(pos, ID, vec(center), vec(normal), 0, 0, aerodynamics)));
        }
    }

    public static Snapshot snapshot(BlockEntity owner) {
        try {
            // Not READY means no snapshot, so only a live, submitted, non-ground body yields
            // geometry.
            if (!ready(owner)) return null;
            Object config = field(owner, "physicsConfig");
            double angle = number(owner, "angle");
            double tilt = number(owner, "tilt");
            double offset = number(config, "offsetDegrees");
            Vector3d front = vector(config, "angleAxisLocal");
            Vector3d left = vector(config, "tiltAxisLocal");
            // Must run before the axis is built, because rotateAxis on the next line mutates
            // front.
            Vector3d normal = normal(vector(config, "baseNormalLocal"), front, left, angle, tilt, offset);
            // Hinge axis: the angle axis tilted about the tilt axis.
            Vector3d axis = front.rotateAxis(Math.toRadians(wrap(tilt)), left.x, left.y, left.z);
            Vector3d center = vector(config, "flapCenterLocal");
            // Any non-finite angle or vector returns null, so a NaN in the config yields no
            // geometry.
            if (!Double.isFinite(angle) || !center.isFinite() || !normal.isFinite() || !axis.isFinite()) return null;
            return new Snapshot(angle, center, axis, normal, new SynaxisFlapAerodynamics.Sample(
                number(config, "lift"), number(config, "drag"), (Boolean) get(config, "legacyAerodynamics")));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            warn(e);
            return null;
        }
    }

    /** Base normal rotated by angle + offset about the front axis, then by tilt about the left axis. */
    public static Vector3d normal(
        Vector3dc base, Vector3dc front, Vector3dc left, double angle, double tilt, double offset
    ) {
        // Works on a copy of base. Example: base (0,1,0), front (1,0,0), angle 90, offset 0, tilt
        // 0 gives (0,0,1).
        return new Vector3d(base)
            .rotateAxis(Math.toRadians(wrap(angle + offset)), front.x(), front.y(), front.z())
            .rotateAxis(Math.toRadians(wrap(tilt)), left.x(), left.y(), left.z())
            .normalize();
    }

    /**
     * Maps degrees into [-180, 180). Java's remainder keeps the sign of the dividend: 190 becomes
     * -170, -190 becomes 170, and 540 becomes -180.
     */
    private static double wrap(double value) {
        double result = value % 360.0;
        if (result >= 180.0) result -= 360.0;
        if (result < -180.0) result += 360.0;
        return result;
    }

    private static Vec3 vec(Vector3dc v) { return new Vec3(v.x(), v.y(), v.z()); }
}
