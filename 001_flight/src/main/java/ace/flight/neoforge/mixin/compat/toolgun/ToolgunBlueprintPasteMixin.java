package ace.flight.neoforge.mixin.compat.toolgun;

import ace.flight.neoforge.compat.toolgun.ToolgunBlueprintRepairQueue;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The toolgun's blueprint paste hands the plot it wrote (its PlotBlockTransform) to the repair
 * queue, which restores the pasted redstone proxies' links once the pasted blocks are in place.
 */
@Pseudo
@Mixin(targets = "com.enxv.aeronauticsstructuretool.blueprint.BlueprintPaster", remap = false)
public abstract class ToolgunBlueprintPasteMixin {
    @Inject(method = "paste", at = @At("RETURN"), require = 1)
    private static void cfc$repairPastedLinks(ServerLevel level, UUID blueprintId, BlockPos at,
                                              CallbackInfoReturnable<Object> cir) {
        // This runs at RETURN, after the plot has been written. The return value is passed on
        // untyped.
        ToolgunBlueprintRepairQueue.enqueuePaste(level, cir.getReturnValue());
    }
}
