// Stand-in for Curios' SlotResult: a stack found in a curio slot, with the slot.
package top.theillusivec4.curios.api;

import net.minecraft.world.item.ItemStack;

public record SlotResult(SlotContext slotContext, ItemStack stack) {
}
