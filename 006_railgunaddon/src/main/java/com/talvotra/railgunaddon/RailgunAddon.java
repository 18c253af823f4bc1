package com.talvotra.railgunaddon;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Entry point wiring config, the client config screen and capability registration on the mod bus.
 */
@Mod(RailgunAddon.MOD_ID)
public class RailgunAddon {
    public static final String MOD_ID = "railgunaddon";

    public RailgunAddon(IEventBus modEventBus, ModContainer modContainer) {
        modContainer.registerConfig(ModConfig.Type.COMMON, RailgunConfig.SPEC);

        // The screen classes are client-only, so the nested holder is touched only on the client
        // distribution.
        if (FMLEnvironment.dist.isClient()) {
            ClientModSetup.registerConfigScreen(modContainer);
        }
        
        // Capability registration must happen on the mod event bus, during loading.
        modEventBus.addListener(AddonCapabilities::register);
    }

    private static class ClientModSetup {
        static void registerConfigScreen(ModContainer modContainer) {
            modContainer.registerExtensionPoint(IConfigScreenFactory.class, (mc, parentScreen) ->
                    new ConfigurationScreen(mc, parentScreen));
        }
    }
}
