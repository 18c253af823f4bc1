// Stand-in for Minecraft's VoxelShape: a block's shape as boxes within its space (0..1 on each axis).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

import java.util.List;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = boxes;
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    /** The smallest box holding the whole shape. */
    public AABB bounds() {
        if (boxes.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        AABB out = boxes.get(0);
        for (AABB b : boxes) {
            out = new AABB(Math.min(out.minX, b.minX), Math.min(out.minY, b.minY), Math.min(out.minZ, b.minZ),
                    Math.max(out.maxX, b.maxX), Math.max(out.maxY, b.maxY), Math.max(out.maxZ, b.maxZ));
        }
        return out;
    }
}
