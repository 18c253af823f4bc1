// Stand-in for Compact Flap's AnalogSwivelBearingBlockEntity: a swivel whose target angle is proportional to the
// redstone signal, 6 degrees a level.
package dev.qwxon.compactflap.content.blocks.analog_swivel_bearing;

import dev.qwxon.compactflap.content.blocks.compact_swivel_flap.CompactSwivelFlapBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class AnalogSwivelBearingBlockEntity extends CompactSwivelFlapBlockEntity {
    public AnalogSwivelBearingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected double computeTargetAngleDegrees() {
        return signal * 6.0;
    }
}
