// Stand-in for ComputerCraft's MonitorBlockEntity: a monitor of width x height blocks facing one way, with its
// terminal (15 x 10 characters per block); the monitor mod's joining of blocks into one monitor is not rebuilt.
package dan200.computercraft.shared.peripheral.monitor;

import dan200.computercraft.core.terminal.Terminal;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

public class MonitorBlockEntity extends BlockEntity {
    private final boolean advanced;
    private final int width;
    private final int height;
    private final Direction direction;
    private final ClientMonitor clientMonitor;

    public MonitorBlockEntity(BlockPos pos, boolean advanced, int width, int height, Direction direction) {
        super(null, pos, Blocks.STONE.defaultBlockState());
        this.advanced = advanced;
        this.width = width;
        this.height = height;
        this.direction = direction;
        this.clientMonitor = new ClientMonitor(this, new Terminal(15 * width, 10 * height));
    }

    public ClientMonitor getOriginClientMonitor() {
        return clientMonitor;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Direction getDirection() {
        return direction;
    }

    public Direction getFront() {
        return direction;
    }

    /** The block space of the whole monitor: width blocks to the monitor's right, height blocks up. */
    public AABB getRenderBoundingBox() {
        Direction right = direction.getCounterClockWise();
        BlockPos far = worldPosition.relative(right, width - 1).above(height - 1);
        return new AABB(Math.min(worldPosition.getX(), far.getX()), worldPosition.getY(), Math.min(worldPosition.getZ(), far.getZ()),
                Math.max(worldPosition.getX(), far.getX()) + 1, far.getY() + 1, Math.max(worldPosition.getZ(), far.getZ()) + 1);
    }
}
