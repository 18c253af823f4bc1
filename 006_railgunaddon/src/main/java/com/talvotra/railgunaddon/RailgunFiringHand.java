package com.talvotra.railgunaddon;

import net.minecraft.world.InteractionHand;

/**
 * The railgun item as the item mixin extends it: the hand whose use fired its last shot, read by the strike.
 */
public interface RailgunFiringHand {
    InteractionHand railgunAddon$getFiringHand();
}
