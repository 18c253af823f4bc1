// Stand-in for Sable's QueuedForceGroup: the point forces of one group recorded on a body during a tick.
package dev.ryanhcode.sable.api.physics.force;

import org.joml.Vector3d;
import org.joml.Vector3dc;

import java.util.ArrayList;
import java.util.List;

public class QueuedForceGroup {
    /** A recorded force: its point and impulse in the body's frame. */
    public record PointForce(Vector3dc point, Vector3dc force) {
    }

    private final List<PointForce> forces = new ArrayList<>();

    public void recordPointForce(Vector3dc point, Vector3dc force) {
        forces.add(new PointForce(new Vector3d(point), new Vector3d(force)));
    }
}
