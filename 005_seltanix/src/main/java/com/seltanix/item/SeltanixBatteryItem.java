/*
 * Makes the battery's block item, which uses a GeckoLib model through SeltanixGeoBlockItem and
 * stacks to 1. Using it ensures battery data exists, and sneaking opens the battery menu on the
 * server. The tooltip and bar read a BatteryItemEnergyStorage that is built fresh from the stack
 * on each call. Unlike the ability core, the bar depends only on positive capacity. Colour is
 * chosen by storage tier from a fixed table.
 */
package com.seltanix.item;

import com.seltanix.data.BatteryData;
import com.seltanix.energy.BatteryItemEnergyStorage;
import com.seltanix.energy.FeFormat;
import com.seltanix.menu.BatteryMenu;
import com.seltanix.registry.ModDataComponents;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class SeltanixBatteryItem extends SeltanixGeoBlockItem {
    /**
     * Bar colours indexed by storage tier 0..2; other tiers fall back to 0xFFFFFF.
     */
    private static final int[] TIER_BAR_COLOR = {0x158528, 0x845216, 0x157985};

    public SeltanixBatteryItem(Block block) {
        // Passes the model, texture and animation locations to the geo item, using the default
        // display bounds, scale and offset.
        super(block,
                new Item.Properties().stacksTo(1),
                ResourceLocation.fromNamespaceAndPath("seltanix", "geo/battery.geo.json"),
                ResourceLocation.fromNamespaceAndPath("seltanix", "textures/block/fluxiteblock.png"),
                ResourceLocation.fromNamespaceAndPath("seltanix", "animations/item/battery.animation.json"));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Runs on both sides for every use, so the menu and energy wrapper find data on the stack.
        if (!stack.has(ModDataComponents.BATTERY_DATA.get())) {
            stack.set(ModDataComponents.BATTERY_DATA.get(), BatteryData.empty());
        }
        if (player.isShiftKeyDown()) {
            if (!level.isClientSide && player instanceof ServerPlayer sp) {
                sp.openMenu(new SimpleMenuProvider(
                        (id, inv, p) -> new BatteryMenu(id, inv, hand),
                        Component.translatable("container.seltanix.battery")
                ), buf -> {
                    // The menu's client-side reader must take this leading byte and then the hand
                    // enum, in this order.
                    buf.writeByte(1);
                    buf.writeEnum(hand);
                });
            }
            // Success on the client and consume on the server stop other use handling after the
            // menu opens.
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
        return InteractionResultHolder.pass(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        BatteryItemEnergyStorage fe = new BatteryItemEnergyStorage(stack);
        tooltip.add(Component.translatable("seltanix.tooltip.fe_stored",
                FeFormat.format(fe.getEnergyStoredLong()),
                FeFormat.format(fe.getMaxEnergyStoredLong())));
        tooltip.add(Component.literal("Shift-right-click to open the battery"));
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        BatteryItemEnergyStorage fe = new BatteryItemEnergyStorage(stack);
        // No tier check here, so a battery shows its bar whenever capacity is positive, even with
        // an out-of-range tier.
        return fe.getMaxEnergyStoredLong() > 0;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        BatteryItemEnergyStorage fe = new BatteryItemEnergyStorage(stack);
        long max = fe.getMaxEnergyStoredLong();
        // Zero or negative capacity gives an empty bar instead of a division by zero.
        if (max <= 0) return 0;
        double frac = (double) fe.getEnergyStoredLong() / max;
        // The clamped fraction is scaled to the 0..13 bar width. For example, 3000 of 4000 FE
        // gives 0.75, and 9.75 rounds to 10.
        return Math.round(13.0f * (float) Math.max(0.0, Math.min(1.0, frac)));
    }

    @Override
    public int getBarColor(ItemStack stack) {
        BatteryItemEnergyStorage fe = new BatteryItemEnergyStorage(stack);
        int tier = fe.getStorageTier();
        if (tier < 0 || tier >= TIER_BAR_COLOR.length) return 0xFFFFFF;
        return TIER_BAR_COLOR[tier];
    }
}
