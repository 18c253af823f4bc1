// Stand-in for Create's MechanicalBearingBlockEntity: a bearing that takes the blocks on its front into a contraption
// and turns it each tick at a speed set by its rotation input.
package com.simibubi.create.content.contraptions.bearing;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.IControlContraption;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import java.util.List;

public class MechanicalBearingBlockEntity extends GeneratingKineticBlockEntity implements IControlContraption {
    protected ControlledContraptionEntity movedContraption;
    protected float angle;
    protected boolean running;

    public MechanicalBearingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public ControlledContraptionEntity getMovedContraption() {
        return movedContraption;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean isAttachedTo(AbstractContraptionEntity contraption) {
        return movedContraption == contraption;
    }

    /**
     * Takes the blocks in a line out from its front face (with their block entities' data) into a contraption anchored
     * at the first of them, adds it to the level and starts turning it from angle 0.
     */
    public void assemble() {
        Direction facing = getBlockState().getValue(BearingBlock.FACING);
        BlockPos anchor = worldPosition.relative(facing);
        Contraption contraption = new Contraption();
        for (BlockPos pos = anchor; !level.getBlockState(pos).isAir(); pos = pos.relative(facing)) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            BlockPos local = pos.subtract(anchor);
            contraption.getBlocks().put(local, new StructureTemplate.StructureBlockInfo(local, level.getBlockState(pos),
                    blockEntity == null ? null : blockEntity.getUpdateTag(level.registryAccess())));
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
        movedContraption = new ControlledContraptionEntity(level, contraption, anchor, worldPosition, facing.getAxis());
        level.addFreshEntity(movedContraption);
        running = true;
        angle = 0;
        sendData();
    }

    /**
     * A running bearing turns its contraption by its angular speed; the client's copy, which holds no contraption,
     * turns its angle from the state it was last sent.
     */
    @Override
    public void tick() {
        super.tick();
        if (running && (movedContraption != null || level.isClientSide)) {
            angle = (angle + getAngularSpeed()) % 360;
            if (movedContraption != null) movedContraption.setAngle(angle);
        }
    }

    /** Degrees turned per tick at the current speed. */
    public float getAngularSpeed() {
        return getSpeed() * 3 / 10f;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putBoolean("Running", running);
        tag.putFloat("Angle", angle);
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        running = tag.getBoolean("Running");
        angle = tag.getFloat("Angle");
        super.read(tag, registries, clientPacket);
    }
}
