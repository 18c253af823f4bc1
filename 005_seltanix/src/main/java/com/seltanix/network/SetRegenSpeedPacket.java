/*
 * Carries a client's requested speed and group for one RegenEntity, found by its network entity
 * id. The record holds its own wire format and server handler. All three values are sent as fixed
 * four-byte ints in field order.
 */
package com.seltanix.network;

import com.seltanix.entity.RegenEntity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SetRegenSpeedPacket(int entityId, int speed, int group) implements CustomPacketPayload {

    public static final Type<SetRegenSpeedPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("seltanix", "set_regen_speed"));

    public static final StreamCodec<FriendlyByteBuf, SetRegenSpeedPacket> STREAM_CODEC =
            CustomPacketPayload.codec(SetRegenSpeedPacket::write, SetRegenSpeedPacket::new);

    public SetRegenSpeedPacket(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.readInt(), buf.readInt());
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeInt(entityId);
        buf.writeInt(speed);
        buf.writeInt(group);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * On the server thread, the entity id is resolved in the sender's level. The request is
     * dropped unless the entity is a RegenEntity within 64 blocks, which is 4096 in squared
     * distance. Speed and group are then applied as sent.
     */
    public static void handle(SetRegenSpeedPacket payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            ServerLevel serverLevel = player.serverLevel();
            Entity e = serverLevel.getEntity(payload.entityId());
            if (!(e instanceof RegenEntity regen)) return;
            if (regen.blockPosition().distSqr(player.blockPosition()) > 64.0 * 64.0) return;
            regen.setSpeed(payload.speed());
            regen.setGroup(payload.group());
        });
    }
}
