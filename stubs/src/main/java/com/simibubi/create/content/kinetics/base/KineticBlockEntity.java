// Stand-in for Create's KineticBlockEntity: a block entity turned by a rotation network at a speed (rpm), which a
// network too weak for its load overstresses.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import java.util.List;

public abstract class KineticBlockEntity extends SmartBlockEntity implements IHaveGoggleInformation {
    protected float speed;
    /**
     * Nothing here computes stress, so this changes only when read from saved or synced data;
     * Create's network sets it.
     */
    protected boolean overStressed;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Create returns 0 while overstressed; this stub always returns the set speed.
     */
    public float getSpeed() {
        return speed;
    }

    /** The network turns the block at the speed. */
    public void setSpeed(float speed) {
        this.speed = speed;
        sendData();
    }

    public boolean isOverStressed() {
        return overStressed;
    }

    /** Create's lines: an overstressed network. */
    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        if (overStressed) {
            tooltip.add(Component.translatable("create.gui.stressometer.overstressed").withStyle(ChatFormatting.GOLD));
            return true;
        }
        return false;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putFloat("Speed", speed);
        tag.putBoolean("Overstressed", overStressed);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        speed = tag.getFloat("Speed");
        overStressed = tag.getBoolean("Overstressed");
    }
}
