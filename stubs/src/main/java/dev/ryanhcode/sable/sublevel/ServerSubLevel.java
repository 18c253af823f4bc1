// Stand-in for Sable's ServerSubLevel: a sub-level on the server, with its mass and a rigid body in the physics system.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import org.joml.Vector3d;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ServerSubLevel extends SubLevel {
    private final MassTracker massTracker = new MassTracker();
    private final Map<ForceGroup, QueuedForceGroup> queuedForces = new HashMap<>();

    public ServerSubLevel(UUID uniqueId, ServerLevel level, ChunkPos plotMin) {
        super(uniqueId, level, plotMin);
    }

    public MassTracker getMassTracker() {
        return massTracker;
    }

    /** Weighs the plot's blocks again; when the centre of mass moves, the pose follows so no block moves in the world. */
    public void updateMass() {
        if (massTracker.update(getPlot().getBlocks())) {
            Vector3d shift = new Vector3d(massTracker.getCenterOfMass()).sub(logicalPose.rotationPoint());
            logicalPose.position().add(logicalPose.orientation().transform(shift.mul(logicalPose.scale())));
            logicalPose.rotationPoint().set(massTracker.getCenterOfMass());
        }
    }

    /** Whether the forces of each group are recorded (for Sable's debug view); not here. */
    public boolean isTrackingIndividualQueuedForces() {
        return false;
    }

    public QueuedForceGroup getOrCreateQueuedForceGroup(ForceGroup group) {
        return queuedForces.computeIfAbsent(group, g -> new QueuedForceGroup(this));
    }
}
