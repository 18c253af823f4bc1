// Stand-in for Synaxis's SableForceSink: turns a control's forces into impulses on the Sable body, queued and recorded
// in its lift group.
package com.verr1.synaxis.foundation.physics.sable;

import com.verr1.synaxis.foundation.physics.PhysicsForceSink;
import dev.ryanhcode.sable.api.physics.force.ForceGroups;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class SableForceSink implements PhysicsForceSink {
    private final ServerSubLevel subLevel;
    private final double timeStep;

    public SableForceSink(ServerSubLevel subLevel, double timeStep) {
        this.subLevel = subLevel;
        this.timeStep = timeStep;
    }

    @Override
    public void applyWorldForceAtLocalPoint(Vector3dc force, Vector3dc point) {
        Vector3d local = new Quaterniond(subLevel.logicalPose().orientation()).conjugate().transform(new Vector3d(force));
        applyLocalImpulseAtLocalPoint(point, local.mul(timeStep));
    }

    private void applyLocalImpulseAtLocalPoint(Vector3dc point, Vector3dc impulse) {
        subLevel.getOrCreateQueuedForceGroup(ForceGroups.LIFT.get()).applyAndRecordPointForce(point, impulse);
    }
}
