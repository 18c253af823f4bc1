package com.seltanix.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Capacitor block: a part of the receiver structure, counted by the receiver when stacked below
 * it or below a ring. It has no ticker, as its block entity only answers queries. Subclassed by
 * the infused capacitor, which the receiver counts separately.
 */
public class BaseCapacitorBlock extends Block implements EntityBlock {

    public BaseCapacitorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BaseCapacitorBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // ENTITYBLOCK_ANIMATED skips the baked block model, so the block entity renderer alone
        // draws the block. Without a renderer for this block entity, it shows nothing.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }
}
