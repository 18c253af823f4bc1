/*
 * Plays client-side railgun effects: a charge start sets the block entity's charge-effect
 * deadline, and a shot is recorded for beam rendering, heats the fins and plays a shot sound that
 * fades with camera distance.
 */
package com.seltanix.client;

import com.seltanix.block.RailgunBlockEntity;
import com.seltanix.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public final class RailgunFireEffectClientHandler {
	private RailgunFireEffectClientHandler() {
	}

	public static void handleChargeStart(BlockPos pos) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) {
			return;
		}

		// The end time is CHARGE_TICKS after now, and the last particle spawn time is reset to
		// Long.MIN_VALUE so no earlier spawn time carries into the new charge.
		if (level.getBlockEntity(pos) instanceof RailgunBlockEntity be) {
			be.chargeEffectEndTime = level.getGameTime() + RailgunBlockEntity.CHARGE_TICKS;
			be.lastChargeParticleSpawnTime = Long.MIN_VALUE;
		}
	}

	public static void handle(BlockPos pos) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) {
			return;
		}

		// The shot is recorded before the block entity check, so beam state is kept even when no
		// railgun block entity is loaded at that position.
		SunBeamClientState.registerRailgunShot(pos, level.getGameTime());

		if (level.getBlockEntity(pos) instanceof RailgunBlockEntity be) {
			// Heat is capped at 1.0, and the decay clock restarts at the shot time.
			be.finHeat = Math.min(1.0F, be.finHeat + RailgunBlockEntity.FIN_HEAT_PER_SHOT);
			be.lastHeatDecayTick = level.getGameTime();
		}

		Vec3 cameraPos = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
		double dist = Math.sqrt(cameraPos.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5));
		// Smooth fade with camera distance, reaching silence at 64 blocks.
		float worldVolume = (float) Mth.smoothstep(1.0 - dist / 64.0);
		// Example: at 32 blocks the input is 1 - 32/64 = 0.5, smoothstep gives 0.5 and the volume
		// is 0.35; past 64 blocks the input turns negative and the clamp brings it to 0.
		float volume = 0.7F * Mth.clamp(worldVolume, 0.0F, 1.0F);
		// Sounds quieter than 0.01 are skipped instead of being played almost silent.
		if (volume < 0.01F) return;

		Minecraft.getInstance().getSoundManager().play(new ShotSound(pos, volume));
	}

	/**
	 * Attenuation NONE leaves loudness entirely to the fade computed in handle, so the sound
	 * engine does not dim it a second time by distance.
	 */
	private static final class ShotSound extends AbstractSoundInstance {
		ShotSound(BlockPos pos, float volume) {
			super(ModSounds.RAILGUN_SHOT.get().getLocation(), SoundSource.BLOCKS, RandomSource.create());
			this.attenuation = Attenuation.NONE;
			this.x = pos.getX() + 0.5;
			this.y = pos.getY() + 0.5;
			this.z = pos.getZ() + 0.5;
			this.volume = volume;
			this.pitch = 1.0F;
		}
	}
}
