/*
 * Declares the mod's one creative tab through a deferred register and fills it with every item in
 * ACAItems.ITEMS, so newly registered items appear without editing this file.
 */
package dev.galralix.appliedcolorapplicators.registry

import appeng.api.ids.AECreativeTabIds
import java.util.function.Supplier
import net.minecraft.core.registries.Registries
import net.minecraft.network.chat.Component
import net.minecraft.world.item.CreativeModeTab
import net.neoforged.neoforge.registries.DeferredRegister
import thedarkcolour.kotlinforforge.neoforge.forge.getValue

object ACACreativeTabs {
    val CREATIVE_MODE_TABS: DeferredRegister<CreativeModeTab> =
        DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "appliedcolorapplicators")

    /**
     * Reading TAB resolves the registered holder, so it only works after registration has run.
     */
    val TAB by CREATIVE_MODE_TABS.register("main", Supplier {
        CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.appliedcolorapplicators"))
            .withTabsBefore(AECreativeTabIds.FACADES)
            .icon { ACAItems.INFINITY_COLOR_APPLICATOR.defaultInstance }
            .displayItems { _, output ->
                ACAItems.ITEMS.entries.forEach { item ->
                    output.accept(item.get())
                }
            }
            .build()
    })
}
