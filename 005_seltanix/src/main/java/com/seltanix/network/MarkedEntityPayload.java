/*
 * Carries one entity ID from server to client. The handler registered in ModNetworking stores that
 * ID through ClientMarkerState.set on the client main thread.
 */
package com.seltanix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → Client packet that tells the local client which entity is currently marked.
 * Sends the entity ID.
 */
public record MarkedEntityPayload(int entityId) implements CustomPacketPayload {

    public static final Type<MarkedEntityPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("seltanix", "marked_entity")
    );

    /**
     * The ID is written as a VarInt, so small non-negative IDs take one to a few bytes, while a
     * negative ID takes five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MarkedEntityPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, MarkedEntityPayload::entityId,
                    MarkedEntityPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
