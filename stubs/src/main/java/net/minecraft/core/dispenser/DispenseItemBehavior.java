// Stand-in for Minecraft's DispenseItemBehavior: what a dispenser does with one item it fires.
package net.minecraft.core.dispenser;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface DispenseItemBehavior {
    /** Dispenses the stack from the dispenser; returns what stays in the dispenser's slot. */
    ItemStack dispense(BlockSource source, ItemStack stack);
}
