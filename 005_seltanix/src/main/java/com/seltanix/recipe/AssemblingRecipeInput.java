package com.seltanix.recipe;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;

/**
 * The assembler's 8 ingredient slots as seen by a recipe. The list is the block entity's
 * snapshot of the slots; empty slots hold ItemStack.EMPTY.
 */
public record AssemblingRecipeInput(NonNullList<ItemStack> items) implements RecipeInput {

    @Override
    public ItemStack getItem(int index) {
        // Valid indices run from 0 to size() - 1. Any other index throws instead of giving
        // ItemStack.EMPTY.
        return items.get(index);
    }

    @Override
    public int size() {
        // The size follows the snapshot list, so nothing here assumes exactly 8 slots.
        return items.size();
    }

    /** True when every ingredient slot is empty, which the assembler treats as no recipe. */
    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) return false;
        }
        return true;
    }
}
