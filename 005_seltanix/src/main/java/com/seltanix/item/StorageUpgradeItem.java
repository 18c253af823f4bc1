/*
 * Makes a tiered storage upgrade that stacks to 8. Its tooltip shows what one item of this tier
 * adds, as computed by UpgradeTiers, and the multiplier that compounds as more items are stacked.
 */
package com.seltanix.item;

import com.seltanix.data.UpgradeTiers;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class StorageUpgradeItem extends Item {
    private final int tier;

    public StorageUpgradeItem(int tier, Properties props) {
        super(props.stacksTo(8));
        this.tier = tier;
    }

    public int getTier() { return tier; }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        // Asks for a stack of one, giving the base gain before any compounding.
        long baseGain = UpgradeTiers.storageForStack(tier, 1);
        long compounding = UpgradeTiers.STORAGE_MULT[tier];
        tooltip.add(Component.translatable("seltanix.tooltip.storage_upgrade"));
        tooltip.add(Component.literal(baseGain + " FE base; stacking compounds by x" + compounding));
    }
}
