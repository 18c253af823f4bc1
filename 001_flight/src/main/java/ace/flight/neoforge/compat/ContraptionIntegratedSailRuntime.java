/*
 * Builds a batch of lift and drag impulses for one physics sub-level. It walks the controlled
 * contraptions in the sub-level's plot and keeps each supported, assembled flap bearing. It
 * samples that bearing's surfaces and adds one aerodynamic sample per surface to the batch.
 * capture reads the rigid body's linear and angular velocity once, so every surface in one call
 * sees the same body motion. record later copies the batch's points into the body's LIFT and DRAG
 * queued force groups when per-force tracking is on.
 */
package ace.flight.neoforge.compat;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.neoforge.mixin.compat.ControlledContraptionControllerAccessor;
import ace.flight.physics.ContraptionIntegratedSailForces;
import ace.flight.physics.IntegratedSailAerodynamics;
import ace.flight.physics.MountedSailGeometry;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;

import dev.ryanhcode.sable.api.physics.force.ForceGroups;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class ContraptionIntegratedSailRuntime {
    private ContraptionIntegratedSailRuntime() {}

    public static ContraptionIntegratedSailForces.Batch capture(ServerSubLevel body,
                                                                RigidBodyHandle handle,
                                                                double partial,
                                                                double dt) {
        var batch = new ContraptionIntegratedSailForces.Batch();
        // An invalid handle or a non-finite, zero or negative step returns the empty batch rather
        // than null, so callers can always iterate the result.
        if (!handle.isValid() || !Double.isFinite(dt) || dt <= 0.0) return batch;
        Vector3d linear = handle.getLinearVelocity(new Vector3d());
        Vector3d angular = handle.getAngularVelocity(new Vector3d());
        // Identity-based set, so an entity listed more than once in the plot is processed only
        // once, whatever its equals does.
        var bearings = Collections.newSetFromMap(new IdentityHashMap<ControlledContraptionEntity, Boolean>());
        for (var contraption : body.getPlot().getContraptions()) {
            if (!(contraption instanceof ControlledContraptionEntity bearing) || !bearings.add(bearing)) continue;
            // Removed, invalid or disassembled contraptions are skipped before their controller is
            // read.
            if (bearing.isRemoved() || !contraption.sable$isValid()
                    || bearing.getContraption() == null || bearing.getContraption().disassembled) continue;
            var rawController = ((ControlledContraptionControllerAccessor) bearing).cfc$getController();
            // The controller must implement the flap bearing API, report support and assembly, and
            // still be attached to this very entity, so a stale controller link is ignored.
            if (!(rawController instanceof IFCCFlapBearing controller)
                    || !controller.isFCCFlapBearingSupported()
                    || !controller.isFCCFlapBearingAssembled()
                    || !rawController.isAttachedTo(bearing)) continue;
            var geometry = controller.sampleFCCFlapGeometry(partial);
            for (var surface : geometry.surfaces()) {
                var aerodynamics = surface.integrated();
                // Surfaces without integrated aerodynamics (null) add nothing to the batch.
                if (aerodynamics == null) continue;
                Vector3d center = vector(surface.worldCenter());
                Vector3d velocity = MountedSailGeometry.pointVelocityBody(
                    body.logicalPose(), center, linear, angular);
                // transformPosition changes the vector it is given, so it works on a copy and
                // center stays the point later passed to batch.add.
                double altitude = body.logicalPose().transformPosition(new Vector3d(center)).y;
                // Air density comes from the surface's transformed Y and the level's sea level,
                // and is sampled together with the world normal and point velocity.
                var sample = aerodynamics.sample(vector(surface.worldNormal()), velocity,
                    IntegratedSailAerodynamics.density(
                        altitude, body.getLevel().getSeaLevel()));
                batch.add(center, body.getMassTracker().getCenterOfMass(), sample, dt);
            }
        }
        return batch;
    }

    /** Records the lift and drag impulses per point when the body tracks individual queued forces. */
    public static void record(ServerSubLevel body, List<ContraptionIntegratedSailForces.Point> points) {
        // Returns at once when the body is not tracking individual queued forces, so nothing is
        // recorded.
        if (!body.isTrackingIndividualQueuedForces()) return;
        for (var point : points) {
            // Each point records its lift impulse into LIFT and its drag impulse into DRAG, both
            // at the same centre.
            body.getOrCreateQueuedForceGroup(ForceGroups.LIFT.get())
                .recordPointForce(point.center(), point.liftImpulse());
            body.getOrCreateQueuedForceGroup(ForceGroups.DRAG.get())
                .recordPointForce(point.center(), point.dragImpulse());
        }
    }

    /**
     * Returns a new vector each call, so callers may mutate it freely.
     */
    private static Vector3d vector(Vec3 value) {
        return new Vector3d(value.x, value.y, value.z);
    }
}
