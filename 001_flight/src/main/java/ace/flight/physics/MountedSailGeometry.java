package ace.flight.physics;

import dev.ryanhcode.sable.companion.math.Pose3dc;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Velocity and frame helpers for sails carried on a Sable body. */
public final class MountedSailGeometry {
    private MountedSailGeometry() {
    }

    /**
     * A sail sampled in some body frame: its centre, unit normal and aerodynamic sample. The vectors
     * are copied.
     */
    public record Snapshot(Vector3d point, Vector3d normal, IntegratedSailAerodynamics.Sample sample) {
        /**
         * The constructor copies and the accessors copy again, so neither the caller's vectors nor
         * a changed returned vector can alter a snapshot.
         */
        public Snapshot {
            point = new Vector3d(point);
            normal = new Vector3d(normal);
        }

        @Override
        public Vector3d point() {
            return new Vector3d(point);
        }

        @Override
        public Vector3d normal() {
            return new Vector3d(normal);
        }
    }

    /**
     * Velocity of a body-local point, v + ω × (p − c), turned into the body frame. p is the point
     * taken to world through the pose and c the world position of the pose's rotation point, about
     * which the body turns. Both velocities are world-frame, as a rigid body handle reports them.
     *
     * @throws IllegalArgumentException when the pose, point or velocities are not finite, or the
     *     orientation has no usable length
     */
    public static Vector3d pointVelocityBody(Pose3dc pose, Vector3d pointLocal, Vector3d linearWorld,
                                             Vector3d angularWorld) {
        if (pose == null || pointLocal == null || linearWorld == null || angularWorld == null
                || !pointLocal.isFinite() || !linearWorld.isFinite() || !angularWorld.isFinite()) {
            throw new IllegalArgumentException("Invalid sail point velocity input");
        }
        // Copied so that normalize below works on a local quaternion.
        Quaterniond orientation = new Quaterniond(pose.orientation());
        Vector3d pivot = new Vector3d(pose.position());
        double length = orientation.lengthSquared();
        // A near-zero or non-finite quaternion cannot be normalised into a rotation.
        if (!orientation.isFinite() || !Double.isFinite(length) || length < 1.0e-12 || !pivot.isFinite()) {
            throw new IllegalArgumentException("Invalid sail pose");
        }
        orientation.normalize();
        Vector3d world = pose.transformPosition(new Vector3d(pointLocal));
        if (!world.isFinite()) {
            throw new IllegalArgumentException("Invalid sail pose");
        }
        // The arm is measured from the pose's rotation point, not from the world origin. world is
        // not used after this.
        Vector3d arm = world.sub(pivot);
        Vector3d velocity = new Vector3d(angularWorld).cross(arm).add(linearWorld);
        // Undoes the normalised orientation, so the world velocity comes out in body axes.
        return orientation.transformInverse(velocity);
    }
}
