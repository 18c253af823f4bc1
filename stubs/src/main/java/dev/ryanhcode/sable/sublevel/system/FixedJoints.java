// Stand-in for the fixed joints of Sable's physics world: sub-levels joined by them keep their placement to each other
// and move as one rigid body, with their joint mass, centre of mass and inertia.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class FixedJoints {
    /** Where b's plot coordinates lie in a's: x_a = rotation x_b + offset, as when the joint was made. */
    public record Joint(ServerSubLevel a, ServerSubLevel b, Quaterniond rotation, Vector3d offset) {
        Joint inverse() {
            Quaterniond back = new Quaterniond(rotation).conjugate();
            return new Joint(b, a, back, back.transform(new Vector3d(offset)).negate());
        }

        /** This joint after the other (other's b is this a). */
        Joint after(Joint other) {
            return new Joint(other.a, b, new Quaterniond(other.rotation).mul(rotation),
                    other.rotation.transform(new Vector3d(offset)).add(other.offset));
        }

        Vector3d apply(Vector3d point) {
            return rotation.transform(new Vector3d(point)).add(offset);
        }
    }

    private final List<Joint> joints = new ArrayList<>();

    /** Joins the two bodies where they are now. */
    public synchronized Joint add(ServerSubLevel a, ServerSubLevel b) {
        Pose3d pa = a.logicalPose();
        Pose3d pb = b.logicalPose();
        Quaterniond rotation = new Quaterniond(pa.orientation()).conjugate().mul(pb.orientation());
        Vector3d origin = local(pa, pb.transformPosition(new Vector3d()));
        Joint joint = new Joint(a, b, rotation, origin);
        joints.add(joint);
        return joint;
    }

    public synchronized void remove(Joint joint) {
        joints.remove(joint);
    }

    /** Whether the joint still holds (a body that is removed takes its joints with it). */
    public synchronized boolean contains(Joint joint) {
        return joints.contains(joint);
    }

    private static Vector3d local(Pose3d pose, Vector3d world) {
        return world.sub(pose.position()).rotate(new Quaterniond(pose.orientation()).conjugate()).div(pose.scale()).add(pose.rotationPoint());
    }

    /**
     * After the bodies moved in a substep, each group of joined bodies takes their summed momentum and angular momentum
     * as one rigid body: the first body's orientation, every other placed from it by its joints, the group's centre of
     * mass where the bodies' momentum moved it, and every body given the group's velocities.
     */
    synchronized void couple(SubLevelPhysicsSystem system) {
        joints.removeIf(joint -> joint.a.isRemoved() || joint.b.isRemoved());
        Map<ServerSubLevel, Joint> done = new IdentityHashMap<>();
        for (Joint joint : joints) {
            if (!done.containsKey(joint.a)) {
                Map<ServerSubLevel, Joint> group = group(joint.a);
                done.putAll(group);
                move(system, joint.a, group);
            }
        }
    }

    /** The bodies joined to the root, each with where its plot coordinates lie in the root's. */
    private Map<ServerSubLevel, Joint> group(ServerSubLevel root) {
        Map<ServerSubLevel, Joint> group = new IdentityHashMap<>();
        group.put(root, new Joint(root, root, new Quaterniond(), new Vector3d()));
        ArrayDeque<ServerSubLevel> queue = new ArrayDeque<>(List.of(root));
        while (!queue.isEmpty()) {
            ServerSubLevel body = queue.remove();
            for (Joint joint : joints) {
                Joint out = joint.a == body ? joint : joint.b == body ? joint.inverse() : null;
                if (out != null && !group.containsKey(out.b)) {
                    group.put(out.b, out.after(group.get(body)));
                    queue.add(out.b);
                }
            }
        }
        return group;
    }

    private static void move(SubLevelPhysicsSystem system, ServerSubLevel root, Map<ServerSubLevel, Joint> group) {
        double mass = 0;
        Vector3d centre = new Vector3d();
        Vector3d momentum = new Vector3d();
        for (ServerSubLevel body : group.keySet()) {
            double m = body.getMassTracker().getMass();
            mass += m;
            centre.fma(m, worldCentre(body));
            momentum.fma(m, system.getPhysicsHandle(body).getLinearVelocity(new Vector3d()));
        }
        if (mass <= 0) {
            return;
        }
        centre.div(mass);
        Vector3d velocity = momentum.div(mass);
        Matrix3d inertia = new Matrix3d().zero();
        Vector3d angularMomentum = new Vector3d();
        for (ServerSubLevel body : group.keySet()) {
            double m = body.getMassTracker().getMass();
            RigidBodyHandle handle = system.getPhysicsHandle(body);
            Matrix3d turn = new Matrix3d().set(body.logicalPose().orientation());
            Matrix3d own = new Matrix3d(turn).mul(body.getMassTracker().getInertiaTensor()).mul(turn.transpose(new Matrix3d()));
            Vector3d d = worldCentre(body).sub(centre);
            inertia.add(own).add(new Matrix3d().scaling(d.lengthSquared()).sub(outer(d)).scale(m));
            angularMomentum.add(own.transform(handle.getAngularVelocity(new Vector3d())))
                    .add(d.cross(handle.getLinearVelocity(new Vector3d()), new Vector3d()).mul(m));
        }
        Vector3d spin = inertia.invert().transform(angularMomentum);
        Pose3d rootPose = root.logicalPose();
        for (Map.Entry<ServerSubLevel, Joint> member : group.entrySet()) {
            Pose3d pose = member.getKey().logicalPose();
            if (member.getKey() != root) {
                pose.position().set(rootPose.transformPosition(member.getValue().apply(pose.rotationPoint()), new Vector3d()));
                pose.orientation().set(new Quaterniond(rootPose.orientation()).mul(member.getValue().rotation));
            }
        }
        Vector3d placed = new Vector3d();
        for (ServerSubLevel body : group.keySet()) {
            placed.fma(body.getMassTracker().getMass() / mass, worldCentre(body));
        }
        Vector3d shift = new Vector3d(centre).sub(placed);
        for (ServerSubLevel body : group.keySet()) {
            body.logicalPose().position().add(shift);
            Vector3d arm = worldCentre(body).sub(centre);
            system.getPhysicsHandle(body).setVelocities(new Vector3d(velocity).add(new Vector3d(spin).cross(arm)), spin);
        }
    }

    private static Vector3d worldCentre(ServerSubLevel body) {
        return body.logicalPose().transformPosition(new Vector3d(body.getMassTracker().getCenterOfMass()), new Vector3d());
    }

    private static Matrix3d outer(Vector3d d) {
        return new Matrix3d(d.x * d.x, d.x * d.y, d.x * d.z, d.y * d.x, d.y * d.y, d.y * d.z, d.z * d.x, d.z * d.y, d.z * d.z);
    }
}
