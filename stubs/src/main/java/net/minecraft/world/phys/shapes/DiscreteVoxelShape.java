// Stand-in for Minecraft's DiscreteVoxelShape: the filled cells of a voxel shape (here: its boxes).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

import java.util.List;

public class DiscreteVoxelShape {
    final List<AABB> boxes;

    DiscreteVoxelShape(List<AABB> boxes) {
        this.boxes = boxes;
    }
}
