package com.seltanix.client;

import com.seltanix.network.AbilitySlotPressPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Ability-slot keybinds: each press of a slot's key sends an
 * {@link AbilitySlotPressPayload} to the server, carrying the slot index and
 * whether shift was held.
 */
@EventBusSubscriber(modid = "seltanix", value = Dist.CLIENT)
public final class ClientAbilityInput {

    private ClientAbilityInput() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        // Without a player nothing is sent, and unread key presses stay queued for a later tick.
        if (mc.player == null) return;

        for (int i = 0; i < ModKeyMappings.ABILITY_SLOTS.length; i++) {
            // Drains every click queued since the last tick, so fast repeated presses each send
            // their own packet.
            while (ModKeyMappings.ABILITY_SLOTS[i].consumeClick()) {
                // Shift is read when the packet is sent, not when the key was pressed.
                boolean shiftHeld = Screen.hasShiftDown();
                PacketDistributor.sendToServer(
                        new AbilitySlotPressPayload(i, shiftHeld));
            }
        }
    }
}
