/*
 * Changes the swivel bearing block so that its default item interaction runs only with an empty
 * hand or a cogwheel, and only when no tool gun is held in the other hand. It also unlinks the
 * bearing's block entity from its flight control computer when the block is replaced by a
 * different block. Removal first asks the computer to drop the mount, then clears the mount's own
 * thruster, sensor and link records.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.IFCCSwivelMount;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.item.FlightControlToolGunItem;

import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.content.kinetics.simpleRelays.CogwheelBlockItem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev/simulated_team/simulated/content/blocks/swivel_bearing/SwivelBearingBlock", remap = false)
public abstract class SwivelBearingBlockMixin extends DirectionalKineticBlock {

    protected SwivelBearingBlockMixin(BlockBehaviour.Properties props) { super(props); }

    /**
     * Injected at HEAD and cancellable, so setting a return value skips the block's own handling
     * entirely.
     */
    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true, remap = false)
    private void cfc$onlyEmptyHandTogglesAssembly(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                                  Player player, InteractionHand hand, BlockHitResult hit,
                                                  CallbackInfoReturnable<ItemInteractionResult> cir) {
        // Cogwheels always fall through to the original code, even with a tool gun in the other
        // hand.
        if (stack.getItem() instanceof CogwheelBlockItem) return;

        InteractionHand otherHand = hand == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND
                : InteractionHand.MAIN_HAND;
        boolean otherHandHasToolGun = player.getItemInHand(otherHand).getItem()
                instanceof FlightControlToolGunItem;
        // Any held item, or a tool gun in the other hand, skips the default interaction: an empty
        // main hand with a tool gun in the off hand is skipped, while two empty hands reach the
        // original code.
        if (!stack.isEmpty() || otherHandHasToolGun) {
            cir.setReturnValue(ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION);
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Cleanup runs before super while the block entity is still at pos; the base removal may
        // discard it.
        cfc$handleMountBlockRemoved(level, pos, state, newState);
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    private static void cfc$handleMountBlockRemoved(Level level, BlockPos pos, BlockState state, BlockState newState) {
        // Client-side calls and state changes that keep the same block, such as property updates,
        // leave links intact.
        if (level.isClientSide || state.is(newState.getBlock())) return;
        BlockEntity be = level.getBlockEntity(pos);
        if (!(be instanceof IFCCSwivelMount mount)) return;

        BlockPos computerPos = mount.getFCCMountLinkedComputerPos();
        // The computer is told only if its position currently holds a flight control computer; the
        // mount is cleared either way.
        if (computerPos != null && level.getBlockEntity(computerPos) instanceof FlightControlComputerBlockEntity fcc) {
            fcc.removeMountAt(pos);
        }
        // The mount's own records are cleared after the computer is notified, so the computer is
        // told about the mount before its link is erased.
        mount.clearFCCMountedThrusters();
        mount.clearFCCMountedSensors();
        mount.clearFCCMountLinked();
    }
}
