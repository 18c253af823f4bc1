package ace.flight.neoforge.mixin.compat;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.IControlContraption;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the block entity (bearing, piston, ...) that controls a contraption entity. */
@Mixin(value = ControlledContraptionEntity.class, remap = false)
public interface ControlledContraptionControllerAccessor {
    /**
     * Create's own method name is used as is, because this mixin is applied with remapping off.
     */
    @Invoker("getController")
    IControlContraption cfc$getController();
}
