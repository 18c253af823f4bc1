/*
 * Carries the position of a railgun that started charging from server to client, where it is
 * passed to RailgunFireEffectClientHandler.handleChargeStart. The codec is built from write and
 * the buffer constructor, which must stay in the same field order.
 */
package com.seltanix.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Sent Server → Client when a railgun starts charging. */
public record RailgunChargeStartPacket(BlockPos pos) implements CustomPacketPayload {

    public static final Type<RailgunChargeStartPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("seltanix", "railgun_charge_start")
    );

    public static final StreamCodec<FriendlyByteBuf, RailgunChargeStartPacket> STREAM_CODEC =
            CustomPacketPayload.codec(RailgunChargeStartPacket::write, RailgunChargeStartPacket::new);

    /**
     * Reads back the single packed long that writeBlockPos produced.
     */
    public RailgunChargeStartPacket(FriendlyByteBuf buf) {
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
