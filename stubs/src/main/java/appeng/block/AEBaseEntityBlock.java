// Stand-in for AE2's AEBaseEntityBlock: a block bound to its block entity type (and tickers) at setup, with an
// orientation strategy that adds its properties and picks the orientation on placement.
package appeng.block;

import appeng.api.orientation.IOrientationStrategy;
import appeng.api.orientation.OrientationStrategies;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;

/**
 * Here T may be any BlockEntity and the class extends Block directly; in AE2, T must be an
 * AEBaseBlockEntity and the class extends AEBaseBlock.
 */
public abstract class AEBaseEntityBlock<T extends BlockEntity> extends Block implements EntityBlock {
    private Class<T> blockEntityClass;
    private BlockEntityType<T> blockEntityType;
    private BlockEntityTicker<? super T> clientTicker;
    private BlockEntityTicker<? super T> serverTicker;

    protected AEBaseEntityBlock(Properties properties) {
        super(properties);
    }

    /** The properties of AE2's metal machines. */
    protected static Properties metalProps() {
        return Properties.of().mapColor(MapColor.METAL).sound(SoundType.METAL).strength(2.2f, 11).requiresCorrectToolForDrops();
    }

    public void setBlockEntity(Class<T> blockEntityClass, BlockEntityType<T> blockEntityType,
                               BlockEntityTicker<? super T> clientTicker, BlockEntityTicker<? super T> serverTicker) {
        this.blockEntityClass = blockEntityClass;
        this.blockEntityType = blockEntityType;
        this.clientTicker = clientTicker;
        this.serverTicker = serverTicker;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return blockEntityType == null ? null : blockEntityType.create(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityTicker<E> getTicker(Level level, BlockState state, BlockEntityType<E> type) {
        if (type != blockEntityType) {
            return null;
        }
        return (BlockEntityTicker<E>) (level.isClientSide() ? clientTicker : serverTicker);
    }

    public IOrientationStrategy getOrientationStrategy() {
        return OrientationStrategies.none();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(getOrientationStrategy().getProperties().toArray(new Property<?>[0]));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return getOrientationStrategy().getStateForPlacement(defaultBlockState(), context);
    }

    /** The block state that shows the block entity's state; AE2 asks for it when the block entity is marked for update. */
    protected BlockState updateBlockStateFromBlockEntity(BlockState currentState, T blockEntity) {
        return currentState;
    }

    /** Called by AE2's block entities from markForUpdate. */
    public BlockState getBlockStateFor(BlockState currentState, BlockEntity blockEntity) {
        return blockEntityClass != null && blockEntityClass.isInstance(blockEntity)
                ? updateBlockStateFromBlockEntity(currentState, blockEntityClass.cast(blockEntity)) : currentState;
    }
}
