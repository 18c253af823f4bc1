/*
 * Contract for slot-based abilities. tick runs every tick and onActivate runs on use. The
 * AbilityContext record carries the slot's energy store and upgrade stats, so an ability can
 * charge its scaled cost through tryActivate before acting.
 */
package com.seltanix.ability;

import com.seltanix.data.UpgradeTiers;
import com.seltanix.energy.AbilityCoreEnergyStorage;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public interface Ability {
    void tick(Player player, AbilityContext context);

    default void onActivate(Player player, AbilityContext context, boolean shiftHeld) {}

    long baseActivationCost();

    default int baseDamage() {
        return 0;
    }

    /**
     * The default ignores speed and returns the damage unchanged. An ability that scales damage
     * with speedPercent overrides this.
     */
    default int applySpeedDamageBonus(int totalDamage, int speedPercent) {
        return totalDamage;
    }

    /** Extra tooltip lines this ability wants to show, computed from the slot's upgrade stats. */
    default List<Component> extraTooltipLines(
            AbilitySlotResolver.ExpansionStats stats) {
        return List.of();
    }

    public record AbilityContext(
            AbilityCoreEnergyStorage energy,
            int abilitySlotIndex,
            double damageMultiplier,
            int powerTier,
            double powerCostMultiplier,
            int efficiencyPercent,
            int speedPercent,
            int powerItemCount) {

        /**
         * Takes the base cost, scales it by the power multiplier and reduces it by efficiency in
         * UpgradeTiers.computeFinalCost. A false return means consumeEnergy refused the charge,
         * and the caller must not act.
         */
        public boolean tryActivate(Ability ability) {
            long finalCost = UpgradeTiers.computeFinalCost(
                    ability.baseActivationCost(),
                    powerCostMultiplier,
                    efficiencyPercent);
            return energy.consumeEnergy(finalCost);
        }
    }
}
