/*
 * Receives decoded server-to-client payloads and hands their fields to client-side caches and
 * effect handlers. Each static method is bound as a handler in ModNetworking.register. Each one
 * only schedules a single call through context.enqueueWork, so the cache or effect update runs on
 * the client main thread and not on the network thread that delivered the packet. The class keeps
 * no state of its own.
 */
package com.seltanix.network;

import com.seltanix.client.DysonSphereClientCache;
import com.seltanix.client.PlayerEnergyClientCache;
import com.seltanix.client.RailgunFireEffectClientHandler;
import com.seltanix.client.ReceiverBeamClientHandler;
import com.seltanix.client.TotemEffectTracker;

import net.neoforged.neoforge.network.handling.IPayloadContext;

public class ClientPayloadHandler {

    public static void handleSyncDysonSphere(SyncDysonSpherePacket payload, IPayloadContext context) {
        context.enqueueWork(() -> DysonSphereClientCache.update(
                payload.grid(),
                payload.playerColors(),
                payload.playerNames(),
                payload.sunSizeMultiplier(),
                payload.gridSize(),
                payload.moves()
        ));
    }

    /**
     * Stored energy, capacity and per-tick generation all come from the same payload and go into
     * one update call, so the cache gets the three values from a single server snapshot.
     */
    public static void handleSyncPlayerEnergy(SyncPlayerEnergyPacket payload, IPayloadContext context) {
        context.enqueueWork(() -> PlayerEnergyClientCache.update(
                payload.storedEnergy(),
                payload.capacity(),
                payload.generationPerTick()
        ));
    }

    public static void handleRailgunChargeStart(RailgunChargeStartPacket payload, IPayloadContext context) {
        context.enqueueWork(() ->
                RailgunFireEffectClientHandler.handleChargeStart(payload.pos())
        );
    }

    public static void handleRailgunFireEffect(RailgunFireEffectPacket payload, IPayloadContext context) {
        context.enqueueWork(() ->
                RailgunFireEffectClientHandler.handle(payload.pos())
        );
    }

    public static void handleReceiverBeam(ReceiverBeamPacket payload, IPayloadContext context) {
        context.enqueueWork(() ->
                ReceiverBeamClientHandler.handle(payload)
        );
    }

    public static void handleTotemTrigger(TotemTriggerPacket payload, IPayloadContext context) {
        context.enqueueWork(() ->
                TotemEffectTracker.start(payload.entityId(), payload.playerUuid())
        );
    }
}
