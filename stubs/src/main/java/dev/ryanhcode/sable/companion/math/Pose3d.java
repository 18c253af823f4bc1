// Stand-in for Sable's Pose3d: a body's placement that its physics moves.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class Pose3d implements Pose3dc {
    private final Vector3d position = new Vector3d();
    private final Vector3d rotationPoint = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();
    private final Vector3d scale = new Vector3d(1, 1, 1);

    public Pose3d() {
    }

    public Pose3d(Vector3dc position, Vector3dc rotationPoint, Quaterniondc orientation) {
        this.position.set(position);
        this.rotationPoint.set(rotationPoint);
        this.orientation.set(orientation);
    }

    public void set(Pose3dc other) {
        position.set(other.position());
        rotationPoint.set(other.rotationPoint());
        orientation.set(other.orientation());
        scale.set(other.scale());
    }

    @Override
    public Vector3d position() {
        return position;
    }

    @Override
    public Vector3d rotationPoint() {
        return rotationPoint;
    }

    @Override
    public Quaterniond orientation() {
        return orientation;
    }

    @Override
    public Vector3d scale() {
        return scale;
    }
}
