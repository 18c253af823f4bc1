/*
 * Turns an ability slot index into a ready-to-run ability. It finds the Ability Core the player
 * carries, looks up the Ability registered for the item in that slot and folds the slot's
 * expansion upgrades into stats. resolve(Player) locates the core and delegates to
 * resolve(ItemStack), which wraps the stack in fresh inventory and energy views and builds the
 * AbilityContext. Each failure (a bad index, no core, an empty slot or an unregistered item)
 * returns Optional.empty().
 */
package com.seltanix.ability;

import com.seltanix.compat.curios.SeltanixCuriosCompat;
import com.seltanix.data.AbilityCoreData;
import com.seltanix.data.UpgradeTiers;
import com.seltanix.energy.AbilityCoreEnergyStorage;
import com.seltanix.inventory.AbilityItemStackHandler;
import com.seltanix.item.DamageUpgradeItem;
import com.seltanix.item.EfficiencyUpgradeItem;
import com.seltanix.item.SpeedUpgradeItem;
import com.seltanix.registry.ModDataComponents;
import com.seltanix.registry.ModItems;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

public final class AbilitySlotResolver {
    private AbilitySlotResolver() {}

    public record Resolved(Ability ability, Ability.AbilityContext context) {}

    public record ExpansionStats(
            double damageMultiplier,
            int powerTier,
            double powerCostMultiplier,
            int efficiencyPercent,
            int speedPercent,
            int powerItemCount) {
        /**
         * Baseline with no upgrades: multipliers of 1.0, zero efficiency and speed, and power tier
         * -1. These are the same start values computeExpansionStats uses.
         */
        public static final ExpansionStats NEUTRAL = new ExpansionStats(1.0, -1, 1.0, 0, 0, 0);

        /**
         * Uses the same formula that AbilityContext.tryActivate charges, but only computes the
         * cost and leaves energy alone.
         */
        public long computeCost(long baseCost) {
            return UpgradeTiers.computeFinalCost(baseCost, powerCostMultiplier, efficiencyPercent);
        }
    }

