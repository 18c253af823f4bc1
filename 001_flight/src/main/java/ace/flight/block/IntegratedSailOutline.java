/*
 * Outline for a sail that keeps another shape's voxel data but draws the edges of a triangular
 * prism. The constructor computes six corners from the geometry and the u, v, w basis, and
 * forAllEdges joins them.
 */
package ace.flight.block;

import ace.flight.mixin.IntegratedSailVoxelShapeAccessor;

import it.unimi.dsi.fastutil.doubles.DoubleList;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class IntegratedSailOutline extends VoxelShape {
    private final VoxelShape delegate;
    private final Vec3[] vertices = new Vec3[6];

    public IntegratedSailOutline(VoxelShape delegate, IntegratedSailGeometry geometry,
            Direction u, Direction v, Direction w) {
        super(((IntegratedSailVoxelShapeAccessor) delegate).cfc$getDiscreteShape());
        this.delegate = delegate;

        for (int side = 0; side < 2; side++) {
            // Geometry values are in sixteenths; side 0 is the lower triangle at thicknessMin
            // along v, side 1 the upper one at thicknessMax, each with corners at the origin,
            // edgeU along u and edgeV along w.
            double h = (side == 0 ? geometry.thicknessMin() : geometry.thicknessMax()) / 16.0;
            vertices[side * 3] = IntegratedSailOrientation.mapLocal(
                    new Vec3(0.0, h, 0.0), u, v, w);
            vertices[side * 3 + 1] = IntegratedSailOrientation.mapLocal(
                    new Vec3(geometry.edgeU() / 16.0, h, 0.0), u, v, w);
            vertices[side * 3 + 2] = IntegratedSailOrientation.mapLocal(
                    new Vec3(0.0, h, geometry.edgeV() / 16.0), u, v, w);
        }
    }

    @Override
    public DoubleList getCoords(Direction.Axis axis) {
        // Coordinate lists come from the delegate rather than from the prism corners.
        return delegate.getCoords(axis);
    }

    @Override
    public void forAllEdges(Shapes.DoubleLineConsumer consumer) {
        // Nine edges: the three sides of triangle 0 to 2, those of triangle 3 to 5, and three
        // edges joining matching corners.
        for (int i = 0; i < 3; i++) {
            edge(consumer, i, (i + 1) % 3);
            edge(consumer, i + 3, (i + 1) % 3 + 3);
            edge(consumer, i, i + 3);
        }
    }

    private void edge(Shapes.DoubleLineConsumer consumer, int a, int b) {
        Vec3 start = vertices[a];
        Vec3 end = vertices[b];
        consumer.consume(start.x, start.y, start.z, end.x, end.y, end.z);
    }
}
