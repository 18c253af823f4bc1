/*
 * An AE2 storage cell item for the infinity dyes cell, usable in the cell workbench. Its fuzzy
 * mode is fixed, and it exposes item and fluid filter config and one upgrade slot. Its tooltip and
 * tooltip image come from the cell inventory and the infinity dyes handler.
 */
package dev.galralix.appliedcolorapplicators.item

import appeng.api.client.AEKeyRendering
import appeng.api.config.FuzzyMode
import appeng.api.stacks.AEKeyType
import appeng.api.storage.StorageCells
import appeng.api.storage.cells.ICellWorkbenchItem
import appeng.api.upgrades.UpgradeInventories
import appeng.core.localization.GuiText
import appeng.core.localization.Tooltips
import appeng.items.AEBaseItem
import appeng.items.contents.CellConfig
import dev.galralix.appliedcolorapplicators.cells.InfinityDyesHandler
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.world.inventory.tooltip.TooltipComponent
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.TooltipFlag
import java.util.Optional

class InfinityDyesCellItem(properties: Properties): AEBaseItem(properties), ICellWorkbenchItem {
    /**
     * The fuzzy mode is always IGNORE_ALL, and the setter below discards any change.
     */
    override fun getFuzzyMode(stack: ItemStack?) = FuzzyMode.IGNORE_ALL

    override fun setFuzzyMode(stack: ItemStack?, fzMode: FuzzyMode?) {
        // NOP
    }

    /**
     * The filter config accepts both item keys and fluid keys.
     */
    override fun getConfigInventory(stack: ItemStack?) = CellConfig.create(mutableSetOf(AEKeyType.items(), AEKeyType.fluids()), stack)

    /**
     * The upgrade inventory has room for exactly one upgrade.
     */
    override fun getUpgrades(stack: ItemStack?) = UpgradeInventories.forItem(stack, 1)

    override fun appendHoverText(
        stack: ItemStack,
        context: TooltipContext,
        tooltipComponents: MutableList<Component>,
        tooltipFlag: TooltipFlag
    ) {
        // If no cell inventory can be resolved for this stack, no tooltip lines are added.
        StorageCells.getCellInventory(stack, null)?.let { inv ->
            if (Screen.hasShiftDown()) {
                // Holding shift lists the display name of every available key, one line each;
                // otherwise only a hint to press shift is shown.
                for (entry in inv.availableStacks) {
                    tooltipComponents.add(Tooltips.of(AEKeyRendering.getDisplayName(entry.key)))
                }
            } else {
                tooltipComponents.add(Tooltips.of(GuiText.PressShiftForFullList))
            }
        }
    }

    /**
     * The preview image is fully delegated to the shared handler instance.
     */
    override fun getTooltipImage(stack: ItemStack): Optional<TooltipComponent> {
        return InfinityDyesHandler.HANDLER.getTooltipImage(stack)
    }
}
