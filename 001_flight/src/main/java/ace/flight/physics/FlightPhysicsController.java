package ace.flight.physics;

import dev.ryanhcode.sable.api.physics.force.ForceGroups;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

import org.joml.Matrix3d;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Bridge between the flight computer's physics code and Sable: mass, centre of mass, inertia,
 * gravity and drag of a body, and submission of point impulses. Body state can be overridden for
 * the duration of a run, so a welded group is controlled with its combined mass.
 */
public final class FlightPhysicsController {
    /**
     * Overrides by root body, per thread, matched by identity. A physics step runs on one thread,
     * so overrides never leak into another body's step.
     */
    private static final ThreadLocal<Map<Object, BodyStateOverride>> OVERRIDES = new ThreadLocal<>();

    private FlightPhysicsController() {
    }

    /**
     * Mass, centre of mass and inertia (about that centre) to report for root while an override
     * runs; centre and inertia are in root's local frame. The vectors are copied in and out.
     */
    public record BodyStateOverride(ServerSubLevel root, double mass, Vector3d centerOfMass, Matrix3d inertiaTensor) {
        public BodyStateOverride {
            if (!Double.isFinite(mass) || mass <= 0.0) {
                throw new IllegalArgumentException("Body override mass must be positive and finite");
            }
            centerOfMass = new Vector3d(centerOfMass);
            inertiaTensor = new Matrix3d(inertiaTensor);
        }

        @Override
        public Vector3d centerOfMass() {
            return new Vector3d(centerOfMass);
        }

        @Override
        public Matrix3d inertiaTensor() {
            return new Matrix3d(inertiaTensor);
        }
    }

    /**
     * Runs the action with the override in force for root. An earlier override of the same root on
     * this thread is restored afterwards, so nested runs unwind correctly.
     */
    public static void withBodyStateOverride(Object root, BodyStateOverride override, Runnable action) {
        Map<Object, BodyStateOverride> overrides = OVERRIDES.get();
        // Only the outermost run on this thread creates the map, and only that run drops the
        // ThreadLocal again.
        boolean created = overrides == null;
        if (created) {
            overrides = new IdentityHashMap<>();
            OVERRIDES.set(overrides);
        }
        // The map is keyed by instance, so an equal but distinct object never picks up this
        // override.
        BodyStateOverride previous = overrides.put(root, override);
        try {
            action.run();
        } finally {
            // If there was no earlier override, the root is removed; otherwise the outer run's
            // override is put back.
            if (previous == null) {
                overrides.remove(root);
            } else {
                overrides.put(root, previous);
            }
            if (created) {
                // Clearing the ThreadLocal leaves no map behind on a pooled thread.
                OVERRIDES.remove();
            }
        }
    }

    /**
     * Only the very object passed as root to withBodyStateOverride is found here.
     */
    private static BodyStateOverride override(Object subLevel) {
        Map<Object, BodyStateOverride> overrides = OVERRIDES.get();
        return overrides == null ? null : overrides.get(subLevel);
    }

    private static ServerSubLevel body(Object subLevel) {
        if (subLevel instanceof ServerSubLevel body) {
            return body;
        }
        throw new IllegalArgumentException("Not a server physics body: " + subLevel);
    }

    /** Mass of the body, or of its override. */
    public static double getMass(Object subLevel) {
        BodyStateOverride override = override(subLevel);
        // An active override replaces the tracker's value completely.
        return override != null ? override.mass() : body(subLevel).getMassTracker().getMass();
    }

    /** Centre of mass in the body's local frame, as a fresh vector. */
    public static Vector3d getMassCenter(ServerSubLevel subLevel) {
        BodyStateOverride override = override(subLevel);
        // The tracker's vector is copied, so callers can change the result freely.
        return override != null ? override.centerOfMass()
                : new Vector3d(subLevel.getMassTracker().getCenterOfMass());
    }

    /** Inertia tensor about the centre of mass in the body's local frame, as a fresh matrix. */
    public static Matrix3d getInertiaTensor(Object subLevel) {
        BodyStateOverride override = override(subLevel);
        return override != null ? override.inertiaTensor()
                : new Matrix3d(body(subLevel).getMassTracker().getInertiaTensor());
    }

