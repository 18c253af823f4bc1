// Stand-in for Minecraft's ItemColor: the tint of one layer (tint index) of an item's model.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemColor {
    int getColor(ItemStack stack, int tintIndex);
}
