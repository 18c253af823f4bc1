/*
 * Drone ability. On activation, the server charges the scaled cost and then spawns two drones on
 * opposite sides of the player. Each drone is owned by the player and gets the slot's damage
 * multiplier and speed percent.
 */
package com.seltanix.ability;

import com.seltanix.entity.DroneEntity;
import com.seltanix.registry.ModEntityTypes;

import net.minecraft.world.entity.player.Player;

public class SeltanixDroneAbility implements Ability {
    private static final long BASE_COST = 5_000L;

    @Override
    public long baseActivationCost() {
        return BASE_COST;
    }

    @Override
    public int baseDamage() {
        return 1;
    }

    @Override
    public void tick(Player player, AbilityContext context) {
        // Nothing to do here per-tick.
    }

    @Override
    public void onActivate(Player player, AbilityContext context, boolean shiftHeld) {
        // Charging and spawning happen only on the server side.
        if (player.level().isClientSide) {
            return;
        }

        // Nothing spawns if the energy charge fails.
        if (!context.tryActivate(this)) {
            return;
        }

        // Spawn a pair of drones flanking the player.
        for (int side : new int[] { -1, 1 }) {
            DroneEntity drone = new DroneEntity(ModEntityTypes.DRONE.get(), player.level());
            drone.setOwnerEntity(player);
            // side is -1 for the first drone and 1 for the second, one per loop pass.
            drone.setSide(side);
            drone.setDamageMultiplier(context.damageMultiplier());
            drone.setSpeedPercent(context.speedPercent());
            drone.repositionOnOwner(player);
            player.level().addFreshEntity(drone);
        }
    }
}
