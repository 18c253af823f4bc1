// Stand-in for Sable's QueuedForceGroup: the point forces of one group recorded on a body during a tick, and applied to it.
package dev.ryanhcode.sable.api.physics.force;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import org.joml.Vector3d;
import org.joml.Vector3dc;

import java.util.ArrayList;
import java.util.List;

public class QueuedForceGroup {
    /** A recorded force: its point and impulse in the body's frame. */
    public record PointForce(Vector3dc point, Vector3dc force) {
    }

    private final List<PointForce> forces = new ArrayList<>();
    private final ServerSubLevel body;

    public QueuedForceGroup(ServerSubLevel body) {
        this.body = body;
    }

    public void recordPointForce(Vector3dc point, Vector3dc force) {
        forces.add(new PointForce(new Vector3d(point), new Vector3d(force)));
    }

    /** Records the impulse at the point (both in the body's frame) and applies it to the body, about its centre of mass. */
    public void applyAndRecordPointForce(Vector3dc point, Vector3dc impulse) {
        recordPointForce(point, impulse);
        ServerSubLevelContainer container = SubLevelContainer.getContainer(body.getLevel());
        Vector3d arm = new Vector3d(point).sub(body.getMassTracker().getCenterOfMass());
        container.getPhysicsSystem().getPhysicsHandle(body).applyLinearAndAngularImpulse(impulse, arm.cross(impulse), true);
    }
}
