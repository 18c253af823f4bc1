package com.seltanix.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Collector extender: one block of a square ring around a receiver, in the receiver's layer.
 * CORNER picks the corner model on the client; it is worked out on placement and whenever a
 * horizontal neighbour changes.
 */
public class CollectorExtenderBlock extends Block implements EntityBlock {
    /** Every state carries it; the client model reads it without checking. */
    public static final BooleanProperty CORNER = BooleanProperty.create("corner");

    /** The receiver counts rings up to this Chebyshev radius. */
    private static final int MAX_RING_RADIUS = 4;

    public CollectorExtenderBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Placement and neighbour changes set the real value. Until then every state is a straight
        // piece.
        registerDefaultState(stateDefinition.any().setValue(CORNER, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(CORNER);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Placement decides from the blocks already there, so a ring laid before its receiver may
        // start with the neighbour-based answer.
        return defaultBlockState().setValue(CORNER, isCorner(ctx.getLevel(), ctx.getClickedPos()));
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Rings lie flat, so only horizontal neighbours can change the answer.
        if (dir.getAxis().isVertical()) return state;
        // Recomputed from the world, not from neighborState, because the receiver search looks
        // well past the direct neighbour.
        return state.setValue(CORNER, isCorner(level, pos));
    }

    /**
     * With a receiver in the same layer within ring range, the block is a corner when it sits on
     * a diagonal of the nearest one, e.g. at (2, -2) from it. Concentric rings touch each other,
     * so neighbours alone cannot tell an inner corner from a straight piece there. Without a
     * receiver, a corner is a block with exactly one extender beside it on the east-west line and
     * exactly one on the north-south line.
     */
    private static boolean isCorner(BlockGetter level, BlockPos pos) {
        // Searched ring by ring outward, so the nearest receiver decides.
        for (int r = 1; r <= MAX_RING_RADIUS; r++) {
            // The border of radius r holds 8r positions, so all four radii check 8 + 16 + 24 + 32
            // = 80 blocks.
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only the border of the square at radius r; the inside was searched already.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    // Offset 0 on y: only receivers in the extender's own layer count, and any
                    // beyond radius 4 are never seen.
                    if (level.getBlockState(pos.offset(dx, 0, dz)).getBlock() instanceof ReceiverBlock) {
                        // When two receivers lie at the same distance, the first one found in dx
                        // then dz order decides. (2, -2) is a corner; (2, 1) is not.
                        return Math.abs(dx) == Math.abs(dz);
                    }
                }
            }
        }
        boolean east = isExtender(level, pos.east());
        boolean west = isExtender(level, pos.west());
        boolean north = isExtender(level, pos.north());
        boolean south = isExtender(level, pos.south());
        // With extenders east and south only, it is a corner; east and west is a straight piece;
        // all four or none is not a corner.
        return east != west && north != south;
    }

    private static boolean isExtender(BlockGetter level, BlockPos pos) {
        return level.getBlockState(pos).getBlock() instanceof CollectorExtenderBlock;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CollectorExtenderBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }
}
