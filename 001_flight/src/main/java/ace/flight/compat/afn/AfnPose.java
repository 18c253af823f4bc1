package ace.flight.compat.afn;

import java.util.List;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * A position with an orientation, as carried on an AFN channel: seven components x, y, z, qx, qy,
 * qz, qw. The quaternion is normalised on construction.
 */
public record AfnPose(double x, double y, double z, double qx, double qy, double qz, double qw) {
    /** Orientations closer than this angle count as the same. */
    public static final double ROTATION_EPSILON_RADIANS = Math.toRadians(0.5);

    /**
     * The length check also covers the quaternion components. Any NaN or infinite part makes the
     * length non-finite, and a near-zero quaternion has no orientation.
     */
    public AfnPose {
        double length = Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || !Double.isFinite(length) || length < 1.0e-9) {
            throw new IllegalArgumentException("invalid_afn_pose");
        }
        // Normalising makes scaled quaternions equal records, e.g. (0, 0, 0, 2) and (0, 0, 0, 1)
        // both store qw = 1.
        qx /= length;
        qy /= length;
        qz /= length;
        qw /= length;
    }

    public List<Double> components() {
        return List.of(x, y, z, qx, qy, qz, qw);
    }

    /**
     * @throws IllegalArgumentException unless there are exactly seven finite components with a
     *     usable quaternion
     */
    public static AfnPose fromComponents(List<Double> components) {
        if (components == null || components.size() != 7) {
            throw new IllegalArgumentException("afn_pose_requires_seven_components");
        }
        for (Double value : components) {
            // Nulls are checked here because unboxing them in the constructor call would throw
            // NullPointerException instead of IllegalArgumentException.
            if (value == null || !Double.isFinite(value)) {
                throw new IllegalArgumentException("invalid_afn_pose");
            }
        }
        return new AfnPose(components.get(0), components.get(1), components.get(2),
                components.get(3), components.get(4), components.get(5), components.get(6));
    }

    /** An offset in the pose's frame turned into world axes (rotation only, no translation). */
    public Vector3d rotateOffset(double offsetX, double offsetY, double offsetZ) {
        return new Quaterniond(qx, qy, qz, qw).transform(new Vector3d(offsetX, offsetY, offsetZ));
    }

    /** Whether the two orientations differ by more than ROTATION_EPSILON_RADIANS. */
    public boolean rotationDiffers(AfnPose other) {
        // No previous pose counts as a change.
        if (other == null) {
            return true;
        }
        // abs because q and -q are the same rotation. The min clamps rounding so acos never gets
        // more than 1. Example: dot 0.99999 gives about 0.0089 rad (0.51 degrees), just over the
        // 0.5 degree epsilon.
        double dot = Math.abs(qx * other.qx + qy * other.qy + qz * other.qz + qw * other.qw);
        double angle = 2.0 * Math.acos(Math.min(1.0, dot));
        return angle > ROTATION_EPSILON_RADIANS;
    }
}
