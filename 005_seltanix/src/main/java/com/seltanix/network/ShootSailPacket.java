/*
 * Client request to aim the railgun at the given position at one sphere pixel, named by face and
 * index within that face. Both numbers are sent as fixed ints and range-checked by
 * handleShootSail.
 */
package com.seltanix.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ShootSailPacket(BlockPos pos, int face, int pixel) implements CustomPacketPayload {

    public static final Type<ShootSailPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("seltanix", "shoot_sail"));

    public static final StreamCodec<FriendlyByteBuf, ShootSailPacket> STREAM_CODEC =
            CustomPacketPayload.codec(ShootSailPacket::write, ShootSailPacket::new);

    /**
     * Reads the fields in the same order write puts them: position, face, pixel.
     */
    public ShootSailPacket(FriendlyByteBuf buf) {
        this(buf.readBlockPos(), buf.readInt(), buf.readInt());
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeInt(face);
        buf.writeInt(pixel);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
