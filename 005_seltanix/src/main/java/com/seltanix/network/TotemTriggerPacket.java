/*
 * Encodes an entity id and a player UUID into a custom payload through a composite codec rather
 * than hand-written read and write methods.
 */
package com.seltanix.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Signals a totem trigger for the given entity and player. The UUID travels as a string. */
public record TotemTriggerPacket(int entityId, UUID playerUuid) implements CustomPacketPayload {

    public static final Type<TotemTriggerPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("seltanix", "totem_trigger"));

    /**
     * Fields go out in declared order: the id as a variable-length int, then the UUID as text.
     * Decoding reverses this, and UUID.fromString throws IllegalArgumentException on a malformed
     * string.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TotemTriggerPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, TotemTriggerPacket::entityId,
                    ByteBufCodecs.STRING_UTF8, p -> p.playerUuid().toString(),
                    (id, uuid) -> new TotemTriggerPacket(id, UUID.fromString(uuid)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
