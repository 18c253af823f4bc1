// Stand-in for Minecraft's Axis: rotations about the positive and negative X, Y and Z axes (JOML).
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@FunctionalInterface
public interface Axis {
    Axis XN = angle -> new Quaternionf().rotationAxis(angle, new Vector3f(-1, 0, 0));
    Axis XP = angle -> new Quaternionf().rotationAxis(angle, new Vector3f(1, 0, 0));
    Axis YN = angle -> new Quaternionf().rotationAxis(angle, new Vector3f(0, -1, 0));
    Axis YP = angle -> new Quaternionf().rotationAxis(angle, new Vector3f(0, 1, 0));
    Axis ZN = angle -> new Quaternionf().rotationAxis(angle, new Vector3f(0, 0, -1));
    Axis ZP = angle -> new Quaternionf().rotationAxis(angle, new Vector3f(0, 0, 1));

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
