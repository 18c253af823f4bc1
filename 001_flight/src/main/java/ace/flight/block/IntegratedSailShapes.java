/*
 * Builds box approximations of sail collision volumes for a geometry and u, v, w basis and keeps
 * recent ones in a bounded cache. collision looks a shape up or builds it; build lays boxes out in
 * local coordinates and maps their corners into the block with mapLocal.
 */
package ace.flight.block;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class IntegratedSailShapes {
    private record Key(IntegratedSailGeometry geometry, Direction u, Direction v, Direction w) {}

    /**
     * Access-ordered map evicting once above 256 entries, so the least recently used shape goes
     * first.
     */
    private static final Map<Key, VoxelShape> CACHE = new LinkedHashMap<>(256, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Key, VoxelShape> eldest) {
            return size() > 256;
        }
    };

    /**
     * Synchronized because even a cache hit reorders the access-ordered map.
     */
    public synchronized static VoxelShape collision(IntegratedSailGeometry geometry,
            Direction u, Direction v, Direction w) {
        return CACHE.computeIfAbsent(new Key(geometry, u, v, w), ignored ->
                build(geometry, u, v, w));
    }

    private static VoxelShape build(IntegratedSailGeometry geometry,
            Direction u, Direction v, Direction w) {
        VoxelShape shape = Shapes.empty();

        // A sloped sail becomes a 16-step staircase; otherwise one box spans the full edgeU by
        // edgeV rectangle.
        int slices = geometry.slope() ? 16 : 1;
        for (int index = 0; index < slices; index++) {
            double start = (double) index / slices;
            double end = (index + 1.0) / slices;

            Vec3 first = IntegratedSailOrientation.mapLocal(
                    new Vec3(start * geometry.edgeU() / 16.0, geometry.thicknessMin() / 16.0, 0.0),
                    u, v, w);
            // Each step's w extent uses the slice start, its widest point, so the steps enclose
            // the triangle: slice 0 spans all of edgeV, slice 15 one sixteenth of it.
            Vec3 second = IntegratedSailOrientation.mapLocal(
                    new Vec3(end * geometry.edgeU() / 16.0, geometry.thicknessMax() / 16.0,
                            geometry.edgeV() / 16.0 * (geometry.slope() ? (1.0 - start) : 1.0)),
                    u, v, w);

            // mapLocal can turn a coordinate into 1 minus itself, so min and max restore proper
            // box corners.
            shape = Shapes.or(shape, Shapes.box(
                    Math.min(first.x, second.x), Math.min(first.y, second.y), Math.min(first.z, second.z),
                    Math.max(first.x, second.x), Math.max(first.y, second.y), Math.max(first.z, second.z)));
        }
        return shape.optimize();
    }

    private IntegratedSailShapes() {
    }
}
