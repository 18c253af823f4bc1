/*
 * Calls the static getColorApplicatorColor to get the int tint color for a stack at a given tint
 * index.
 */
package dev.galralix.appliedcolorapplicators.mixin;

import appeng.init.client.InitItemColors;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = InitItemColors.class, remap = false)
public interface InitItemColorsAccessor {
    @Invoker("getColorApplicatorColor")
    static int getColorApplicatorColor(ItemStack stack, int tintIndex) {
        // The Mixin invoker replaces this body, so it is not meant to run.
        throw new AssertionError();
    }
}
