/*
 * Sets up the addon when the mod is constructed. It registers the common config, and on a client
 * only, it registers the config screen and the mode-toggle key. It then adds mod-bus listeners for
 * the railgun's energy capability and for the toggle payload. The key and the payload form one
 * path: a press on the client becomes a ToggleModePacket, and ToggleModePacket.handle processes it
 * on the server.
 */
package com.talvotra.railgunaddon;

import com.mojang.blaze3d.platform.InputConstants;
import com.talvotra.railgunaddon.network.ToggleModePacket;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Entry point wiring config, the client config screen and toggle key, and capability and payload registration on the
 * mod bus.
 */
@Mod(RailgunAddon.MOD_ID)
public class RailgunAddon {
    public static final String MOD_ID = "railgunaddon";

    public RailgunAddon(IEventBus modEventBus, ModContainer modContainer) {
        modContainer.registerConfig(ModConfig.Type.COMMON, RailgunConfig.SPEC);

        // Client-only types such as KeyMapping and ConfigurationScreen sit in a nested class, so
        // they are loaded only when these calls run. A dedicated server never touches them.
        if (FMLEnvironment.dist.isClient()) {
            ClientModSetup.registerConfigScreen(modContainer);
            ClientModSetup.registerToggleKey(modEventBus);
        }
        
        modEventBus.addListener(AddonCapabilities::register);
        modEventBus.addListener(RailgunAddon::registerPayloads);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Both sides must register the same payload version "1". playToServer means the packet is
        // only accepted in the client-to-server direction.
        event.registrar("1").playToServer(ToggleModePacket.TYPE, ToggleModePacket.CODEC, ToggleModePacket::handle);
    }

    private static class ClientModSetup {
        static void registerConfigScreen(ModContainer modContainer) {
            modContainer.registerExtensionPoint(IConfigScreenFactory.class, (mc, parentScreen) ->
                    new ConfigurationScreen(mc, parentScreen));
        }

        // Pressing the key asks the server to cycle the held railgun's mode.
        static final KeyMapping TOGGLE_MODE = new KeyMapping("key.railgunaddon.toggle_mode", InputConstants.KEY_V, "key.categories.misc");

        static void registerToggleKey(IEventBus modEventBus) {
            // The key is registered through the mod bus, but clicks are polled each client tick on
            // the game event bus.
            modEventBus.addListener(RegisterKeyMappingsEvent.class, event -> event.register(TOGGLE_MODE));
            NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> {
                // Draining every queued click means two presses within one tick send two packets,
                // and each packet cycles the mode once.
                while (TOGGLE_MODE.consumeClick()) {
                    PacketDistributor.sendToServer(new ToggleModePacket());
                }
            });
        }
    }
}
