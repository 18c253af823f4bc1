/*
 * Binds each seltanix payload type to its direction, codec and handler when NeoForge fires
 * RegisterPayloadHandlersEvent. Entries registered with playToServer are decoded and handled on
 * the server, and entries registered with playToClient on the client. The two ability payloads are
 * handled by private methods here, and the others go to ClientPayloadHandler, ServerPayloadHandler
 * or the packet's own handle method.
 */
package com.seltanix.network;

import com.seltanix.ability.AbilitySlotResolver;
import com.seltanix.client.ClientMarkerState;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Registers all seltanix payloads with NeoForge's payload registry. */
public final class ModNetworking {

    private ModNetworking() {}

    /**
     * NeoForge compares the version string passed to event.registrar between the two sides, and
     * every payload below is registered under that one string.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // Protocol version "1".
        PayloadRegistrar r = event.registrar("1");

        // C → S / S → C ability packets
        r.playToServer(AbilitySlotPressPayload.TYPE, AbilitySlotPressPayload.STREAM_CODEC, ModNetworking::handleAbilitySlotPress);
        r.playToClient(MarkedEntityPayload.TYPE,      MarkedEntityPayload.STREAM_CODEC,     ModNetworking::handleMarkedEntity);

        // S → C: Dyson sphere sync
        r.playToClient(SyncDysonSpherePacket.TYPE, SyncDysonSpherePacket.STREAM_CODEC,
                ClientPayloadHandler::handleSyncDysonSphere);

        // C → S: player colour change
        r.playToServer(UpdatePlayerColorPacket.TYPE, UpdatePlayerColorPacket.STREAM_CODEC,
                ServerPayloadHandler::handleUpdatePlayerColor);

        // C → S: player shoots a sail
        r.playToServer(ShootSailPacket.TYPE, ShootSailPacket.STREAM_CODEC,
                ServerPayloadHandler::handleShootSail);

        // C → S: player starts a sail move
        r.playToServer(StartSailMovePacket.TYPE, StartSailMovePacket.STREAM_CODEC,
                ServerPayloadHandler::handleStartSailMove);

        // C → S: toggle railgun mode
        r.playToServer(ToggleRailgunModePacket.TYPE, ToggleRailgunModePacket.STREAM_CODEC,
                ServerPayloadHandler::handleToggleRailgunMode);
        // Both receiver packets carry only a BlockPos from the client, and what the server does
        // with that position is decided in ServerPayloadHandler.
        r.playToServer(SetMainReceiverPacket.TYPE, SetMainReceiverPacket.STREAM_CODEC,
                ServerPayloadHandler::handleSetMainReceiver);
        r.playToServer(ReceiverBeamColourPacket.TYPE, ReceiverBeamColourPacket.STREAM_CODEC,
                ServerPayloadHandler::handleReceiverBeamColour);

        // C → S: regen speed change
        r.playToServer(com.seltanix.network.SetRegenSpeedPacket.TYPE, com.seltanix.network.SetRegenSpeedPacket.STREAM_CODEC,
                com.seltanix.network.SetRegenSpeedPacket::handle);

        // S → C: per-player energy sync
        r.playToClient(SyncPlayerEnergyPacket.TYPE, SyncPlayerEnergyPacket.STREAM_CODEC,
                ClientPayloadHandler::handleSyncPlayerEnergy);

        // S → C: railgun charge started
        r.playToClient(RailgunChargeStartPacket.TYPE, RailgunChargeStartPacket.STREAM_CODEC,
                ClientPayloadHandler::handleRailgunChargeStart);

        // Charge start and fire effect use identical BlockPos-only layouts, so only their channel
        // IDs tell the client which effect to play.
        r.playToClient(RailgunFireEffectPacket.TYPE, RailgunFireEffectPacket.STREAM_CODEC,
                ClientPayloadHandler::handleRailgunFireEffect);

        r.playToClient(ReceiverBeamPacket.TYPE, ReceiverBeamPacket.STREAM_CODEC,
                ClientPayloadHandler::handleReceiverBeam);

        r.playToClient(TotemTriggerPacket.TYPE, TotemTriggerPacket.STREAM_CODEC,
                ClientPayloadHandler::handleTotemTrigger);
    }

    // ── Handlers ──────────────────────────────────────────────────────────────

    private static void handleAbilitySlotPress(AbilitySlotPressPayload payload, IPayloadContext context) {
        // enqueueWork pushes to the main thread — safe to touch game state from there.
        context.enqueueWork(() -> {
            // For a playToServer payload the context player is the sender, and the instanceof
            // check both casts it and returns without effect for anything that is not a
            // ServerPlayer.
            Player p = context.player();
            if (!(p instanceof ServerPlayer sp)) return;
            // Only the client's slot index is used to look up the ability. If the resolver gives
            // an empty Optional the press is dropped; otherwise onActivate gets the resolved
            // context and the shift flag as sent.
            AbilitySlotResolver.resolve(sp, payload.slotIndex())
                    .ifPresent(resolved -> resolved.ability().onActivate(sp, resolved.context(), payload.shiftHeld()));
        });
    }

    private static void handleMarkedEntity(MarkedEntityPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientMarkerState.set(payload.entityId()));
    }
}
