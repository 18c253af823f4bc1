package com.seltanix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client-to-server packet sent whenever the player presses an ability key. Carries the slot
 * index and whether shift was held at the moment of press. The server re-resolves the slot
 * via {@code AbilitySlotResolver} — slot contents are never trusted from the client.
 */
public record AbilitySlotPressPayload(int slotIndex, boolean shiftHeld) implements CustomPacketPayload {

    /**
     * The namespace and path form the channel id, so both sides must use the same pair or the
     * payload is rejected as unknown.
     */
    public static final Type<AbilitySlotPressPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("seltanix", "ability_slot_press")
    );

    /**
     * Field order on the wire is slot index then shift flag, and the decoder reads in the same
     * order, so reordering one side alone corrupts every press.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AbilitySlotPressPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,                       AbilitySlotPressPayload::slotIndex,
                    ByteBufCodecs.BOOL,                          AbilitySlotPressPayload::shiftHeld,
                    AbilitySlotPressPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
