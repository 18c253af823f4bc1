/*
 * Sent from client to server carrying only a receiver's BlockPos. No colour value travels in the
 * payload, so any colour change is worked out on the server from the position and the sending
 * player. The write method and the buffer constructor together form the codec.
 */
package com.seltanix.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C → S: player changes the beam colour of the receiver at the given position.
 */
public record ReceiverBeamColourPacket(BlockPos pos) implements CustomPacketPayload {

    public static final Type<ReceiverBeamColourPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("seltanix", "receiver_beam_colour"));

    public static final StreamCodec<FriendlyByteBuf, ReceiverBeamColourPacket> STREAM_CODEC =
            CustomPacketPayload.codec(
                    ReceiverBeamColourPacket::write,
                    ReceiverBeamColourPacket::new);

    /**
     * Reads the packed position written by write, and nothing else follows it in the buffer.
     */
    public ReceiverBeamColourPacket(FriendlyByteBuf buf) {
        this(buf.readBlockPos());
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
