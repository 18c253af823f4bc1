package dev.galralix.appliedcolorapplicators.mixin;

import appeng.items.tools.powered.powersink.AEBasePoweredItem;

import java.util.function.DoubleSupplier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

//This accessor allows to change the power capacity of powered items
@Mixin(value = AEBasePoweredItem.class, remap = false)
public interface AEBasePoweredItemAccessor {
    @Accessor("powerCapacity")
    @Mutable
    void appliedColorApplicators$setPowerCapacity(DoubleSupplier powerCapacity);
}
