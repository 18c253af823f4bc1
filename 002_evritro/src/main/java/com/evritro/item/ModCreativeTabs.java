/*
 * Builds one creative-inventory tab whose title comes from the itemGroup.evritro translation key
 * and whose icon and contents come from ModItems' holders. Icon and displayItems are both lambdas,
 * so the item holders are resolved only when the game asks for the tab's icon or contents, after
 * items are registered.
 */
package com.evritro.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the Glowstone Cluster creative tab.
 */
public class ModCreativeTabs {
    /**
     * Uses the same "evritro" namespace as the blocks and items, so the tab sits beside them
     * in the registry.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "evritro");

    /**
     * The tab's id becomes evritro:evritro, since the path repeats the namespace.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> EVRITRO_TAB =
            CREATIVE_MODE_TABS.register("evritro", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.evritro"))
                    .icon(() -> new ItemStack(ModItems.BUDDING_GLOWSTONE.get()))
                    .displayItems((parameters, output) -> {
                        // Items appear in the order accepted: the budding block first, then
                        // clusters from stage 1 to 4; an item not accepted here does not show in
                        // this tab.
                        output.accept(ModItems.BUDDING_GLOWSTONE.get());
                        output.accept(ModItems.GLOWSTONE_CLUSTER_1.get());
                        output.accept(ModItems.GLOWSTONE_CLUSTER_2.get());
                        output.accept(ModItems.GLOWSTONE_CLUSTER_3.get());
                        output.accept(ModItems.GLOWSTONE_CLUSTER_4.get());
                    })
                    .build());
}
