/*
 * Client request to move sails from one sphere pixel to another through the railgun at the given
 * position. Face and pixel indices are sent as varints, so small values take one byte each. The
 * server handler checks range and ownership and then passes them to the saved data.
 */
package com.seltanix.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record StartSailMovePacket(BlockPos pos, int srcFace, int srcPixel, int dstFace, int dstPixel) implements CustomPacketPayload {

    public static final Type<StartSailMovePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("seltanix", "start_sail_move"));

    public static final StreamCodec<FriendlyByteBuf, StartSailMovePacket> STREAM_CODEC =
            CustomPacketPayload.codec(StartSailMovePacket::write, StartSailMovePacket::new);

    public StartSailMovePacket(FriendlyByteBuf buf) {
        // Read order must match write: position, then source face and pixel, then destination face
        // and pixel.
        this(buf.readBlockPos(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeVarInt(srcFace);
        buf.writeVarInt(srcPixel);
        buf.writeVarInt(dstFace);
        buf.writeVarInt(dstPixel);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
