/*
 * Gives the ability core its behaviour as a single-stack item: right-clicking makes sure the stack
 * carries core data, and sneaking opens the upgrade menu on the server. The tooltip and the
 * durability-style bar read energy through an AbilityCoreEnergyStorage that is built fresh from
 * the stack on each call, so nothing is cached between calls. The bar is drawn only when a storage
 * tier is present and capacity is positive. Its colour is picked by tier from a fixed table.
 */
package com.seltanix.item;

import com.seltanix.block.SeltanixCableBlock;
import com.seltanix.data.AbilityCoreData;
import com.seltanix.energy.AbilityCoreEnergyStorage;
import com.seltanix.energy.FeFormat;
import com.seltanix.menu.AbilityCoreMenu;
import com.seltanix.registry.ModDataComponents;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;

public class AbilityCoreItem extends Item {
    /**
     * Bar colours indexed by storage tier 0..2; any other tier falls back to 0xFFFFFF in
     * getBarColor.
     */
    private static final int[] TIER_BAR_COLOR = {0x158528, 0x845216, 0x157985};

    public AbilityCoreItem(Properties props) {
        super(props.stacksTo(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Runs on both sides and on every use, sneaking or not, so later menu and energy code can
        // assume the component exists.
        if (!stack.has(ModDataComponents.ABILITY_CORE_DATA.get())) {
            stack.set(ModDataComponents.ABILITY_CORE_DATA.get(), AbilityCoreData.empty());
        }
        if (player.isShiftKeyDown()) {
            // Only the server opens the menu. The hand is written to the open-menu buffer so the
            // client-side AbilityCoreMenu can find the same stack, and its reader must read
            // exactly this enum.
            if (!level.isClientSide && player instanceof ServerPlayer sp) {
                sp.openMenu(new SimpleMenuProvider(
                        (id, inv, p) -> new AbilityCoreMenu(id, inv, hand),
                        Component.translatable("container.seltanix.ability_core")
                ), buf -> buf.writeEnum(hand));
            }
            // sidedSuccess reports success on the client and consume on the server, so the hand
            // swings once and no other use handling runs.
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
        // Non-sneaking use passes, so other interaction handling can still act on the click.
        return InteractionResultHolder.pass(stack);
    }

    /** A sneaking player's use reaches a cable, which cycles its face back. */
    @Override
    public boolean doesSneakBypassUse(ItemStack stack, LevelReader level, BlockPos pos, Player player) {
        return level.getBlockState(pos).getBlock() instanceof SeltanixCableBlock;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        AbilityCoreEnergyStorage fe = new AbilityCoreEnergyStorage(stack);
        tooltip.add(Component.translatable("seltanix.tooltip.fe_stored",
                FeFormat.format(fe.getEnergyStoredLong()),
                FeFormat.format(fe.getMaxEnergyStoredLong())));
        tooltip.add(Component.literal("Shift-right-click to open upgrades"));
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        AbilityCoreEnergyStorage fe = new AbilityCoreEnergyStorage(stack);
        // Requires both a valid tier and positive capacity; a core whose tier is negative shows no
        // bar even if it holds energy.
        return fe.getStorageTier() >= 0 && fe.getMaxEnergyStoredLong() > 0;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        AbilityCoreEnergyStorage fe = new AbilityCoreEnergyStorage(stack);
        long max = fe.getMaxEnergyStoredLong();
        // Guards against dividing by zero when the core has no capacity.
        if (max <= 0) return 0;
        double frac = (double) fe.getEnergyStoredLong() / max;
        // The fraction is clamped to 0..1 and scaled to 0..13, the vanilla bar width. For example,
        // 500 of 2000 FE gives 0.25, and 13 × 0.25 = 3.25 rounds to 3.
        return Math.round(13.0f * (float) Math.max(0.0, Math.min(1.0, frac)));
    }

    @Override
    public int getBarColor(ItemStack stack) {
        AbilityCoreEnergyStorage fe = new AbilityCoreEnergyStorage(stack);
        int tier = fe.getStorageTier();
        if (tier < 0 || tier >= TIER_BAR_COLOR.length) return 0xFFFFFF;
        return TIER_BAR_COLOR[tier];
    }
}
