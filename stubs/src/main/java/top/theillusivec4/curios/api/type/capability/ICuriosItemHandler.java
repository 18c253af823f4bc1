// Stand-in for Curios' ICuriosItemHandler: an entity's curio slots, by slot type.
package top.theillusivec4.curios.api.type.capability;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotResult;

import java.util.Optional;

public interface ICuriosItemHandler {
    Optional<SlotResult> findFirstCurio(Item item);

    /** Puts the stack in the slot of the type at the index (as a player does in the curios screen). */
    void setEquippedCurio(String identifier, int index, ItemStack stack);
}
