// Stand-in for Curios' ICurio: the curio behaviour of an item stack worn in a curio slot.
package top.theillusivec4.curios.api.type.capability;

import net.minecraft.world.item.ItemStack;

/**
 * Curios' ICurio also has many default hook methods that this lacks.
 */
@FunctionalInterface
public interface ICurio {
    ItemStack getStack();
}
