/*
 * Turns three long energy values into a custom network payload and back. The codec pairs write
 * with the buffer constructor, so both sides handle the fields in one fixed order.
 */
package com.seltanix.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Carries a player's energy state.
 *
 * @param storedEnergy       current energy stored
 * @param capacity           total energy capacity
 * @param generationPerTick  energy generated per tick
 */
public record SyncPlayerEnergyPacket(long storedEnergy, long capacity, long generationPerTick)
        implements CustomPacketPayload {

    /**
     * Payloads are matched by this seltanix:sync_player_energy id, so the receiving side must
     * register the same id to decode it.
     */
    public static final Type<SyncPlayerEnergyPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("seltanix", "sync_player_energy"));

    public static final StreamCodec<FriendlyByteBuf, SyncPlayerEnergyPacket> STREAM_CODEC =
            CustomPacketPayload.codec(SyncPlayerEnergyPacket::write, SyncPlayerEnergyPacket::new);

    public SyncPlayerEnergyPacket(FriendlyByteBuf buf) {
        // Reads stored, capacity, then generation, mirroring write; because all three are longs, a
        // mismatch in either order would silently swap values rather than fail.
        this(buf.readLong(), buf.readLong(), buf.readLong());
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeLong(storedEnergy);
        buf.writeLong(capacity);
        buf.writeLong(generationPerTick);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
