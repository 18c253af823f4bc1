/*
 * Stops the compact flap block's default item interaction whenever a flight control tool gun is
 * held in either hand. On removal by a different block it detaches the flap's links through
 * FlapBearingLinks.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.compat.FlapBearingLinks;
import ace.flight.item.FlightControlToolGunItem;

import com.simibubi.create.content.contraptions.bearing.BearingBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com/verr1/synaxis/content/blocks/flap/CompactFlapBlock", remap = false)
public abstract class SynaxisCompactFlapBlockMixin extends BearingBlock {
    protected SynaxisCompactFlapBlockMixin(BlockBehaviour.Properties properties) { super(properties); }

    /**
     * Cancellable HEAD injection; require = 1 makes a missing useItemOn an error.
     */
    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true, require = 1)
    private void cfc$toolGun(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                             InteractionHand hand, BlockHitResult hit,
                             CallbackInfoReturnable<ItemInteractionResult> cir) {
        InteractionHand other = hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        // Either hand counts, so a tool gun held in the off hand also blocks the bearing's own
        // use.
        if (stack.getItem() instanceof FlightControlToolGunItem
                || player.getItemInHand(other).getItem() instanceof FlightControlToolGunItem) {
            // SKIP_DEFAULT_BLOCK_INTERACTION keeps the block from acting on the click.
            cir.setReturnValue(ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION);
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Only server-side removals that swap in a different block, while a flap block entity is
        // still present, detach links.
        if (!level.isClientSide && !state.is(next.getBlock())
                && level.getBlockEntity(pos) instanceof IFCCFlapBearing flap) {
            FlapBearingLinks.detach(level, pos, flap);
        }
        // Detaching runs before super, while the block entity can still be looked up.
        super.onRemove(state, level, pos, next, moving);
    }
}
