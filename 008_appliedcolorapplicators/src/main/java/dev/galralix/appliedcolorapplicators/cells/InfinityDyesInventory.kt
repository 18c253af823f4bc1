/*
 * Acts as a bottomless AE2 cell for the vanilla dyes and water. Every accepted key reports a huge
 * stock, any extract returns the full amount asked, and any insert is taken whole. Which keys are
 * accepted is fixed when the object is built, from the stack's config partition and inverter card,
 * so only a new instance sees later changes to the stack.
 */
package dev.galralix.appliedcolorapplicators.cells

import appeng.api.config.Actionable
import appeng.api.networking.security.IActionSource
import appeng.api.stacks.AEFluidKey
import appeng.api.stacks.AEItemKey
import appeng.api.stacks.AEKey
import appeng.api.stacks.KeyCounter
import appeng.api.storage.cells.CellState
import appeng.api.storage.cells.ICellWorkbenchItem
import appeng.api.storage.cells.StorageCell
import appeng.core.definitions.AEItems
import appeng.util.prioritylist.IPartitionList

import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.DyeColor
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.material.Fluids

class InfinityDyesInventory(val stack: ItemStack) : StorageCell {
    companion object {
        /**
         * Holds one item key per DyeColor, looked up by its vanilla "<color>_dye" name.
         */
        val DYES = DyeColor.entries.map { AEItemKey.of(BuiltInRegistries.ITEM[ResourceLocation.withDefaultNamespace("${it.getName()}_dye")]) }
        val WATER = AEFluidKey.of(Fluids.WATER.source)
        val KEYS: List<AEKey> = listOf(*DYES.toTypedArray(), WATER)
    }

    val partitionList = run {
        val cell = stack.item as? ICellWorkbenchItem
        val partitionListBuilder = IPartitionList.builder()
        val configKeys = cell?.getConfigInventory(stack)?.keySet() ?: emptySet()
        partitionListBuilder.addAll(configKeys)
        partitionListBuilder.build()
    }

    val isInverted: Boolean = (stack.item as? ICellWorkbenchItem)?.getUpgrades(stack)?.isInstalled(AEItems.INVERTER_CARD) ?: false

    // With an empty partition every key passes; otherwise the inverter card flips the match
    val filteredKeys: List<AEKey> = KEYS.filter { partitionList.isEmpty() || partitionList.isListed(it) xor isInverted }

    override fun getStatus(): CellState =
        CellState.TYPES_FULL

    override fun getIdleDrain(): Double = 1.0

    /**
     * Nothing is stored, so there is nothing to write back.
     */
    override fun persist() {
        // No-op
    }

    override fun extract(what: AEKey?, amount: Long, mode: Actionable?, source: IActionSource?): Long {
        // The mode is ignored, so a simulated extract and a real extract both return the full
        // amount, and nothing is used up.
        return if (what in filteredKeys) {
            amount
        } else {
            0
        }
    }

    override fun insert(what: AEKey?, amount: Long, mode: Actionable?, source: IActionSource?): Long {
        // Because the full amount is always accepted, inserted dyes or water simply disappear.
        return if (what in filteredKeys) amount
        else 0
    }

    override fun getDescription(): Component =
        stack.hoverName

    /**
     * Reports 2147483647, the largest Int, for each accepted key, and this number never drops
     * after extracts.
     */
    override fun getAvailableStacks(out: KeyCounter) {
        filteredKeys.forEach { key ->
            out.add(key, 2147483647)
        }
    }

    override fun isPreferredStorageFor(what: AEKey?, source: IActionSource?): Boolean {
        return what in filteredKeys
    }
}
