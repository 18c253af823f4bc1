// Stand-in for ComputerCraft's MonitorBlockEntity: a monitor of one block facing as its block, with its terminal (15 x 10
// characters); the monitor mod's joining of blocks into one monitor is not rebuilt.
package dan200.computercraft.shared.peripheral.monitor;

import dan200.computercraft.core.terminal.Terminal;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class MonitorBlockEntity extends BlockEntity {
    private final boolean advanced;
    private final ClientMonitor clientMonitor;

    public MonitorBlockEntity(BlockEntityType<? extends MonitorBlockEntity> type, BlockPos pos, BlockState state, boolean advanced) {
        super(type, pos, state);
        this.advanced = advanced;
        this.clientMonitor = new ClientMonitor(this, new Terminal(15, 10));
    }

    public ClientMonitor getOriginClientMonitor() {
        return clientMonitor;
    }

    public int getWidth() {
        return 1;
    }

    public int getHeight() {
        return 1;
    }

    public Direction getDirection() {
        return getBlockState().getValue(MonitorBlock.FACING);
    }

    public Direction getFront() {
        return getDirection();
    }

    /** The block space of the whole monitor. */
    public AABB getRenderBoundingBox() {
        return new AABB(worldPosition);
    }
}
