/*
 * Registers the mod's three items, each built by passing its Item.Properties to the item class
 * constructor. ACACreativeTabs lists every entry of ITEMS, so any item added here also shows in
 * that tab.
 */
package dev.galralix.appliedcolorapplicators.registry

import dev.galralix.appliedcolorapplicators.item.CreativeColorApplicatorItem
import dev.galralix.appliedcolorapplicators.item.InfinityColorApplicatorItem
import dev.galralix.appliedcolorapplicators.item.InfinityDyesCellItem
import net.minecraft.world.item.Item
import net.minecraft.world.item.Rarity
import net.neoforged.neoforge.registries.DeferredRegister
import thedarkcolour.kotlinforforge.neoforge.forge.getValue

object ACAItems {
    val ITEMS: DeferredRegister.Items =
        DeferredRegister.Items.createItems("appliedcolorapplicators")

    @JvmStatic
    val INFINITY_COLOR_APPLICATOR by ITEMS.registerItem(
        "infinity_color_applicator",
        ::InfinityColorApplicatorItem,
        Item.Properties().stacksTo(1)
    )

    @JvmStatic
    val CREATIVE_COLOR_APPLICATOR by ITEMS.registerItem(
        "creative_color_applicator",
        ::CreativeColorApplicatorItem,
        Item.Properties().stacksTo(1).rarity(Rarity.EPIC)
    )

    @JvmStatic
    val INFINITY_DYES_CELL by ITEMS.registerItem(
        "infinity_dyes_cell",
        ::InfinityDyesCellItem,
        Item.Properties().stacksTo(1)
    )
}
