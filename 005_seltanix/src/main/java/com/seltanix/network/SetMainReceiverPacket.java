/*
 * Client request naming the receiver block to make the player's main receiver. The only data it
 * carries is the block position, written and read with the block position codec.
 */
package com.seltanix.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Handled by handleSetMainReceiver, which checks range, loaded chunk and ownership before using
 * the position.
 */
public record SetMainReceiverPacket(BlockPos pos) implements CustomPacketPayload {

    public static final Type<SetMainReceiverPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("seltanix", "set_main_receiver"));

    public static final StreamCodec<FriendlyByteBuf, SetMainReceiverPacket> STREAM_CODEC =
            CustomPacketPayload.codec(SetMainReceiverPacket::write, SetMainReceiverPacket::new);

    public SetMainReceiverPacket(FriendlyByteBuf buf) {
        this(buf.readBlockPos());
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
