// Stand-in for Synaxis's FlapControl: each physics substep, a flap pushes its body against the motion of its centre:
// the lift gain along its normal, the drag gain against the whole motion (times the speed, unless legacy).
package com.verr1.synaxis.foundation.physics.control.flap;

import com.verr1.synaxis.foundation.physics.PhysicsStepContext;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

public class FlapControl {
    private final Supplier<FlapConfig> config;
    private final DoubleSupplier angle;
    private final DoubleSupplier tilt;

    public FlapControl(Supplier<FlapConfig> config, DoubleSupplier angle, DoubleSupplier tilt) {
        this.config = config;
        this.angle = angle;
        this.tilt = tilt;
    }

    public void tick(PhysicsStepContext context) {
        FlapConfig flap = config.get();
        if (!flap.active()) return;
        Quaterniond rotation = new Quaterniond(context.subLevel().logicalPose().orientation());
        Vector3d arm = rotation.transform(new Vector3d(flap.flapCenterLocal()).sub(context.subLevel().getMassTracker().getCenterOfMass()));
        Vector3d spin = context.handle().getAngularVelocity(new Vector3d()).cross(arm);
        Vector3d velocity = context.handle().getLinearVelocity(new Vector3d()).add(spin);
        Vector3d normal = normalWorld(rotation, flap);
        double scale = flap.legacyAerodynamics() ? 1.0 : velocity.length();
        Vector3d force = normal.mul(-flap.lift() * normal.dot(velocity) * scale).fma(-flap.drag() * scale, velocity);
        context.sink().applyWorldForceAtLocalPoint(force, flap.flapCenterLocal());
    }

    /** The normal at angle 0 turned by the angle (plus offset) about the hinge, then by the tilt, into the world. */
    private Vector3d normalWorld(Quaterniondc rotation, FlapConfig flap) {
        Vector3d front = flap.angleAxisLocal();
        Vector3d left = flap.tiltAxisLocal();
        Vector3d local = new Vector3d(flap.baseNormalLocal())
                .rotateAxis(Math.toRadians(angle.getAsDouble() + flap.offsetDegrees()), front.x, front.y, front.z)
                .rotateAxis(Math.toRadians(tilt.getAsDouble()), left.x, left.y, left.z).normalize();
        return rotation.transform(local);
    }
}
