// Stand-in for Minecraft's SoundEvents: the vanilla sounds the parts play.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    /**
     * Unlike the game's, these sounds are put in no registry.
     */
    public static final SoundEvent ENDER_PEARL_THROW = SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("entity.ender_pearl.throw"));
    public static final SoundEvent WARDEN_SONIC_BOOM = SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("entity.warden.sonic_boom"));
    public static final SoundEvent ENDERMAN_TELEPORT = SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("entity.enderman.teleport"));

    private SoundEvents() {
    }
}
