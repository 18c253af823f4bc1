package com.seltanix.compat.curios;

import com.seltanix.registry.ModItems;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.CuriosCapability;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/**
 * Curios integration for the {@link com.seltanix.registry.ModItems#ABILITY_CORE} item.
 */
public final class SeltanixCuriosCompat {

    private SeltanixCuriosCompat() {
    }

    /** Registers the ABILITY_CORE item with Curios' curio capability. */
    public static void registerCapability(RegisterCapabilitiesEvent event) {
        event.registerItem(
                CuriosCapability.ITEM,
                (stack, ctx) -> (ICurio) () -> stack,
                ModItems.ABILITY_CORE.get()
        );
    }

    /**
     * Returns the first ability core stack worn in a Curios slot, or
     * ItemStack.EMPTY if none is worn.
     */
    public static ItemStack findCore(Player player) {
        Optional<ICuriosItemHandler> handler = CuriosApi.getCuriosInventory(player);
        // With no Curios inventory the method yields EMPTY rather than an Optional, so callers
        // test isEmpty on the stack and never null.
        if (handler.isEmpty()) {
            return ItemStack.EMPTY;
        }
        return handler.get()
                .findFirstCurio(ModItems.ABILITY_CORE.get())
                .map(SlotResult::stack)
                .orElse(ItemStack.EMPTY);
    }
}
