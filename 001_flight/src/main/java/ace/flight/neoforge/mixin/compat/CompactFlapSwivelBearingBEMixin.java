/*
 * Injects at the head of three update methods of the swivel flap block entity. Each handler has an
 * empty body and never calls cancel, so the flap's own redstone reading, redstone-change handling
 * and target-angle application run unchanged.
 */
package ace.flight.neoforge.mixin.compat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks on Compact Flap's swivel flap block entity. The hooks currently leave the
 * original redstone and target angle handling untouched.
 */
@Mixin(targets = "dev.qwxon.compactflap.content.blocks.compact_swivel_flap.CompactSwivelFlapBlockEntity",
        remap = false)
public abstract class CompactFlapSwivelBearingBEMixin {

    @Unique private static final String CFC$ANALOG_SWIVEL_BE_CLASS =
            "dev.qwxon.compactflap.content.blocks.analog_swivel_bearing.AnalogSwivelBearingBlockEntity";

    /**
     * cancellable lets this handler stop updateRedstoneSignals, but with no ci.cancel() call the
     * method always proceeds.
     */
    @Inject(method = "updateRedstoneSignals()V", at = @At("HEAD"), cancellable = true, remap = false)
    @SuppressWarnings("unused")
    private void cfc$ignoreAnalogSignalsWhenLinked(CallbackInfo ci) {
    }

    @Inject(method = "onRedstoneChanged()V", at = @At("HEAD"), cancellable = true, remap = false)
    @SuppressWarnings("unused")
    private void cfc$ignoreAnalogRedstoneChangesWhenLinked(CallbackInfo ci) {
    }

    @Inject(method = "applyCompactTargetAngle()V", at = @At("HEAD"), cancellable = true, remap = false)
    @SuppressWarnings("unused")
    private void cfc$keepFlightComputerTargetAngle(CallbackInfo ci) {
    }

    @Unique
    private boolean cfc$isLinkedAnalogSwivelBearing() {
        return false;
    }
}
