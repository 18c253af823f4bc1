package com.talvotra.railgunaddon;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

/**
 * The railgun item as the item mixin extends it: the hand whose use fired a player's last shot, read by the strike.
 */
public interface RailgunFiringHand {
    /**
     * Kept per player, so another player's shot before this one's strike lands leaves this
     * player's hand in place.
     */
    InteractionHand railgunAddon$getFiringHand(Player player);
}
