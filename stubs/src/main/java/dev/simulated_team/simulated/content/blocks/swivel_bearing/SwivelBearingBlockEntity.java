// Stand-in for Simulated's SwivelBearingBlockEntity: whether the bearing is assembled.
package dev.simulated_team.simulated.content.blocks.swivel_bearing;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SwivelBearingBlockEntity extends BlockEntity {
    private boolean assembled;

    public SwivelBearingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public boolean isAssembled() {
        return assembled;
    }

    public void toggleAssembly() {
        assembled = !assembled;
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean("Assembled", assembled);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        assembled = tag.getBoolean("Assembled");
    }
}
