/*
 * Pairs a fuel stack with its burn ticks; energy is a fixed 40 FE per tick, and the long cast
 * keeps the total product from overflowing int.
 */
package com.seltanix.compat.jei;

import net.minecraft.world.item.ItemStack;

public record GeneratorFuelRecipe(ItemStack stack, int burnTicks) {
    public long fePerTick() {
        return 40L;
    }

    public long totalFe() {
        return (long) burnTicks * fePerTick();
    }
}
