package com.seltanix.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Infused capacitor block. Being a BaseCapacitorBlock, it carries the receiver's search and column
 * count like a plain capacitor; the receiver checks for this class first to count it as infused.
 */
public class InfusedCapacitorBlock extends BaseCapacitorBlock {

    public InfusedCapacitorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The infused variant differs only in its block entity; placement, ticking and how the
        // receiver finds it all come from BaseCapacitorBlock.
        return new InfusedCapacitorBlockEntity(pos, state);
    }
}
