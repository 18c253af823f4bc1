/*
 * A color applicator whose power capacity comes from the mod config instead of AE2's default. A
 * subclass can change how power is reported or taken.
 */
package dev.galralix.appliedcolorapplicators.item

import appeng.core.localization.Tooltips
import appeng.items.tools.powered.ColorApplicatorItem
import dev.galralix.appliedcolorapplicators.ACAConfig
import dev.galralix.appliedcolorapplicators.mixin.AEBasePoweredItemAccessor
import net.minecraft.network.chat.Component
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.TooltipFlag

@Suppress("CanBePrimaryConstructorProperty")
open class InfinityColorApplicatorItem(props: Properties): ColorApplicatorItem(props) {
    /**
     * The capacity is set through the mixin accessor as a lambda, so the config value is read when
     * the lambda runs, not when the item is built.
     */
    init {
        (this as AEBasePoweredItemAccessor).`appliedColorApplicators$setPowerCapacity` {
            ACAConfig.BATTERY_COLOR_APPLICATOR.get().toDouble()
        }
    }

    /**
     * Replaces the inherited tooltip with a single line showing stored and maximum energy.
     */
    override fun appendHoverText(
        stack: ItemStack,
        context: TooltipContext,
        lines: MutableList<Component>,
        advancedTooltips: TooltipFlag
    ) {
        val storedEnergy = getAECurrentPower(stack)
        val energyCapacity = getAEMaxPower(stack)

        val component = Tooltips.energyStorageComponent(storedEnergy, energyCapacity)
        lines.add(component)
    }
}
