/*
 * Sends a receiver's beam state from server to client, where ReceiverBeamClientHandler.handle
 * receives the whole record. The codec wraps write and the buffer constructor, which handle
 * position, charging flag, rate and colour in that order.
 */
package com.seltanix.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S → C: beam state of the receiver at the given position — whether it is charging,
 * its transfer rate per tick and its beam colour.
 */
public record ReceiverBeamPacket(BlockPos pos, boolean charging, long transferRatePerTick,
                                  int color)
        implements CustomPacketPayload {

    public static final Type<ReceiverBeamPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("seltanix", "receiver_beam"));

    public static final StreamCodec<FriendlyByteBuf, ReceiverBeamPacket> STREAM_CODEC =
            CustomPacketPayload.codec(
                    ReceiverBeamPacket::write,
                    ReceiverBeamPacket::new);

    public ReceiverBeamPacket(FriendlyByteBuf buf) {
        // The read order here must mirror write exactly, or every field after the first mismatch
        // is misread.
        this(buf.readBlockPos(), buf.readBoolean(), buf.readVarLong(), buf.readInt());
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeBoolean(charging);
        // The rate is a VarLong, so a rate of 100 per tick fits in one byte while a negative rate
        // takes ten. The colour that follows is a fixed four-byte int.
        buf.writeVarLong(transferRatePerTick);
        buf.writeInt(color);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
