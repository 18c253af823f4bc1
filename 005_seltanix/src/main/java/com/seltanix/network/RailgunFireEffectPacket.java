/*
 * Carries a railgun position from server to client to trigger the fire effect. Its byte layout
 * matches RailgunChargeStartPacket, and only the TYPE ID tells the two apart.
 */
package com.seltanix.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Sent Server → Client to play the railgun fire effect. */
public record RailgunFireEffectPacket(BlockPos pos) implements CustomPacketPayload {

    public static final Type<RailgunFireEffectPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("seltanix", "railgun_fire_effect")
    );

    /**
     * CustomPacketPayload.codec pairs write with the buffer constructor, and each BlockPos travels
     * as one packed long of eight bytes.
     */
    public static final StreamCodec<FriendlyByteBuf, RailgunFireEffectPacket> STREAM_CODEC =
            CustomPacketPayload.codec(RailgunFireEffectPacket::write, RailgunFireEffectPacket::new);

    public RailgunFireEffectPacket(FriendlyByteBuf buf) {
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
