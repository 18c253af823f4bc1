// Stand-in for Sable's RapierVoxelColliderData: the collision boxes of one block for the Rapier physics engine, with its material.
package dev.ryanhcode.sable.physics.impl.rapier.collider;

import org.joml.Vector3d;
import org.joml.Vector3dc;

import java.util.ArrayList;
import java.util.List;

public class RapierVoxelColliderData {
    private final List<Vector3d[]> boxes = new ArrayList<>();

    public void clearBoxes() {
        boxes.clear();
    }

    public void addBox(Vector3dc min, Vector3dc max) {
        boxes.add(new Vector3d[]{new Vector3d(min), new Vector3d(max)});
    }
}
