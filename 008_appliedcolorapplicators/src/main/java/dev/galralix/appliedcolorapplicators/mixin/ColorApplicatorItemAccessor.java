/*
 * Reads the color applicator's static POWER_PER_USE energy cost from outside the class.
 */
package dev.galralix.appliedcolorapplicators.mixin;

import appeng.items.tools.powered.ColorApplicatorItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ColorApplicatorItem.class, remap = false)
public interface ColorApplicatorItemAccessor {
    @Accessor("POWER_PER_USE")
    static double getPowerPerUse() {
        // Mixin replaces this body when applied, so the throw runs only if the accessor was not
        // applied.
        throw new AssertionError();
    }
}
