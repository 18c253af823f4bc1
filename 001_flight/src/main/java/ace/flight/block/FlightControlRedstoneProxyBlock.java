/*
 * Defines a horizontally facing block that owns a redstone proxy block entity. Placement turns its
 * front toward the placing player, and a rotation done with the level at hand also passes the turn
 * to the block entity. On the server only, a ticker forwards each game tick to the block entity's
 * static tick. Using the block with an empty hand opens the block entity as a menu.
 */
package ace.flight.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Redstone proxy block. Its front (FACING) faces the player who placed it; the six proxy faces are
 * named relative to it. The block entity polls the faces every tick, so the block itself needs no
 * neighbour updates. Using it opens the face mapping editor.
 */
public class FlightControlRedstoneProxyBlock extends BaseEntityBlock implements FlightWrenchable {
    /**
     * Horizontal facing only, so the front takes one of four values and never points up or down.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final MapCodec<FlightControlRedstoneProxyBlock> CODEC = simpleCodec(FlightControlRedstoneProxyBlock::new);

    public FlightControlRedstoneProxyBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The superclass constructor has already built the state definition, FACING included,
        // through createBlockStateDefinition, so NORTH can be set as the default here.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The player's horizontal direction is where they look, and its opposite points back at
        // them, so a player looking north places a block facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    /**
     * A rotation with the level at hand also turns the offsets the proxy stores, so its links
     * still point at the same blocks.
     */
    @Override
    public BlockState rotate(BlockState state, LevelAccessor level, BlockPos pos, Rotation rotation) {
        // The stored references are turned before the state so both reflect the same rotation;
        // without a proxy entity only FACING turns.
        if (level.getBlockEntity(pos) instanceof FlightControlRedstoneProxyBlockEntity proxy) {
            proxy.rotatePersistentReferences(rotation);
        }
        return rotate(state, rotation);
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror becomes a rotation judged from the current facing: a front-back mirror turns an
        // east- or west-facing block 180 degrees, while north or south stays unchanged.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FlightControlRedstoneProxyBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker, so polling happens only on the server.
        if (level.isClientSide) return null;
        return (lvl, pos, st, be) -> {
            // The ticker is generic over the block entity type, so the instance check recovers the
            // proxy before the static tick is called.
            if (be instanceof FlightControlRedstoneProxyBlockEntity proxy) {
                FlightControlRedstoneProxyBlockEntity.tick(lvl, pos, st, proxy);
            }
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The proxy itself is passed to openMenu as the menu provider; a client-side call or a
        // missing proxy entity opens nothing.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof FlightControlRedstoneProxyBlockEntity proxy) {
            serverPlayer.openMenu(proxy);
        }
        // Reports success on the client and consume on the server, even when no menu was opened.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
