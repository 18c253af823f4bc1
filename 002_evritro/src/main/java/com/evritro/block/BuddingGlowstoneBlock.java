package com.evritro.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

/**
 * Grows glowstone clusters on its faces the way budding amethyst grows buds: on a random tick
 * (one in five), a free face gets a stage 1 cluster and a cluster facing away grows one stage.
 */
public class BuddingGlowstoneBlock extends Block {
    public BuddingGlowstoneBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Its properties carry no randomTicks(), so the block asks for random ticks itself.
     */
    @Override
    public boolean isRandomlyTicking(BlockState state) {
        return true;
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Only one random tick in five can grow anything.
        if (random.nextInt(5) != 0) {
            return;
        }
        // Each tick looks at one of the six faces, picked evenly, so a given face gets a chance in
        // about 1 in 30 random ticks.
        Direction direction = Direction.values()[random.nextInt(Direction.values().length)];
        BlockPos target = pos.relative(direction);
        BlockState targetState = level.getBlockState(target);
        Block next = null;
        // && binds tighter than ||: the face must be air or a water source. Flowing water is left
        // alone.
        if (targetState.isAir() || targetState.is(Blocks.WATER) && targetState.getFluidState().isSource()) {
            next = ModBlocks.GLOWSTONE_CLUSTER_1.get();
        } else if (targetState.getBlock() instanceof GlowstoneClusterBlock
                && targetState.getValue(AmethystClusterBlock.FACING) == direction) {
            if (targetState.is(ModBlocks.GLOWSTONE_CLUSTER_1.get())) {
                next = ModBlocks.GLOWSTONE_CLUSTER_2.get();
            } else if (targetState.is(ModBlocks.GLOWSTONE_CLUSTER_2.get())) {
                next = ModBlocks.GLOWSTONE_CLUSTER_3.get();
            } else if (targetState.is(ModBlocks.GLOWSTONE_CLUSTER_3.get())) {
                next = ModBlocks.GLOWSTONE_CLUSTER_4.get();
            }
        }
        if (next != null) {
            BlockState grown = next.defaultBlockState()
                    .setValue(AmethystClusterBlock.FACING, direction)
                    .setValue(AmethystClusterBlock.WATERLOGGED, targetState.getFluidState().getType() == Fluids.WATER);
            level.setBlockAndUpdate(target, grown);
        }
    }
}
