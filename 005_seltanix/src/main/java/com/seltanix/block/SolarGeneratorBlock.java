/*
 * Solar generator block whose energy work lives in its block entity. It adds a GENERATING flag to
 * its block state, gives only the server a ticker for the solar generator type, opens the block
 * entity's own menu on use, and empties that block entity when a different block takes its place.
 * Because the block entity flips GENERATING by replacing the state, onRemove must tell such a
 * state swap from a real removal.
 */
package com.seltanix.block;

import com.seltanix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Solar generator block: opens the generator menu, ticks the block entity on the server and drops
 * the upgrade and charge slots when removed.
 */
public class SolarGeneratorBlock extends Block implements EntityBlock {
    /** Set by the block entity while it makes energy this tick. */
    public static final BooleanProperty GENERATING = BooleanProperty.create("generating");

    public SolarGeneratorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The state definition is built from createBlockStateDefinition inside the super
        // constructor, so GENERATING already exists when the default is set here.
        registerDefaultState(stateDefinition.any().setValue(GENERATING, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Every property read or set through setValue must be listed here, or setValue throws at
        // runtime.
        builder.add(GENERATING);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SolarGeneratorBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returning null leaves the client without any ticker, and matching the exact registered
        // type is what makes the cast in the lambda below hold.
        if (level.isClientSide || type != ModBlockEntities.SOLAR_GENERATOR.get()) return null;
        return (tickLevel, tickPos, tickState, tickEntity) ->
                SolarGeneratorBlockEntity.serverTick(tickLevel, tickPos, tickState, (SolarGeneratorBlockEntity) tickEntity);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The position is what SolarGeneratorMenu.fromNetwork reads on the client.
        if (!level.isClientSide && player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof SolarGeneratorBlockEntity generator) {
            sp.openMenu(generator, buf -> buf.writeBlockPos(pos));
        }
        // The client reports success and the server reports consume, so the hand swings once and
        // the use is not passed on.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Toggling GENERATING replaces the state with the same block and must keep the slots.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof SolarGeneratorBlockEntity generator) {
            generator.dropContents(level, pos);
        }
        // The drop happens first because super.onRemove removes the block entity that dropContents
        // reads its slots from.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
