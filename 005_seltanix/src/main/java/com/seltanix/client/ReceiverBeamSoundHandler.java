/*
 * Keeps one looping beam sound per receiver position on the client. tick is given a receiver and
 * starts or stops its loop to match its charging flag. Every client tick, cleanupOffScreen stops
 * loops whose block entity is gone or whose level has unloaded. ACTIVE is the shared record both
 * paths read and change.
 */
package com.seltanix.client;

import com.seltanix.block.ReceiverBlockEntity;
import com.seltanix.registry.ModSounds;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "seltanix", value = Dist.CLIENT)
public final class ReceiverBeamSoundHandler {
	/**
	 * Receiver position to playing loop; an entry is removed only together with a stop call on its
	 * sound.
	 */
	private static final Map<BlockPos, SoundInstance> ACTIVE = new HashMap<>();

	private ReceiverBeamSoundHandler() {
	}

	public static void tick(ReceiverBlockEntity receiver) {
		BlockPos pos = receiver.getBlockPos();
		boolean charging = receiver.charging;
		boolean playing = ACTIVE.containsKey(pos);

		// Only changes of state act: charging with no entry starts a loop, and not charging with
		// an entry stops it; the other two cases leave everything as it is.
		if (charging && !playing) {
			BeamLoop sound = new BeamLoop(pos);
			Minecraft.getInstance().getSoundManager().play(sound);
			ACTIVE.put(pos, sound);
		} else if (!charging && playing) {
			SoundInstance sound = ACTIVE.remove(pos);
			if (sound != null) {
				Minecraft.getInstance().getSoundManager().stop(sound);
			}
		}
	}

	public static void cleanupOffScreen() {
		// Entries are removed through the iterator, so they can be dropped while the map is walked
		// without a ConcurrentModificationException.
		var it = ACTIVE.entrySet().iterator();
		while (it.hasNext()) {
			var entry = it.next();
			// A null level, as after leaving a world, stops and drops every entry; otherwise only
			// positions with no block entity are cleared.
			if (Minecraft.getInstance().level == null || Minecraft.getInstance().level.getBlockEntity(entry.getKey()) == null) {
				Minecraft.getInstance().getSoundManager().stop(entry.getValue());
				it.remove();
			}
		}
	}

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		cleanupOffScreen();
	}

	private static class BeamLoop extends AbstractSoundInstance {
		BeamLoop(BlockPos pos) {
			super(ModSounds.RECEIVER_BEAM.get().getLocation(), SoundSource.BLOCKS, RandomSource.create());
			// Looping with linear attenuation keeps the sound playing until stopped, fading with
			// the listener's distance from the block centre.
			this.looping = true;
			this.attenuation = Attenuation.LINEAR;
			this.x = pos.getX() + 0.5;
			this.y = pos.getY() + 0.5;
			this.z = pos.getZ() + 0.5;
			this.volume = 1.0F;
		}
	}
}
