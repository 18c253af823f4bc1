/*
 * Copies a receiver-beam packet into SunBeamClientState, stamping it with the current client game
 * time, or 0 when no level is loaded.
 */
package com.seltanix.client;

import com.seltanix.network.ReceiverBeamPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

public final class ReceiverBeamClientHandler {
	private ReceiverBeamClientHandler() {
	}

	public static void handle(ReceiverBeamPacket payload) {
		Level level = Minecraft.getInstance().level;
		long gameTime = level != null ? level.getGameTime() : 0L;
		SunBeamClientState.setReceiverBeam(payload.pos(), payload.charging(), payload.transferRatePerTick(), payload.color(), gameTime);
	}
}
