/*
 * Makes a tiered efficiency upgrade whose stack limit comes from UpgradeTiers for its tier. Its
 * tooltip shows the per-item percentage and the useful stack cap.
 */
package com.seltanix.item;

import com.seltanix.data.UpgradeTiers;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class EfficiencyUpgradeItem extends Item {
    private final int tier;

    public EfficiencyUpgradeItem(int tier, Properties props) {
        // The tier indexes EFFICIENCY_MAX_STACK here, so a tier outside that array fails at
        // construction, not later.
        super(props.stacksTo(UpgradeTiers.EFFICIENCY_MAX_STACK[tier]));
        this.tier = tier;
    }

    public int getTier() { return tier; }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        int percent = UpgradeTiers.EFFICIENCY_PERCENT_PER_ITEM[tier];
        tooltip.add(Component.translatable("seltanix.tooltip.efficiency_upgrade", percent));
        // Shows the same value used as the stack limit, so a full stack is exactly the useful
        // maximum.
        tooltip.add(Component.literal("Max useful stack: " + UpgradeTiers.EFFICIENCY_MAX_STACK[tier]));
    }
}
