package ace.flight.neoforge.mixin.compat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hook on Compact Flap's analog swivel bearing target angle computation.
 */
@Mixin(targets = "dev.qwxon.compactflap.content.blocks.analog_swivel_bearing.AnalogSwivelBearingBlockEntity",
        remap = false)
public abstract class CompactFlapAnalogSwivelBearingBEMixin {

    /**
     * Cancellable HEAD hook that does nothing, so the bearing keeps computing its own angle.
     */
    @Inject(method = "computeTargetAngleDegrees()D", at = @At("HEAD"), cancellable = true, remap = false)
    @SuppressWarnings("unused")
    private void cfc$useFlightComputerTargetAngle(CallbackInfoReturnable<Double> cir) {
        // Intentionally empty: the bearing keeps computing its own target angle.
    }
}
