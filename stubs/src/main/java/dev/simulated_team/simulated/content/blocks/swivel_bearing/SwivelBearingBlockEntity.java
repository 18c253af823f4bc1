// Stand-in for Simulated's SwivelBearingBlockEntity: a kinetic bearing that, assembled, carries the blocks in a line out
// from its front face as its contraption; they stay where they are, on the bearing's own body, as it does not turn them.
package dev.simulated_team.simulated.content.blocks.swivel_bearing;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SwivelBearingBlockEntity extends KineticBlockEntity {
    private boolean assembled;
    /** The contraption's blocks, relative to the bearing. */
    private final List<BlockPos> contraption = new ArrayList<>();

    public SwivelBearingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public boolean isAssembled() {
        return assembled;
    }

    /** Where the blocks its contraption carries are; none while disassembled. */
    public List<BlockPos> getContraptionBlocks() {
        return contraption.stream().map(worldPosition::offset).toList();
    }

    /** Assembles the blocks in a line out from its front face, up to the first air, or lets them go; clients are sent the new state. */
    public void toggleAssembly() {
        assembled = !assembled;
        contraption.clear();
        Direction facing = getBlockState().getValue(SwivelBearingBlock.FACING);
        for (BlockPos pos = worldPosition.relative(facing); assembled && !level.getBlockState(pos).isAir(); pos = pos.relative(facing)) {
            contraption.add(pos.subtract(worldPosition));
        }
        notifyUpdate();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putBoolean("Assembled", assembled);
        tag.putLongArray("Contraption", contraption.stream().mapToLong(BlockPos::asLong).toArray());
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        assembled = tag.getBoolean("Assembled");
        contraption.clear();
        Arrays.stream(tag.getLongArray("Contraption")).mapToObj(BlockPos::of).forEach(contraption::add);
    }
}
