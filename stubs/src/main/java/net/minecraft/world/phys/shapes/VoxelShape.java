// Stand-in for Minecraft's VoxelShape: a block's shape as boxes within its space (0..1 on each axis).
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

import java.util.List;
import java.util.TreeSet;

public class VoxelShape {
    private final DiscreteVoxelShape shape;

    VoxelShape(List<AABB> boxes) {
        this(new DiscreteVoxelShape(boxes));
    }

    protected VoxelShape(DiscreteVoxelShape shape) {
        this.shape = shape;
    }

    public List<AABB> toAabbs() {
        // Gives the shape's own list here; Minecraft builds a new one.
        return shape.boxes;
    }

    /** The smallest box holding the whole shape. */
    public AABB bounds() {
        List<AABB> boxes = toAabbs();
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

    /** The same shape, its boxes merged where they can be (kept as they are here). */
    public VoxelShape optimize() {
        return this;
    }

    /** The distinct box edges along the axis, in order. */
    public DoubleList getCoords(Direction.Axis axis) {
        TreeSet<Double> coords = new TreeSet<>();
        for (AABB b : toAabbs()) {
            coords.add(switch (axis) {
                case X -> b.minX;
                case Y -> b.minY;
                case Z -> b.minZ;
            });
            coords.add(switch (axis) {
                case X -> b.maxX;
                case Y -> b.maxY;
                case Z -> b.maxZ;
            });
        }
        return new DoubleArrayList(coords);
    }

    public void forAllBoxes(Shapes.DoubleLineConsumer consumer) {
        for (AABB b : toAabbs()) {
            consumer.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
        }
    }

    /** The twelve edges of each box (the outline drawn around a block). */
    public void forAllEdges(Shapes.DoubleLineConsumer consumer) {
        // Edges shared by touching boxes come once per box here; Minecraft joins them.
        for (AABB b : toAabbs()) {
            double[] xs = {b.minX, b.maxX};
            double[] ys = {b.minY, b.maxY};
            double[] zs = {b.minZ, b.maxZ};
            for (double y : ys) {
                for (double z : zs) {
                    consumer.consume(b.minX, y, z, b.maxX, y, z);
                }
            }
            for (double x : xs) {
                for (double z : zs) {
                    consumer.consume(x, b.minY, z, x, b.maxY, z);
                }
            }
            for (double x : xs) {
                for (double y : ys) {
                    consumer.consume(x, y, b.minZ, x, y, b.maxZ);
                }
            }
        }
    }
}
