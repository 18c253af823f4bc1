/*
 * Block entity with no energy or settings of its own, carrying only an animation cache; capacitors
 * searching for a Seltanix Receiver pass through it, so chains of extenders link capacitors to a
 * more distant receiver.
 */
package com.seltanix.block;

import com.seltanix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class CollectorExtenderBlockEntity extends BlockEntity implements GeoBlockEntity {

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public CollectorExtenderBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.EXTENDER_BE.get(), pos, blockState);
    }

    /**
     * Registers no animation controllers; the cache made at construction is returned as is.
     */
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
