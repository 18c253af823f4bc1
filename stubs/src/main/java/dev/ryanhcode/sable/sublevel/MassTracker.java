// Stand-in for Sable's mass tracker of a sub-level: mass, centre of mass and inertia of the blocks in its plot.
package dev.ryanhcode.sable.sublevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

import java.util.Map;

public class MassTracker {
    /** Every block weighs the same here. */
    public static final double BLOCK_MASS = 100.0;
    private double mass;
    private final Vector3d centerOfMass = new Vector3d();
    private final Matrix3d inertiaTensor = new Matrix3d().zero();

    public double getMass() {
        return mass;
    }

    /** The centre of mass in the plot's (local) coordinates. */
    public Vector3dc getCenterOfMass() {
        return centerOfMass;
    }

    /** The inertia about the centre of mass, in the local frame: each block a uniform unit cube. */
    public Matrix3dc getInertiaTensor() {
        return inertiaTensor;
    }

    /** Weighs the blocks again; returns whether anything changed. */
    boolean update(Map<BlockPos, BlockState> blocks) {
        double total = BLOCK_MASS * blocks.size();
        Vector3d center = new Vector3d();
        for (BlockPos pos : blocks.keySet()) {
            center.add(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        }
        if (!blocks.isEmpty()) {
            center.div(blocks.size());
        }
        Matrix3d inertia = new Matrix3d().zero();
        for (BlockPos pos : blocks.keySet()) {
            Vector3d r = new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5).sub(center);
            double cube = BLOCK_MASS / 6.0;
            inertia.m00 += BLOCK_MASS * (r.y * r.y + r.z * r.z) + cube;
            inertia.m11 += BLOCK_MASS * (r.x * r.x + r.z * r.z) + cube;
            inertia.m22 += BLOCK_MASS * (r.x * r.x + r.y * r.y) + cube;
            inertia.m01 -= BLOCK_MASS * r.x * r.y;
            inertia.m02 -= BLOCK_MASS * r.x * r.z;
            inertia.m12 -= BLOCK_MASS * r.y * r.z;
        }
        inertia.m10 = inertia.m01;
        inertia.m20 = inertia.m02;
        inertia.m21 = inertia.m12;
        boolean changed = total != mass || !center.equals(centerOfMass);
        mass = total;
        if (!blocks.isEmpty()) {
            centerOfMass.set(center);
        }
        inertiaTensor.set(inertia);
        return changed;
    }
}
