/*
 * Carries a single colour integer in a custom payload, pairing write with the buffer constructor
 * as its codec.
 */
package com.seltanix.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Carries a player's chosen colour as an RGB integer.
 */
public record UpdatePlayerColorPacket(int color) implements CustomPacketPayload {

    public static final Type<UpdatePlayerColorPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("seltanix", "update_player_color"));

    public static final StreamCodec<FriendlyByteBuf, UpdatePlayerColorPacket> STREAM_CODEC =
            CustomPacketPayload.codec(UpdatePlayerColorPacket::write, UpdatePlayerColorPacket::new);

    public UpdatePlayerColorPacket(FriendlyByteBuf buf) {
        // readInt consumes a fixed four bytes, matching writeInt in write, so any int, including
        // one with its top bits set, arrives unchanged.
        this(buf.readInt());
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeInt(color);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
