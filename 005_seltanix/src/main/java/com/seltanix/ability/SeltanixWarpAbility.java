package com.seltanix.ability;

import com.seltanix.data.AbilityCoreData;
import com.seltanix.data.UpgradeTiers;
import com.seltanix.data.WarpTargetData;
import com.seltanix.registry.ModAttachments;
import com.seltanix.registry.ModDataComponents;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.attachment.AttachmentType;

/**
 * Seltanix Warp. {@code SHIFT+Click} bookmarks the current location.
 * A plain click teleports back.
 * <ul>
 *   <li>Same dimension: cost = 100 FE/block across the full distance. Capped at 100 blocks × the damage multiplier (at least 1).</li>
 *   <li>Cross-dimension: flat 1,000,000 FE (only when the bookmark is in a different dimension AND a 16 Warp stack is held).</li>
 * </ul>
 */
public class SeltanixWarpAbility implements Ability {

    /** Base FE cost per block traveled, before any upgrade multiplier. */
    private static final long COST_PER_BLOCK = 100L;

    /** Base max range in blocks, scaled by the damage multiplier. */
    private static final int BASE_RANGE = 100;

    /** Warp stack size required to warp across dimensions. */
    public static final int WARP_MODULE_STACK = 16;

    /** Flat cross-dimension warp cost, before efficiency is applied. */
    private static final long CROSS_DIM_FIXED_COST = 1_000_000L;

    @Override
    public long baseActivationCost() {
        // Cost is computed dynamically in onActivate based on bookmarked distance.
        return 0L;
    }

    @Override
    public void tick(Player player, AbilityContext ctx) {
        // No passive effect.
    }

    @Override
    public void onActivate(Player player, AbilityContext ctx, boolean shiftHeld) {
        // Only the server player moves and bookmarks; on the client this returns before any state
        // or energy changes.
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        WarpPlayerState state = player.getData(ModAttachments.WARP_STATE.get());

        if (shiftHeld) {
            // Bookmark current position and dimension.
            state.savedPos = player.blockPosition();
            // Position and dimension are always written together, so a non-null savedPos always
            // has a matching dimension.
            state.savedDimension = player.level().dimension();

            // Write the waypoint to the Warp slot this ability is mapped to.
            ItemStack coreStack = ctx.energy().getCoreStack();
            AbilityCoreData coreData = coreStack.getOrDefault(ModDataComponents.ABILITY_CORE_DATA.get(), AbilityCoreData.empty());
            List<ItemStack> items = coreData.items();

            // The index may be negative or past the core's item list; then only the player
            // attachment holds the bookmark and no tooltip data is written.
            if (ctx.abilitySlotIndex() >= 0 && ctx.abilitySlotIndex() < items.size()) {
                ItemStack warpItem = items.get(ctx.abilitySlotIndex());
                warpItem.set(ModDataComponents.WARP_TARGET_DATA.get(),
                        new WarpTargetData(state.savedPos, state.savedDimension));
            }

            player.level().playSound(null,
                    player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ENDER_PEARL_THROW, SoundSource.PLAYERS, 1f, 1f);
            return;
        }

        // --- Plain click: teleport to bookmarked position ---
        if (state.savedPos == null) return;

        // Resource keys are compared by reference, which relies on dimension keys being shared
        // instances.
        boolean sameDimension = state.savedDimension == player.level().dimension();
        // Checked before the branch, but it only gates the cross-dimension path.
        boolean crossDimUnlocked = warpStackCount(ctx) >= WARP_MODULE_STACK;
        long cost;

        if (sameDimension) {
            // Same-dimension: cost-per-block over the full distance, capped at the effective range.
            double distance = Math.sqrt(player.blockPosition().distSqr(state.savedPos));
            // Multipliers below 1 never shrink the range; e.g. a 2.5 multiplier gives 250 blocks,
            // while 0.5 still gives 100.
            double effectiveRange = BASE_RANGE * Math.max(1.0, ctx.damageMultiplier());
            // An out-of-range warp returns before any energy is taken.
            if (distance > effectiveRange) return;
            // Straight-line distance, not capped: 73.4 blocks costs 7340 FE before efficiency.
            long baseCost = Math.round(distance * COST_PER_BLOCK);
            cost = UpgradeTiers.computeFinalCost(baseCost, 1.0, ctx.efficiencyPercent());
        } else {
            // Cross-dimension: locked unless the full 16-stack Warp module is held.
            if (!crossDimUnlocked) return;
            cost = UpgradeTiers.computeFinalCost(CROSS_DIM_FIXED_COST, 1.0, ctx.efficiencyPercent());
        }

        // Energy is taken before the target level is resolved, so a missing level after this point
        // still keeps the FE spent.
        if (!ctx.energy().consumeEnergy(cost)) return;

        // Resolve the target level and teleport.
        ServerLevel targetLevel = player.getServer() == null ? null
                : player.getServer().getLevel(state.savedDimension);
        if (targetLevel == null) return;

        // The +0.5 centres the player on the saved block; Y is the block's floor and rotation is
        // kept.
        serverPlayer.teleportTo(targetLevel,
                state.savedPos.getX() + 0.5,
                state.savedPos.getY(),
                state.savedPos.getZ() + 0.5,
                Set.of(),
                player.getYRot(),
                player.getXRot()
        );

        player.level().playSound(null,
                player.getX(), player.getY(), player.getZ(),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1f, 1f);

        // The player has moved by now, so the particles appear in the arrival level at the
        // destination.
        spawnWarpParticles(player);
    }

    private void spawnWarpParticles(Player player) {
        // A client-side level has no sendParticles, so nothing is spawned there.
        if (!(player.level() instanceof ServerLevel arrivalLevel)) return;
        arrivalLevel.sendParticles(ParticleTypes.SOUL,
                player.getX(), player.getY() + 1.0, player.getZ(),
                40, 0.4, 0.7, 0.4, 0.05
        );
    }

