/*
 * Makes a tiered speed upgrade whose stack limit comes from UpgradeTiers for its tier. Its tooltip
 * shows the speed percentage, the power boost percentage and the useful stack cap, all read by
 * tier.
 */
package com.seltanix.item;

import com.seltanix.data.UpgradeTiers;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class SpeedUpgradeItem extends Item {
    private final int tier;

    public SpeedUpgradeItem(int tier, Properties props) {
        // The tier indexes SPEED_MAX_STACK during construction, so an out-of-range tier fails at
        // registration.
        super(props.stacksTo(UpgradeTiers.SPEED_MAX_STACK[tier]));
        this.tier = tier;
    }

    public int getTier() { return tier; }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        int speedPct = UpgradeTiers.SPEED_PERCENT_PER_ITEM[tier];
        double powerBoost = UpgradeTiers.SPEED_POWER_BOOST_PERCENT_PER_ITEM[tier];
        // Whole-number boosts print without a decimal part: 5.0 shows as "5", while 2.5 stays
        // "2.5".
        String boostStr = powerBoost == Math.rint(powerBoost)
                ? String.valueOf((long) powerBoost) : String.valueOf(powerBoost);
        tooltip.add(Component.translatable("seltanix.tooltip.speed_upgrade", speedPct, boostStr));
        // This is the same value used as the stack limit, so a full stack is the useful maximum.
        tooltip.add(Component.literal("Max useful stack: " + UpgradeTiers.SPEED_MAX_STACK[tier]));
    }
}
