/*
 * A creative color applicator that reuses the infinity applicator but fakes its energy: it always
 * reports one unit more than a single use costs. It shows no energy bar and no tooltip, and it
 * only allows its power to be read.
 */
package dev.galralix.appliedcolorapplicators.item

import appeng.api.config.AccessRestriction
import appeng.api.config.Actionable
import dev.galralix.appliedcolorapplicators.mixin.ColorApplicatorItemAccessor
import net.minecraft.network.chat.Component
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.TooltipFlag

@Suppress("CanBePrimaryConstructorProperty")
class CreativeColorApplicatorItem(
    props: Properties
) : InfinityColorApplicatorItem(props) {
    override fun appendHoverText(
        stack: ItemStack,
        context: TooltipContext,
        lines: MutableList<Component>,
        advancedTooltips: TooltipFlag
    ) {
        // NOP
    }

    override fun isBarVisible(stack: ItemStack) = false
    /**
     * For example, if a use costs 100, this reports 101, so the check for one use always passes.
     */
    override fun getAECurrentPower(stack: ItemStack?) = ColorApplicatorItemAccessor.getPowerPerUse().toDouble() + 1
    /**
     * A simulated draw reports the full amount as available, while a real draw reports zero taken,
     * so nothing is ever used up.
     */
    override fun extractAEPower(stack: ItemStack?, amount: Double, mode: Actionable?) = if (mode == Actionable.SIMULATE) getAECurrentPower(stack) else .0
    /**
     * AE2 reads the returned value as the power not accepted, so returning all of it rejects any
     * charging.
     */
    override fun injectAEPower(stack: ItemStack?, amount: Double, mode: Actionable?) = amount

    override fun getPowerFlow(stack: ItemStack?) = AccessRestriction.READ
}
