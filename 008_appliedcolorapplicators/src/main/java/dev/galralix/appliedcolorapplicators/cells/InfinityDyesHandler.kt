/*
 * Recognizes this mod's three infinite dye items as AE2 storage cells, wraps each in an
 * InfinityDyesInventory and builds the tooltip that lists its contents. getTooltipImage goes
 * through getCellInventory, which goes through isCell, so only stacks that isCell accepts get a
 * tooltip. The handler holds no state and is shared through HANDLER.
 */
package dev.galralix.appliedcolorapplicators.cells

import appeng.api.stacks.GenericStack
import appeng.api.storage.cells.ICellHandler
import appeng.api.storage.cells.ISaveProvider
import appeng.api.storage.cells.StorageCell
import appeng.core.AEConfig
import appeng.items.contents.CellConfig
import appeng.items.storage.StorageCellTooltipComponent

import dev.galralix.appliedcolorapplicators.registry.ACAItems

import java.util.Optional

import net.minecraft.world.inventory.tooltip.TooltipComponent
import net.minecraft.world.item.ItemStack

class InfinityDyesHandler private constructor() : ICellHandler {

    override fun isCell(stack: ItemStack?): Boolean =
        stack != null && (
            stack.`is`(ACAItems.INFINITY_DYES_CELL)
                || stack.`is`(ACAItems.INFINITY_COLOR_APPLICATOR)
                || stack.`is`(ACAItems.CREATIVE_COLOR_APPLICATOR)
            )

    /**
     * The host is never used, because the inventory has nothing to save, so getTooltipImage can
     * pass null.
     */
    override fun getCellInventory(stack: ItemStack?, host: ISaveProvider?): StorageCell? {
        return stack.takeIf { isCell(it) }
            ?.let { InfinityDyesInventory(it) }
    }

    fun getTooltipImage(stack: ItemStack?): Optional<TooltipComponent> {
        val handler = getCellInventory(stack, null) ?: return Optional.empty()
        val cellConfig = CellConfig.create(stack)

        return if (AEConfig.instance().isTooltipShowCellContent) {
            val maxCountShown = AEConfig.instance().tooltipMaxCellContentShown
            val availableStacks = handler.availableStacks
            // Each key is listed with amount 1 rather than with the count the inventory reports.
            val fullContent = availableStacks.map { GenericStack(it.key, 1L) }.toList()
            // With a limit of 5 and 17 available keys, only the first 5 are shown and the tooltip
            // marks that more exist.
            val hasMoreContent = fullContent.size > maxCountShown
            val content = if (hasMoreContent) fullContent.subList(0, maxCountShown) else fullContent

            Optional.of(
                StorageCellTooltipComponent(
                    emptyList(),
                    content,
                    hasMoreContent,
                    false
                )
            )
        } else {
            Optional.empty<TooltipComponent>()
        }
    }

    companion object {
        /**
         * This is the single shared instance, and the private constructor keeps callers on it.
         */
        val HANDLER: InfinityDyesHandler = InfinityDyesHandler()
    }
}