    /**
     * World gravity acting on the body, from its physics system's settings. Anything that cannot
     * be read, or is not finite, gives straight down at the fallback magnitude.
     */
    public static Vector3d getGravityWorld(Object subLevel, double fallbackMagnitude) {
        try {
            SubLevelPhysicsSystem system = system(subLevel);
            // A client sub-level or an unreadable config yields no system, and so falls through to
            // the fallback.
            Vector3dc gravity = system == null ? null : system.getConfig().gravity;
            if (gravity != null && Double.isFinite(gravity.x()) && Double.isFinite(gravity.y())
                    && Double.isFinite(gravity.z())) {
                return new Vector3d(gravity);
            }
        } catch (RuntimeException ignored) {
            // Falls through to the fallback below.
        }
        // The fallback points straight down the Y axis. For example, a fallback of 9.81 gives (0,
        // −9.81, 0).
        return new Vector3d(0.0, -fallbackMagnitude, 0.0);
    }

    /** Linear drag rate of the physics system (per second), or the fallback if unreadable. */
    public static double getUniversalDrag(Object subLevel, double fallback) {
        try {
            SubLevelPhysicsSystem system = system(subLevel);
            if (system != null) {
                double drag = system.getConfig().universalDrag;
                if (Double.isFinite(drag)) {
                    return drag;
                }
            }
        } catch (RuntimeException ignored) {
            // Falls through to the fallback below.
        }
        return fallback;
    }

    private static SubLevelPhysicsSystem system(Object subLevel) {
        // Client sub-levels, and bodies not in a ServerLevel, have no physics system here.
        if (!(subLevel instanceof ServerSubLevel body) || !(body.getLevel() instanceof ServerLevel level)) {
            return null;
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        return container == null ? null : container.getPhysicsSystem();
    }

    /**
     * Applies an impulse at a point, both in the body's local frame: the linear impulse and its
     * moment about the body's own centre of mass go to the rigid body together. When the body
     * tracks queued forces, the impulse is also recorded in the LIFT or DRAG force group named by
     * group (other names record nothing).
     *
     * @throws IllegalArgumentException on a non-finite point or impulse, or an invalid handle
     */
    public static void applyPointForce(ServerSubLevel subLevel, RigidBodyHandle handle, Vector3d pointLocal,
                                       Vector3d impulse, String group) {
        // Validation comes first, so a bad impulse throws even when it would also count as
        // negligible.
        if (pointLocal == null || impulse == null || !pointLocal.isFinite() || !impulse.isFinite()) {
            throw new IllegalArgumentException("Non-finite point impulse");
        }
        if (handle == null || !handle.isValid()) {
            throw new IllegalArgumentException("Invalid rigid body handle");
        }
        // An impulse of magnitude 1e-12 or less is dropped completely: no rigid-body call, no
        // force-group record and no diagnostics.
        if (impulse.lengthSquared() <= 1.0e-24) {
            return;
        }
        // This is the tracker's own centre, never an override. The moment is about this body's
        // real centre even during a welded-group run.
        Vector3d center = new Vector3d(subLevel.getMassTracker().getCenterOfMass());
        // angular = (p − c) × J. For example, a point 2 along x from the centre with J = (0, 1, 0)
        // gives (0, 0, 2).
        Vector3d angular = new Vector3d(pointLocal).sub(center).cross(impulse);
        // A fresh copy is handed over, so the caller's impulse vector stays as it was.
        handle.applyLinearAndAngularImpulse(new Vector3d(impulse), angular, true);
        if (subLevel.isTrackingIndividualQueuedForces()) {
            if ("LIFT".equals(group)) {
                subLevel.getOrCreateQueuedForceGroup(ForceGroups.LIFT.get())
                        .recordPointForce(new Vector3d(pointLocal), new Vector3d(impulse));
            } else if ("DRAG".equals(group)) {
                subLevel.getOrCreateQueuedForceGroup(ForceGroups.DRAG.get())
                        .recordPointForce(new Vector3d(pointLocal), new Vector3d(impulse));
            }
        }
        // Diagnostics see every applied impulse, whatever the group name.
        SubstepImpulseDiagnostics.record(subLevel, group, impulse);
    }
}
