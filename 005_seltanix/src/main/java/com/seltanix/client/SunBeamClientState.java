/*
 * Client-side record of recent railgun shots and active receiver beams, keyed by block position,
 * filled by the packet handlers and read through the two map accessors.
 */
package com.seltanix.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

public final class SunBeamClientState {
	/**
	 * startTime is fixed at the shot; lastParticleTick is left open for readers to update,
	 * starting at Long.MIN_VALUE.
	 */
	public static final class Shot {
		public final long startTime;
		public long lastParticleTick = Long.MIN_VALUE;

		Shot(long startTime) {
			this.startTime = startTime;
		}
	}

	public static final class ReceiverBeam {
		public final long transferRatePerTick;
		public final long lastSeenTick;
		public final int color;

		ReceiverBeam(long transferRatePerTick, long lastSeenTick, int color) {
			this.transferRatePerTick = transferRatePerTick;
			this.lastSeenTick = lastSeenTick;
			this.color = color;
		}
	}

	private static final Map<BlockPos, Shot> RAILGUN_SHOTS = new HashMap<>();
	private static final Map<BlockPos, ReceiverBeam> RECEIVER_BEAMS = new HashMap<>();

	private SunBeamClientState() {
	}

	public static void registerRailgunShot(BlockPos pos, long gameTime) {
		// A new shot at the same position replaces the earlier entry, particle tick included;
		// immutable() keeps a mutable caller position from changing the key later.
		RAILGUN_SHOTS.put(pos.immutable(), new Shot(gameTime));
	}

	public static void setReceiverBeam(BlockPos pos, boolean active, long transferRatePerTick, int color, long lastSeenTick) {
		// An active beam overwrites any entry at that position, and an inactive one removes it.
		if (active) {
			RECEIVER_BEAMS.put(pos.immutable(), new ReceiverBeam(transferRatePerTick, lastSeenTick, color));
		} else {
			RECEIVER_BEAMS.remove(pos.immutable());
		}
	}

	/**
	 * Returns the live map rather than a copy, so changes made through it alter the shared state.
	 */
	public static Map<BlockPos, Shot> railgunShots() {
		return RAILGUN_SHOTS;
	}

	public static Map<BlockPos, ReceiverBeam> receiverBeams() {
		return RECEIVER_BEAMS;
	}
}
