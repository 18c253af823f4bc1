package com.seltanix.block;

import com.seltanix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Assembler block: opens the assembler menu, ticks the block entity on the server and drops the
 * inventory when removed. FACING is the front, which is always closed to automation.
 */
public class SeltanixAssemblerBlock extends Block implements EntityBlock {
    /** Horizontal only; the model rotates about the vertical axis and passes up and down through. */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /** Set by the block entity while a craft is progressing. */
    public static final BooleanProperty RUNNING = BooleanProperty.create("running");

    public SeltanixAssemblerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH and not running are only the defaults. Placement overrides FACING, and the block
        // entity flips RUNNING.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(RUNNING, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // This runs from the Block constructor, so FACING and RUNNING already exist when
        // registerDefaultState sets them.
        builder.add(FACING, RUNNING);
    }

    /**
     * getHorizontalDirection is the way the player looks. A player looking north therefore gives
     * FACING south, toward them.
     */
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The front faces the player who placed it.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // A fresh block entity starts with an empty inventory and no craft in progress.
        return new SeltanixAssemblerBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The GeckoLib model is drawn by the block entity renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks only on the server and only for the assembler type, which also makes the cast
        // below hold.
        if (level.isClientSide || type != ModBlockEntities.SELTANIX_ASSEMBLER.get()) return null;
        return (tickLevel, tickPos, tickState, tickEntity) ->
                SeltanixAssemblerBlockEntity.serverTick(tickLevel, tickPos, tickState, (SeltanixAssemblerBlockEntity) tickEntity);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The menu opens on the server only; the position is what SeltanixAssemblerMenu.fromNetwork
        // reads on the client.
        if (!level.isClientSide && player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof SeltanixAssemblerBlockEntity assembler) {
            // The assembler block entity is its own menu provider, unlike the receiver and
            // railgun.
            sp.openMenu(assembler, buf -> buf.writeBlockPos(pos));
        }
        // The result is SUCCESS on the client and CONSUME on the server, so the click is never
        // passed on to item use.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A state change of the same block (FACING or RUNNING) keeps the inventory; only a real
        // removal drops it.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof SeltanixAssemblerBlockEntity assembler) {
            // dropContents empties the whole inventory into the world before super removes the
            // block entity.
            assembler.dropContents(level, pos);
        }
        // super runs last, because the block entity must still be present for the lookup above.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
