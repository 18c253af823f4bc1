/*
 * A field-less payload that, when handled, moves the orbital railgun held in the main hand to its
 * next destruction mode and shows that mode in the action bar. The codec writes no bytes, so only
 * the type id travels, and that id routes the payload to handle. The handler stops silently on an
 * empty hand or a different item. If the server has locked the mode, it leaves the stack unchanged
 * and shows a notice instead.
 */
package com.talvotra.railgunaddon.network;

import com.talvotra.railgunaddon.RailgunConfig;
import com.talvotra.railgunaddon.RailgunEnergy;

import io.netty.buffer.ByteBuf;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Payload that cycles the destruction mode of the orbital railgun held in the main hand.
 * Uses RailgunEnergy.getNextMode / setMode.
 */
public record ToggleModePacket() implements CustomPacketPayload {

    public static final Type<ToggleModePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("railgunaddon", "toggle_mode"));

    /**
     * StreamCodec.unit encodes nothing and decodes to the given instance, which works because the
     * record has no state.
     */
    public static final StreamCodec<ByteBuf, ToggleModePacket> CODEC =
            StreamCodec.unit(new ToggleModePacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    // ------------------------------------------------------------------ //
    // Handler - switches to the next mode and reports it in the action bar.
    // ------------------------------------------------------------------ //
    public static void handle(ToggleModePacket payload, IPayloadContext context) {
        // Work is queued to the game thread so the item stack is read and changed there rather
        // than on the network thread.
        context.enqueueWork(() -> {
            Player player = context.player();
            ItemStack stack = player.getMainHandItem();

            if (stack.isEmpty()) return;

            // The railgun item is matched by class name
            if (!stack.getItem().getClass().getName()
                    .equals("io.github.mishkis.orbital_railgun.item.OrbitalRailgunItem"))
                return;

            // In the locked case the stack keeps its current mode; the final true sends the gray
            // notice to the action bar rather than chat.
            if (RailgunEnergy.isModeLocked()) {
                player.displayClientMessage(
                        Component.literal("Mode locked by server (Damage Only)")
                                .withStyle(ChatFormatting.GRAY),
                        true);
                return;
            }

            RailgunConfig.DestructionMode next = RailgunEnergy.getNextMode(stack);
            RailgunEnergy.setMode(stack, next);

            // The switch expression has no default, so a new DestructionMode constant will not
            // compile until a case is added here.
            String modeText = switch (next) {
                case DAMAGE_ONLY -> "DAMAGE";
                case DESTROY_BLOCKS_NO_BEDROCK -> "DESTRUCTION (NO BEDROCK)";
                case DESTROY_ALL -> "DESTRUCTION (ALL)";
            };

            // Only damage-only mode shows in yellow; both destroying modes show in red.
            ChatFormatting color = next == RailgunConfig.DestructionMode.DAMAGE_ONLY
                    ? ChatFormatting.YELLOW : ChatFormatting.RED;

            Component msg = Component.literal("Orbital Railgun Mode: ")
                    .append(Component.literal(modeText).withStyle(color));

            player.displayClientMessage(msg, true);
        });
    }
}
