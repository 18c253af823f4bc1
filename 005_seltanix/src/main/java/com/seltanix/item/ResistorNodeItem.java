/*
 * Makes a tiered defense item that stacks to 1. findTier reports the tier of the resistor node, if
 * any, placed in the defense slot of the player's ability core. The static DRONE_REDUCTION table,
 * indexed by that tier, is shown in the tooltip as a whole percentage.
 */
package com.seltanix.item;

import com.seltanix.ability.AbilitySlotResolver;
import com.seltanix.data.AbilityCoreData;
import com.seltanix.registry.ModDataComponents;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class ResistorNodeItem extends Item {
    /**
     * Indexed by tier 0..2, so tiers must stay within these three entries.
     */
    public static final float[] DRONE_REDUCTION = {0.20f, 0.40f, 0.60f};

    private final int tier;

    public ResistorNodeItem(int tier, Properties props) {
        super(props.stacksTo(1));
        this.tier = tier;
    }

    public int getTier() { return tier; }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("seltanix.tooltip.resistor_node"));
        tooltip.add(Component.translatable("seltanix.tooltip.resistor_node_drone",
                (int) (DRONE_REDUCTION[tier] * 100f)));
    }

    /**
     * Returns -1 when the player has no core, the core holds fewer than two slots, or slot 1 is
     * not a resistor node; otherwise it returns that node's tier.
     */
    public static int findTier(Player player) {
        ItemStack coreStack = AbilitySlotResolver.findAbilityCore(player);
        if (coreStack.isEmpty()) return -1;
        // A core stack without the data component is read as empty data, which then fails the size
        // check.
        AbilityCoreData core = coreStack.getOrDefault(ModDataComponents.ABILITY_CORE_DATA.get(), AbilityCoreData.empty());
        List<ItemStack> items = core.items();
        // Slot 1 of the core holds the defense module
        if (1 >= items.size()) return -1;
        ItemStack defense = items.get(1);
        if (defense.getItem() instanceof ResistorNodeItem node) {
            return node.getTier();
        }
        return -1;
    }
}
