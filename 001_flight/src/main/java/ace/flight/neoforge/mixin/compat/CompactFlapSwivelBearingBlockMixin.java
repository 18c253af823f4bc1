/*
 * Overrides block removal on the swivel flap block so that, on the server, replacing it with a
 * different block first detaches its mount from flight control. The linked computer drops the
 * mount, and the mount forgets its thrusters, sensors and link; normal removal then runs.
 */
package ace.flight.neoforge.mixin.compat;

import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "dev.qwxon.compactflap.content.blocks.compact_swivel_flap.CompactSwivelFlapBlock", remap = false)
public abstract class CompactFlapSwivelBearingBlockMixin extends DirectionalKineticBlock {

    protected CompactFlapSwivelBearingBlockMixin(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Cleanup runs before super.onRemove, which can remove the block entity, so the mount at
        // pos can still be fetched.
        cfc$handleMountBlockRemoved(level, pos, state, newState);
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    private static void cfc$handleMountBlockRemoved(Level level, BlockPos pos, BlockState oldState, BlockState newState) {
        if (level.isClientSide) return;
        // State changes that keep the same block, such as a new facing, leave the links in place.
        if (oldState.is(newState.getBlock())) return;

        BlockEntity be = level.getBlockEntity(pos);
        if (!(be instanceof ace.flight.api.IFCCSwivelMount mount)) return;

        net.minecraft.core.BlockPos computerPos = mount.getFCCMountLinkedComputerPos();
        // The computer is told only if its position still holds a
        // FlightControlComputerBlockEntity; the mount is cleared either way.
        if (computerPos != null && level.getBlockEntity(computerPos)
                instanceof ace.flight.block.FlightControlComputerBlockEntity computer) {
            computer.removeMountAt(pos);
        }

        mount.clearFCCMountedThrusters();
        mount.clearFCCMountedSensors();
        mount.clearFCCMountLinked();
    }
}
