/*
 * Wraps a single block position in a custom payload that FriendlyByteBuf's block-position methods
 * write and read, with the codec binding write to the buffer constructor.
 */
package com.seltanix.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Request to toggle the mode of a Railgun.
 *
 * @param pos the BlockPos of the Railgun
 */
public record ToggleRailgunModePacket(BlockPos pos) implements CustomPacketPayload {

    public static final Type<ToggleRailgunModePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("seltanix", "toggle_railgun_mode"));

    /**
     * The lambda simply forwards to the buffer constructor, so decoding and the public constructor
     * produce identical records.
     */
    public static final StreamCodec<FriendlyByteBuf, ToggleRailgunModePacket> STREAM_CODEC =
            CustomPacketPayload.codec(ToggleRailgunModePacket::write,
                    buf -> new ToggleRailgunModePacket(buf));

    public ToggleRailgunModePacket(FriendlyByteBuf buf) {
        // readBlockPos must mirror writeBlockPos in write, since the position is the packet's only
        // field.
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
