/*
 * Re-expresses a flap's rotation axis, anchor point and surface centers and normals, given in a
 * child pose's local space, in the local space of a parent pose. toParent captures and checks both
 * poses as frames, then sends positions through point, the axis through direction and normals
 * through normal. Every other flap and surface field is passed through unchanged. An invalid pose
 * or a non-finite result raises IllegalArgumentException, so no partly converted geometry is
 * returned.
 */
package ace.flight.physics;

import ace.flight.api.IFCCFlapBearing;

import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Converts mounted flap geometry from a child Sable pose into its parent's frame. */
public final class MountedFlapGeometry {
    private MountedFlapGeometry() {
    }

    private record Frame(Vector3d position, Vector3d pivot, Vector3d scale, Quaterniond rotation) {
        static Frame capture(Pose3dc pose) {
            Frame frame = new Frame(
                    new Vector3d(pose.position()),
                    new Vector3d(pose.rotationPoint()),
                    new Vector3d(pose.scale()),
                    new Quaterniond(pose.orientation()));
            // A positive scale on each axis keeps the divisions in point and normal finite, and a
            // near-zero quaternion is rejected because normalizing it would not give a rotation.
            if (!frame.position.isFinite() || !frame.pivot.isFinite() || !frame.scale.isFinite()
                    || frame.scale.x <= 0.0
                    || frame.scale.y <= 0.0
                    || frame.scale.z <= 0.0
                    || !Double.isFinite(frame.rotation.lengthSquared())
                    || frame.rotation.lengthSquared() < 1.0e-12) {
                throw new IllegalArgumentException("Invalid mounted flap pose");
            }
            frame.rotation.normalize();
            return frame;
        }
    }

    public static IFCCFlapBearing.FlapGeometry toParent(IFCCFlapBearing.FlapGeometry source,
                                                        Pose3dc childPose,
                                                        Pose3dc parentPose) {
        Frame child = Frame.capture(childPose);
        Frame parent = Frame.capture(parentPose);
        // The conjugate is the inverse rotation only because capture has already normalized the
        // quaternion.
        Quaterniond inverseParent = new Quaterniond(parent.rotation).conjugate();
        Vec3 axis = direction(source.rotationAxis(), child, inverseParent);
        Vec3 anchor = point(source.rotationAnchor(), child, parent, inverseParent);
        List<IFCCFlapBearing.FlapSurface> surfaces = source.surfaces().stream()
                .map(surface -> new IFCCFlapBearing.FlapSurface(
                        surface.localPos(),
                        surface.blockId(),
                        point(surface.worldCenter(), child, parent, inverseParent),
                        normal(surface.worldNormal(), child, parent, inverseParent),
                        surface.parallelDragScalar(),
                        surface.directionlessDragScalar(),
                        surface.synaxis(),
                        surface.integrated()))
                .toList();
        return new IFCCFlapBearing.FlapGeometry(source.currentAngleDeg(), axis, anchor, surfaces);
    }

    private static Vec3 point(Vec3 point, Frame child, Frame parent, Quaterniond inverseParent) {
        // Child local to world: offset from the child pivot, scale, rotate, then add the child
        // position; the parent steps undo that in reverse. Example with identity rotations, unit
        // scales and zero pivots: a child at (5,0,0) and a parent at the origin map point (1,0,0)
        // to (6,0,0).
        Vector3d local = vector(point).sub(child.pivot).mul(child.scale);
        child.rotation.transform(local).add(child.position).sub(parent.position);
        inverseParent.transform(local).div(parent.scale).add(parent.pivot);
        return vec(local);
    }

    private static Vec3 direction(Vec3 value, Frame child, Quaterniond inverseParent) {
        // Axes are only rotated, not scaled, and are then renormalized.
        return vec(inverseParent.transform(
                child.rotation.transform(vector(value))).normalize());
    }

    private static Vec3 normal(Vec3 value, Frame child, Frame parent, Quaterniond inverseParent) {
        // Dividing by the child scale and multiplying by the parent scale is the inverse-transpose
        // for per-axis scale, so normals stay perpendicular to scaled surfaces; a zero normal
        // normalizes to NaN and vec rejects it.
        Vector3d local = child.rotation.transform(vector(value).div(child.scale));
        return vec(inverseParent.transform(local).mul(parent.scale).normalize());
    }

    private static Vector3d vector(Vec3 value) {
        return new Vector3d(value.x, value.y, value.z);
    }

    private static Vec3 vec(Vector3d value) {
        if (!value.isFinite()) {
            throw new IllegalArgumentException("Invalid mounted flap geometry");
        }
        return new Vec3(value.x, value.y, value.z);
    }
}
