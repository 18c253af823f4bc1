/*
 * Makes a tiered damage upgrade that stacks to 64. Its tooltip reads this tier's damage multiplier
 * and its per-item power multiplier from UpgradeTiers.
 */
package com.seltanix.item;

import com.seltanix.data.UpgradeTiers;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class DamageUpgradeItem extends Item {
    private final int tier;

    public DamageUpgradeItem(int tier, Properties props) {
        super(props.stacksTo(64));
        // Used as an index into the UpgradeTiers damage arrays, so it must lie within their length
        // or the tooltip throws.
        this.tier = tier;
    }

    public int getTier() { return tier; }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        double mult = UpgradeTiers.DAMAGE_MULTIPLIER_PER_ITEM[tier];
        long perStackMult = UpgradeTiers.DAMAGE_POWER_MULT_PER_ITEM[tier];
        // Whole-number multipliers print without a decimal part: 2.0 shows as "2", while 1.5 stays
        // "1.5".
        String multStr = mult == Math.rint(mult) ? String.valueOf((long) mult) : String.valueOf(mult);
        tooltip.add(Component.translatable("seltanix.tooltip.damage_upgrade", multStr, perStackMult));
    }
}
