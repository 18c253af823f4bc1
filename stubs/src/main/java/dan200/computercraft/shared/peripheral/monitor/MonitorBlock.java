// Stand-in for ComputerCraft's MonitorBlock: a monitor block, placed facing the player, holding a monitor block entity.
package dan200.computercraft.shared.peripheral.monitor;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import java.util.function.Supplier;

/**
 * Keeps only a horizontal facing, unlike ComputerCraft's monitor, which also stores an up or down
 * orientation and an edge state for joined neighbours.
 */
public class MonitorBlock extends HorizontalDirectionalBlock implements EntityBlock {
    private final Supplier<? extends BlockEntityType<? extends MonitorBlockEntity>> type;

    public MonitorBlock(Properties properties, Supplier<? extends BlockEntityType<? extends MonitorBlockEntity>> type) {
        super(properties);
        this.type = type;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return type.get().create(pos, state);
    }
}
