/*
 * Capacitor block entity whose capacity is one billion RF plus the upgrade bonus the base class
 * reports; all other behaviour is inherited.
 */
package com.seltanix.block;

import com.seltanix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class InfusedCapacitorBlockEntity extends BaseCapacitorBlockEntity {
    /** 1 billion RF base capacity. */
    public static final long BASE_CAPACITY = 1_000_000_000L;

    public InfusedCapacitorBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.INFUSED_CAPACITOR_BE.get(), pos, blockState);
    }

    @Override
    public long getCapacity() {
        // Capacity is the base plus the bonus, recomputed on each call.
        return BASE_CAPACITY + getUpgradeBonus();
    }
}
