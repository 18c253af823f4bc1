/*
 * Block for the lamp: it carries no state, builds its codec from the properties constructor,
 * creates a SeltanixLampBlockEntity for each placed block, and uses ENTITYBLOCK_ANIMATED, so the
 * normal block model is not drawn and rendering is left to the block entity.
 */
package com.seltanix.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class SeltanixLampBlock extends BaseEntityBlock {

    public static final MapCodec<SeltanixLampBlock> CODEC = simpleCodec(SeltanixLampBlock::new);

    public SeltanixLampBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends SeltanixLampBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SeltanixLampBlockEntity(pos, state);
    }
}
