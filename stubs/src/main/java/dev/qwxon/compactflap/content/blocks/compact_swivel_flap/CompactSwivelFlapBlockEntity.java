// Stand-in for Compact Flap's CompactSwivelFlapBlockEntity: a swivel flap whose target angle follows the strongest
// redstone signal around it: swung out to 90 degrees while powered, back to 0 when not.
package dev.qwxon.compactflap.content.blocks.compact_swivel_flap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CompactSwivelFlapBlockEntity extends BlockEntity {
    protected int signal;
    private double targetAngle;

    public CompactSwivelFlapBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void updateRedstoneSignals() {
        int strongest = 0;
        for (Direction direction : Direction.values()) {
            strongest = Math.max(strongest, level.getSignal(worldPosition.relative(direction), direction));
        }
        if (strongest != signal) {
            signal = strongest;
            onRedstoneChanged();
        }
    }

    protected void onRedstoneChanged() {
        applyCompactTargetAngle();
        setChanged();
    }

    protected void applyCompactTargetAngle() {
        targetAngle = computeTargetAngleDegrees();
    }

    protected double computeTargetAngleDegrees() {
        return signal > 0 ? 90.0 : 0.0;
    }
}
