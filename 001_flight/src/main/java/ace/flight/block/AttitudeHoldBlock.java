/*
 * Defines the attitude hold controller block: a directional block whose FACING comes from the
 * clicked face on placement and follows structure rotation and mirroring, drawn as a plain model.
 * Using it on the server opens the block entity's menu, and its ticker passes every tick on both
 * sides to AttitudeHoldBlockEntity.tick. The kinetic hooks take the shaft axis from
 * ControllerOrientation.top, and they expose a bottom shaft only while the block entity's
 * renderShaft flag is set.
 */
package ace.flight.block;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.kinetics.base.IRotate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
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
 * Attitude hold block. FACING is the controller's top: it points away from the face it was placed
 * on. The shaft input is on the bottom, opposite the top, for controllers that have one. Using the
 * block opens its settings.
 */
public class AttitudeHoldBlock extends BaseEntityBlock implements FlightWrenchable, IRotate {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    /**
     * Built from the properties-only constructor; codec() returns this same instance.
     */
    public static final MapCodec<AttitudeHoldBlock> CODEC = simpleCodec(AttitudeHoldBlock::new);

    public AttitudeHoldBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // UP is only the registered default; a placed block always takes the clicked face instead.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.UP));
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
        // The clicked face is the face of the block being placed against. Placed under a ceiling,
        // that face is DOWN, so FACING is DOWN and the shaft side points up.
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AttitudeHoldBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The same ticker is returned for every level side and type. The instanceof check skips
        // any block entity at this position that is not a controller.
        return (lvl, pos, st, be) -> {
            if (be instanceof AttitudeHoldBlockEntity controller) {
                AttitudeHoldBlockEntity.tick(lvl, pos, st, controller);
            }
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The menu opens only on the server and only when the block entity is a MenuProvider. The
        // client still reports success so the interaction is consumed on both sides.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof MenuProvider provider) {
            serverPlayer.openMenu(provider);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * The only shaft is on the bottom face, and only for a controller whose block entity has one.
     */
    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        // With a top of UP, only the DOWN face qualifies. The face also needs a loaded controller
        // block entity with renderShaft set, so a controller without a shaft never connects to a
        // neighbouring shaft.
        return face == ControllerOrientation.top(state).getOpposite()
                && world.getBlockEntity(pos) instanceof AttitudeHoldBlockEntity controller
                && controller.renderShaft;
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        // The shaft runs along the axis of the top direction, so a bottom shaft turns about the
        // same axis.
        return ControllerOrientation.top(state).getAxis();
    }
}
