// Stand-in for ComputerCraft's MonitorBlockEntity: a monitor block facing as its block, with its terminal (15 x 10
// characters a block); monitor blocks of the same kind and facing that fill a rectangle side by side are one monitor,
// whose origin is its lower left block seen from the front, with one terminal sized to the whole screen.
package dan200.computercraft.shared.peripheral.monitor;

import dan200.computercraft.core.terminal.Terminal;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MonitorBlockEntity extends BlockEntity {
    /** The screen's inset from the monitor's edge, in blocks, and the terminal of a one-block monitor. */
    private static final double INSET = 0.15625;
    private static final int COLUMNS = 15;
    private static final int ROWS = 10;

    private final boolean advanced;
    private ClientMonitor clientMonitor;

    public MonitorBlockEntity(BlockEntityType<? extends MonitorBlockEntity> type, BlockPos pos, BlockState state, boolean advanced) {
        super(type, pos, state);
        this.advanced = advanced;
        this.clientMonitor = new ClientMonitor(this, new Terminal(COLUMNS, ROWS));
    }

    /** The monitor this block is part of: its origin, width and height. */
    private record Shape(MonitorBlockEntity origin, int width, int height) {
    }

    /**
     * The blocks joined to this one across the front (same block, same facing) fill a rectangle: it is one monitor;
     * otherwise this block is a monitor by itself.
     */
    private Shape shape() {
        if (level == null) return new Shape(this, 1, 1);
        Direction right = getDirection().getCounterClockWise();
        Set<BlockPos> joined = new HashSet<>();
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        open.add(worldPosition);
        while (!open.isEmpty()) {
            BlockPos pos = open.poll();
            if (!joined.contains(pos) && level.getBlockState(pos).equals(getBlockState()) && level.getBlockEntity(pos) instanceof MonitorBlockEntity) {
                joined.add(pos);
                open.addAll(List.of(pos.relative(right), pos.relative(right.getOpposite()), pos.above(), pos.below()));
            }
        }
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (BlockPos pos : joined) {
            int x = (pos.getX() - worldPosition.getX()) * right.getStepX() + (pos.getZ() - worldPosition.getZ()) * right.getStepZ();
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, pos.getY());
            maxY = Math.max(maxY, pos.getY());
        }
        int width = maxX - minX + 1;
        int height = maxY - minY + 1;
        if (joined.size() != width * height) return new Shape(this, 1, 1);
        BlockPos origin = worldPosition.relative(right, minX);
        origin = new BlockPos(origin.getX(), minY, origin.getZ());
        return new Shape((MonitorBlockEntity) level.getBlockEntity(origin), width, height);
    }

    /** The origin's client monitor, its terminal as many characters as the whole screen holds. */
    public ClientMonitor getOriginClientMonitor() {
        Shape shape = shape();
        MonitorBlockEntity origin = shape.origin();
        int columns = (int) Math.round(COLUMNS * (shape.width() - 2 * INSET) / (1 - 2 * INSET));
        int rows = (int) Math.round(ROWS * (shape.height() - 2 * INSET) / (1 - 2 * INSET));
        Terminal terminal = origin.clientMonitor.getTerminal();
        if (terminal.getWidth() != columns || terminal.getHeight() != rows) {
            origin.clientMonitor = new ClientMonitor(origin, new Terminal(columns, rows));
        }
        return origin.clientMonitor;
    }

    public int getWidth() {
        return shape().width();
    }

    public int getHeight() {
        return shape().height();
    }

    public Direction getDirection() {
        return getBlockState().getValue(MonitorBlock.FACING);
    }

    public Direction getFront() {
        return getDirection();
    }

    /** The block space of the whole monitor. */
    public AABB getRenderBoundingBox() {
        Shape shape = shape();
        BlockPos origin = shape.origin().worldPosition;
        BlockPos far = origin.relative(getDirection().getCounterClockWise(), shape.width() - 1).above(shape.height() - 1);
        return new AABB(Vec3.atLowerCornerOf(origin), Vec3.atLowerCornerOf(far).add(1, 1, 1));
    }
}
