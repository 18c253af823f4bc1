// Stand-in for Sable's Pose3dc: a read-only placement of a body: local points turn about the rotation point, are
// scaled and rotated, and land with the rotation point at the position.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public interface Pose3dc {
    /** Where the rotation point sits in the world. */
    Vector3dc position();

    /** The local point the body turns about. */
    Vector3dc rotationPoint();

    Quaterniondc orientation();

    Vector3dc scale();

    /** Local point to world, in place. */
    default Vector3d transformPosition(Vector3d point) {
        return transformPosition(point, point);
    }

    /** Local point to world, into dest. */
    default Vector3d transformPosition(Vector3dc point, Vector3d dest) {
        return point.sub(rotationPoint(), dest).mul(scale()).rotate(orientation()).add(position());
    }
}