    /**
     * Returns the Warp stack count from the Seltanix Core.
     * Checks the specific Warp slot this ability is mapped to for accurate stack size.
     */
    private static int warpStackCount(AbilityContext ctx) {
        ItemStack coreStack = ctx.energy().getCoreStack();
        // An empty core returns 0, which keeps cross-dimension warps locked.
        if (coreStack.isEmpty()) return 0;
        AbilityCoreData coreData = coreStack.getOrDefault(
                ModDataComponents.ABILITY_CORE_DATA.get(), AbilityCoreData.empty());
        List<ItemStack> items = coreData.items();
        if (ctx.abilitySlotIndex() >= 0 && ctx.abilitySlotIndex() < items.size()) {
            // The cross-dimension unlock depends only on the size of this one stack, not on Warp
            // items in other slots.
            return items.get(ctx.abilitySlotIndex()).getCount();
        }
        return 0;
    }

    @Override
    public List<Component> extraTooltipLines(AbilitySlotResolver.ExpansionStats stats) {
        // Kept in step with onActivate: same range and cost formulas, so the tooltip figures match
        // what a warp charges.
        double effectiveRange = BASE_RANGE * Math.max(1.0, stats.damageMultiplier());
        // Worst case: full range traveled.
        long maxCost = UpgradeTiers.computeFinalCost(Math.round(effectiveRange * COST_PER_BLOCK), 1.0, stats.efficiencyPercent());
        long perBlockCost = UpgradeTiers.computeFinalCost(COST_PER_BLOCK, 1.0, stats.efficiencyPercent());
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("§7Power use: §f" + perBlockCost + " FE/block §7(up to §f" + maxCost + " FE §7at max range)"));
        lines.add(Component.literal("§7Range: §f-/" + Math.round(effectiveRange) + " blocks"));
        // Always show the cross-dimension cost (value is fixed; lock status is shown in liveTooltipLines).
        long crossDimCost = UpgradeTiers.computeFinalCost(CROSS_DIM_FIXED_COST, 1.0, stats.efficiencyPercent());
        lines.add(Component.literal("§7Cross-dimension (full " + WARP_MODULE_STACK + "-stack): §f" + crossDimCost + " FE flat"));
        return lines;
    }

    public List<Component> liveTooltipLines(AbilitySlotResolver.ExpansionStats stats,
                                            ItemStack warpItem, Player viewer) {
        double effectiveRange = BASE_RANGE * Math.max(1.0, stats.damageMultiplier());
        // Reads the item's own stack count, the same value warpStackCount uses in the activation
        // path.
        boolean crossDimUnlocked = warpItem.getCount() >= WARP_MODULE_STACK;
        List<Component> lines = new ArrayList<>();

        // The bookmark is read from the item rather than the player attachment, so the tooltip
        // reflects the last shift+click made with this slot mapped.
        WarpTargetData target = warpItem.get(ModDataComponents.WARP_TARGET_DATA.get());

        if (target == null) {
            // No bookmark set: show the same range/cost info as the static tooltip.
            long perBlockCost = UpgradeTiers.computeFinalCost(COST_PER_BLOCK, 1.0, stats.efficiencyPercent());
            long maxCost = UpgradeTiers.computeFinalCost(Math.round(effectiveRange * COST_PER_BLOCK), 1.0, stats.efficiencyPercent());
            lines.add(Component.literal("§7Power use: §f" + perBlockCost + " FE/block §7(up to §f" + maxCost + " FE §7at max range)"));
            lines.add(Component.literal("§7Range: §f-/" + Math.round(effectiveRange) + " blocks"));
            if (crossDimUnlocked) {
                long crossDimCost = UpgradeTiers.computeFinalCost(CROSS_DIM_FIXED_COST, 1.0, stats.efficiencyPercent());
                lines.add(Component.literal("§7Cross-dimension: §f" + crossDimCost + " FE flat"));
            }
            lines.add(Component.literal("§7No location bookmarked (shift+click to set one)"));
            return lines;
        }

        // The viewer's current dimension decides which branch applies, so the same item reads
        // differently in each dimension.
        boolean sameDimension = target.dimension() == viewer.level().dimension();

        if (sameDimension) {
            double distance = Math.sqrt(viewer.blockPosition().distSqr(target.pos()));
            // Same cut-off as onActivate: beyond this range a click does nothing and costs
            // nothing.
            if (distance > effectiveRange) {
                lines.add(Component.literal("§7Power use: §c(out of range)"));
                lines.add(Component.literal("§7Range: §c" + Math.round(distance) + "§7/§f" + Math.round(effectiveRange) + " blocks"));
            } else {
                long cost = UpgradeTiers.computeFinalCost(Math.round(distance * COST_PER_BLOCK), 1.0, stats.efficiencyPercent());
                lines.add(Component.literal("§7Power use: §f" + cost + " FE §7(to bookmarked location)"));
                lines.add(Component.literal("§7Range: §f" + Math.round(distance) + "§7/§f" + Math.round(effectiveRange) + " blocks"));
            }
        } else {
            if (crossDimUnlocked) {
                long cost = UpgradeTiers.computeFinalCost(CROSS_DIM_FIXED_COST, 1.0, stats.efficiencyPercent());
                lines.add(Component.literal("§7Power use: §f" + cost + " FE §7(different dimension)"));
                lines.add(Component.literal("§7Range: §7- §7(different dimension)"));
            } else {
                lines.add(Component.literal("§7Power use: §cdifferent dimension, cross-dim not unlocked"));
                lines.add(Component.literal("§7Range: §7- §7(different dimension)"));
            }
        }

        return lines;
    }
}
