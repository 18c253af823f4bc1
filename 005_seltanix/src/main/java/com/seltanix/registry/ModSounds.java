/*
 * Registers two sound events in the "seltanix" namespace, each with a fixed audible range taken
 * from a public constant that other code can reuse. Each event's id is built from the same path as
 * its registry name, and sounds.json entries are looked up by that id.
 */
package com.seltanix.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {

    private ModSounds() {}

    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(Registries.SOUND_EVENT, "seltanix");

    // Audible radius (blocks). Players/mobs beyond this distance don't hear the
    // sound at all, regardless of volume setting.
    public static final float RAILGUN_SHOT_RANGE = 64f;

    /**
     * The ResourceLocation repeats the register name "railgun_shot"; renaming one without the
     * other makes the event's id differ from its registry key.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> RAILGUN_SHOT =
            SOUND_EVENTS.register("railgun_shot", () -> SoundEvent.createFixedRangeEvent(
                    ResourceLocation.fromNamespaceAndPath("seltanix", "railgun_shot"), RAILGUN_SHOT_RANGE));

    // The Receiver's beam sound; carries further than the railgun shot.
    public static final float RECEIVER_BEAM_RANGE = 96f;

    /**
     * At 96 blocks, a listener 90 blocks away hears this beam and one 100 blocks away does not,
     * while the railgun shot already stops at 64.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> RECEIVER_BEAM =
            SOUND_EVENTS.register("receiver_beam", () -> SoundEvent.createFixedRangeEvent(
                    ResourceLocation.fromNamespaceAndPath("seltanix", "receiver_beam"), RECEIVER_BEAM_RANGE));

    /**
     * Attach to the mod bus during construction; the holders above stay unbound until the sound
     * registry event fires.
     */
    public static void register(IEventBus modBus) {
        SOUND_EVENTS.register(modBus);
    }
}