    // Finds the Ability Core carried anywhere: in the main inventory, in the
    // offhand, or in a Curios slot when Curios is loaded. Empty means no core
    // is carried.
    public static ItemStack findAbilityCore(Player player) {
        // The main item list excludes the offhand, hence the separate check below. The first core
        // found wins, in this order.
        for (ItemStack stack : player.getInventory().items) {
            if (stack.getItem() == ModItems.ABILITY_CORE.get()) {
                return stack;
            }
        }
        ItemStack offhand = player.getOffhandItem();
        if (offhand.getItem() == ModItems.ABILITY_CORE.get()) {
            return offhand;
        }
        // Checking the loaded-mod list first keeps SeltanixCuriosCompat from running when Curios
        // is absent.
        if (ModList.get().isLoaded("curios")) {
            ItemStack curio =
                    SeltanixCuriosCompat.findCore(player);
            if (!curio.isEmpty()) {
                return curio;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Damage and speed upgrades multiply into the power cost multiplier. Damage upgrades also
     * multiply the damage multiplier and raise powerTier to the highest damage tier seen.
     * Efficiency and speed percentages add up. Empty slots and other items change nothing, so an
     * empty expansion area yields the NEUTRAL values.
     */
    public static ExpansionStats computeExpansionStats(AbilityItemStackHandler handler, int abilityIndex) {
        int expansionStart = UpgradeTiers.expansionStartFor(abilityIndex);
        double powerMult = 1.0;
        double damageMultiplier = 1.0;
        int powerTier = -1;
        int efficiencyPercent = 0;
        int speedPercent = 0;
        int powerItemCount = 0;

        for (int e = 0; e < UpgradeTiers.EXPANSION_SLOTS_PER_ABILITY; e++) {
            ItemStack exp = handler.getStackInSlot(expansionStart + e);
            if (exp.isEmpty()) {
                continue;
            }
            if (exp.getItem() instanceof DamageUpgradeItem dmg) {
                damageMultiplier *= UpgradeTiers.damageMultiplierForStack(dmg.getTier(), exp.getCount());
                powerTier = Math.max(powerTier, dmg.getTier());
                powerMult *= UpgradeTiers.damagePowerMultForStack(dmg.getTier(), exp.getCount());
                // Counts items, not stacks: one stack of 3 damage upgrades adds 3.
                powerItemCount = powerItemCount + exp.getCount();
            } else if (exp.getItem() instanceof EfficiencyUpgradeItem eff) {
                efficiencyPercent = efficiencyPercent + UpgradeTiers.efficiencyPercentForStack(eff.getTier(), exp.getCount());
            } else if (exp.getItem() instanceof SpeedUpgradeItem spd) {
                speedPercent = speedPercent + UpgradeTiers.speedPercentForStack(spd.getTier(), exp.getCount());
                powerMult *= UpgradeTiers.speedPowerMultForStack(spd.getTier(), exp.getCount());
            }
        }
        // Efficiency is capped after summing. For example, stacks giving 60 and 70 percent total
        // 130 and end at 100.
        efficiencyPercent = Math.min(efficiencyPercent, 100);
        return new ExpansionStats(
                damageMultiplier, powerTier, powerMult, efficiencyPercent, speedPercent, powerItemCount);
    }

    public static Optional<Resolved> resolve(Player player, int abilityIndex) {
        // The stack overload repeats this check because both methods are public. Checking here
        // first lets an out-of-range index skip the inventory scan.
        if (abilityIndex < 0 || abilityIndex >= UpgradeTiers.ABILITY_SLOT_COUNT) {
            return Optional.empty();
        }
        ItemStack core = findAbilityCore(player);
        if (core.isEmpty()) {
            return Optional.empty();
        }

        return resolve(core, abilityIndex);
    }

    public static Optional<Resolved> resolve(ItemStack core, int abilityIndex) {
        if (abilityIndex < 0 || abilityIndex >= UpgradeTiers.ABILITY_SLOT_COUNT) {
            return Optional.empty();
        }
        if (core.isEmpty()) {
            return Optional.empty();
        }
        // Writes an empty data component onto a core that lacks one, so resolving mutates the
        // stack before the handler and energy views read it.
        if (!core.has(ModDataComponents.ABILITY_CORE_DATA.get())) {
            core.set(ModDataComponents.ABILITY_CORE_DATA.get(), AbilityCoreData.empty());
        }

        // Both views are built from the core stack on every call, and nothing is cached between
        // resolves.
        AbilityItemStackHandler handler = new AbilityItemStackHandler(core);
        AbilityCoreEnergyStorage energy = new AbilityCoreEnergyStorage(core);

        // Ability slots start at handler slot 2.
        int abilitySlotIndex = UpgradeTiers.ABILITY_SLOT_START + abilityIndex;
        // abilitySlotIndex is the handler slot, not abilityIndex, and it is the value the context
        // carries.
        ItemStack abilityStack = handler.getStackInSlot(abilitySlotIndex);
        if (abilityStack.isEmpty()) {
            return Optional.empty();
        }

        // An item with no binding from common setup resolves to nothing.
        Ability ability = AbilityRegistry.get(abilityStack.getItem()).orElse(null);
        if (ability == null) {
            return Optional.empty();
        }

        ExpansionStats stats = computeExpansionStats(handler, abilityIndex);
        Ability.AbilityContext context = new Ability.AbilityContext(
                energy,
                abilitySlotIndex,
                stats.damageMultiplier(),
                stats.powerTier(),
                stats.powerCostMultiplier(),
                stats.efficiencyPercent(),
                stats.speedPercent(),
                stats.powerItemCount());

        return Optional.of(new Resolved(ability, context));
    }
}
