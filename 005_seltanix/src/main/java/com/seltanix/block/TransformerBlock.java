package com.seltanix.block;

import com.seltanix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Transformer block: hands the receiver's energy to the blocks around it. Its FE capability is
 * only offered on FACING.getOpposite(), the side away from the player who placed it.
 */
public class TransformerBlock extends Block implements EntityBlock {
    /**
     * The vanilla horizontal "facing" property, so GeckoLib's block renderer turns the model by
     * it.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public TransformerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH is only the default. Placement always sets FACING from the player's view.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be registered here for the default state and the renderer's rotation to find
        // it.
        builder.add(FACING);
    }

    /**
     * For example, a player looking north gives FACING south, so the FE side faces north, away
     * from the player.
     */
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // FACING points at the player, so the FE side (its opposite) points into the block the
        // transformer was placed against.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // A new transformer holds no energy until its tick draws from the receiver.
        return new TransformerBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The block entity's tick returns at once on the client, so only the server gets a ticker.
        if (level.isClientSide || type != ModBlockEntities.TRANSFORMER_BE.get()) return null;
        // The type check above ensures this ticker only ever receives TransformerBlockEntity
        // instances.
        return (tickLevel, tickPos, tickState, tickEntity) ->
                TransformerBlockEntity.tick(tickLevel, tickPos, tickState, (TransformerBlockEntity) tickEntity);
    }
}
