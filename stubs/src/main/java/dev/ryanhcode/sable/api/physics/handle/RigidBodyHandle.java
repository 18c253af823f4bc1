// Stand-in for Sable's RigidBodyHandle: a sub-level's rigid body in the physics world: its velocities (world frame)
// and the impulses (body frame) applied to it during a substep, which move it when the substep ends.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class RigidBodyHandle {
    private final ServerSubLevel body;
    private final Vector3d linearVelocity = new Vector3d();
    private final Vector3d angularVelocity = new Vector3d();
    private final Vector3d pendingLinear = new Vector3d();
    private final Vector3d pendingAngular = new Vector3d();

    public RigidBodyHandle(ServerSubLevel body) {
        this.body = body;
    }

    public boolean isValid() {
        return !body.isRemoved();
    }

    /** The velocity of the centre of mass, world frame, into dest. */
    public Vector3d getLinearVelocity(Vector3d dest) {
        return dest.set(linearVelocity);
    }

    /** The angular velocity (radians per second), world frame, into dest. */
    public Vector3d getAngularVelocity(Vector3d dest) {
        return dest.set(angularVelocity);
    }

    /** Sets both velocities (world frame), as a joint that carries the body does. */
    public void setVelocities(Vector3dc linear, Vector3dc angular) {
        linearVelocity.set(linear);
        angularVelocity.set(angular);
    }

    /**
     * Applies a linear impulse and an angular impulse (about the centre of mass), both in the body's frame: at the end
     * of the substep the velocities change by them over the mass and the inertia, so every actor of a substep reads the
     * same velocities. A body without mass takes nothing.
     */
    public void applyLinearAndAngularImpulse(Vector3dc linear, Vector3dc angular, boolean wakeUp) {
        double mass = body.getMassTracker().getMass();
        if (mass <= 0 || !isValid()) {
            return;
        }
        Quaterniond orientation = new Quaterniond(body.logicalPose().orientation());
        pendingLinear.add(orientation.transform(new Vector3d(linear)).div(mass));
        Vector3d rate = new Matrix3d(body.getMassTracker().getInertiaTensor()).invert().transform(new Vector3d(angular));
        pendingAngular.add(orientation.transform(rate));
    }

    /** One substep of motion: the substep's impulses, gravity and drag, then the pose moves and turns by the velocities. */
    public void integrate(Vector3dc gravity, double universalDrag, double dt) {
        if (body.getMassTracker().getMass() <= 0) {
            return;
        }
        linearVelocity.add(pendingLinear);
        angularVelocity.add(pendingAngular);
        pendingLinear.zero();
        pendingAngular.zero();
        linearVelocity.fma(dt, gravity);
        double keep = Math.max(0, 1 - universalDrag * dt);
        linearVelocity.mul(keep);
        angularVelocity.mul(keep);
        GroundContact.rest(body, linearVelocity, angularVelocity, dt);
        body.logicalPose().position().fma(dt, linearVelocity);
        Quaterniond orientation = body.logicalPose().orientation();
        double angle = angularVelocity.length() * dt;
        if (angle > 0) {
            new Quaterniond().fromAxisAngleRad(angularVelocity.x / angularVelocity.length(), angularVelocity.y / angularVelocity.length(),
                    angularVelocity.z / angularVelocity.length(), angle).mul(orientation, orientation);
            orientation.normalize();
        }
    }
}
