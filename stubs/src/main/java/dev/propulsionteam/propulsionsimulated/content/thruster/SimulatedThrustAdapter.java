// Stand-in for Propulsion Simulated's SimulatedThrustAdapter: hands a thruster's impulse at a point of the plot to its
// sub-level's rigid body.
package dev.propulsionteam.propulsionsimulated.content.thruster;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import org.joml.Vector3d;

public final class SimulatedThrustAdapter {
    private SimulatedThrustAdapter() {
    }

    /** The impulse (plot frame) at the point (plot coordinates), as a linear impulse and one about the centre of mass. */
    public static void applyImpulseAtPoint(ServerSubLevel subLevel, Vector3d point, Vector3d impulse) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(subLevel.getLevel());
        RigidBodyHandle handle = container.getPhysicsSystem().getPhysicsHandle(subLevel);
        Vector3d arm = new Vector3d(point).sub(subLevel.getMassTracker().getCenterOfMass());
        handle.applyLinearAndAngularImpulse(impulse, arm.cross(impulse), true);
    }
}
