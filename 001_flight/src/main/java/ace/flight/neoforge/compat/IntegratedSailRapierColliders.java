/*
 * Supplies a voxel collider for each integrated sail block position and rebuilds its boxes only
 * when the sail's geometry or orientation changes. Each position owns a Slot with two buffers. A
 * shape change flips to the other buffer and refills it, so the buffer handed out last time is not
 * cleared in the same call. Buffers are tied to a material of friction, volume and restitution.
 * When the material changes, or release or releaseSection drops a position, the buffers go to a
 * per-material spare pool for reuse.
 */
package ace.flight.neoforge.compat;

import ace.flight.block.IntegratedSailBlock;
import ace.flight.block.IntegratedSailBlockEntity;
import ace.flight.block.IntegratedSailGeometry;
import ace.flight.block.IntegratedSailShapes;

import dev.ryanhcode.sable.physics.config.block_properties.PhysicsBlockPropertyHelper;
import dev.ryanhcode.sable.physics.impl.rapier.Rapier3D;
import dev.ryanhcode.sable.physics.impl.rapier.collider.RapierVoxelColliderData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

/** Per-position double-buffered voxel collider cache, with spare buffers pooled by material. */
public final class IntegratedSailRapierColliders {
    /**
     * Record equality on the three doubles decides whether a slot or a pooled buffer can be
     * reused.
     */
    private record Material(double friction, double volume, double restitution) {}
    /**
     * Equal to a slot's last shape means its active buffer already holds the right boxes.
     */
    private record Shape(IntegratedSailGeometry geometry, Direction u, Direction n, Direction v) {}

    /**
     * data[active] is the buffer filled last; shape stays null until the first build, so the first
     * get for a position always builds.
     */
    private static final class Slot {
        final Material material;
        final RapierVoxelColliderData[] data = new RapierVoxelColliderData[2];
        int active;
        Shape shape;
        Slot(Material material) { this.material = material; }
    }

    private final Map<BlockPos, Slot> slots = new HashMap<>();
    private final Map<Material, ArrayDeque<RapierVoxelColliderData>> spare = new HashMap<>();

    public RapierVoxelColliderData get(Level level, BlockPos pos, BlockState state) {
        // Non-sail blocks get null instead of a collider.
        if (!(state.getBlock() instanceof IntegratedSailBlock)) return null;
        var geometry = level.getBlockEntity(pos) instanceof IntegratedSailBlockEntity be
            ? be.geometry() : IntegratedSailGeometry.DEFAULT;
        Material material = new Material(PhysicsBlockPropertyHelper.getFriction(state),
            PhysicsBlockPropertyHelper.getVolume(state), PhysicsBlockPropertyHelper.getRestitution(state));
        Shape shape = new Shape(geometry,
            IntegratedSailBlock.front(state), state.getValue(IntegratedSailBlock.FACING), IntegratedSailBlock.side(state));
        Slot slot = slots.get(pos);
        // The material changed, so the old buffers go back to the old material's pool and a fresh
        // slot is created.
        if (slot != null && !slot.material.equals(material)) {
            release(pos);
            slot = null;
        }
        if (slot == null) {
            slot = new Slot(material);
            // Stores an immutable copy as the key, since a caller's position object may change
            // later.
            slots.put(pos.immutable(), slot);
        }
        if (shape.equals(slot.shape)) return slot.data[slot.active];
        // Flips between the two buffers: 0 becomes 1, and a second change flips back to 0 and
        // reuses the first buffer.
        slot.active = 1 - slot.active;
        var data = slot.data[slot.active];
        if (data == null) {
            var pool = spare.computeIfAbsent(material, ignored -> new ArrayDeque<>());
            // A pooled buffer of the same material is used before a new entry is created.
            data = pool.pollFirst();
            if (data == null) data = Rapier3D.createVoxelColliderEntry(
                material.friction, material.volume, material.restitution, false, null);
            slot.data[slot.active] = data;
        }
        // A reused buffer still holds its previous boxes, so it is cleared before refilling.
        data.clearBoxes();
        var output = data;
        IntegratedSailShapes.collision(geometry, shape.u, shape.n, shape.v)
            .forAllBoxes((x0, y0, z0, x1, y1, z1) -> output.addBox(
                new Vector3d(x0, y0, z0), new Vector3d(x1, y1, z1)));
        slot.shape = shape;
        return data;
    }

    public void release(BlockPos pos) {
        var slot = slots.remove(pos);
        if (slot == null) return;
        var pool = spare.computeIfAbsent(slot.material, ignored -> new ArrayDeque<>());
        // Both buffers, where they exist, join the pool; with the slot removed, the next get for
        // this position starts a new slot.
        for (var data : slot.data) if (data != null) pool.addLast(data);
    }

    public void releaseSection(int x, int y, int z) {
        // Iterates a copy of the keys because release removes entries. Shifting by 4 gives the
        // 16-block section index, e.g. x = -1 falls in section -1.
        for (BlockPos pos : new ArrayList<>(slots.keySet())) {
            if ((pos.getX() >> 4) == x && (pos.getY() >> 4) == y && (pos.getZ() >> 4) == z) release(pos);
        }
    }
}
