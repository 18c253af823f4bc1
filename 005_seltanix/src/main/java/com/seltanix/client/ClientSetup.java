/*
 * Connects the mod's client-side visuals to the game at start-up by answering three registration
 * events on the mod event bus: one for menu screens, one for key bindings and one for entity and
 * block entity renderers. Each handler reads registry holders through get(), so it needs those
 * registries filled before the events fire. The class keeps no state. Each registration is a
 * factory that the game calls later, when a menu opens or a renderer is built.
 */
package com.seltanix.client;

import com.seltanix.client.model.GeneratorModel;
import com.seltanix.client.model.SolarGeneratorModel;
import com.seltanix.client.renderer.BaseCapacitorBlockEntityRenderer;
import com.seltanix.client.renderer.CollectorExtenderBlockEntityRenderer;
import com.seltanix.client.renderer.SeltanixAssemblerBlockEntityRenderer;
import com.seltanix.client.renderer.SeltanixBatteryBlockEntityRenderer;
import com.seltanix.client.renderer.SeltanixCableBlockEntityRenderer;
import com.seltanix.client.renderer.SeltanixLampBlockEntityRenderer;
import com.seltanix.client.renderer.InfusedCapacitorBlockEntityRenderer;
import com.seltanix.client.renderer.InfusionBridgeBlockEntityRenderer;
import com.seltanix.client.renderer.RailgunBlockEntityRenderer;
import com.seltanix.client.renderer.ReceiverBlockEntityRenderer;
import com.seltanix.client.renderer.TransformerBlockEntityRenderer;
import com.seltanix.menu.AdvancedModularMachineScreen;
import com.seltanix.menu.GeneratorScreen;
import com.seltanix.menu.RailgunScreen;
import com.seltanix.menu.ReceiverScreen;
import com.seltanix.menu.RegenScreen;
import com.seltanix.registry.ModBlockEntities;
import com.seltanix.registry.ModEntityTypes;
import com.seltanix.registry.ModMenus;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * Subscribed on the mod bus and for the physical client only, so a dedicated server never runs
 * these handlers.
 */
@EventBusSubscriber(modid = "seltanix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientSetup {

    /**
     * Holds only static handlers, so it is never instantiated.
     */
    private ClientSetup() {}

    /**
     * Maps each menu type to a constructor for its screen. When that menu is opened, the client
     * calls the matching factory with the menu, the player's inventory and the title. The solar
     * generator menu is served by the shared AdvancedModularMachineScreen.
     */
    @SubscribeEvent
    public static void onRegisterScreens(RegisterMenuScreensEvent event) {
        // Ability Core
        event.register(ModMenus.ABILITY_CORE_MENU.get(),
                (menu, inv, title) -> new AbilityCoreScreen(menu, inv, title));

        
        // Seltanix Assembler
        event.register(ModMenus.ASSEMBLER_MENU.get(),
                (menu, inv, title) -> new SeltanixAssemblerScreen(menu, inv, title));

        // Advanced Solar Generator
        event.register(ModMenus.SOLAR_GENERATOR_MENU.get(),
                (menu, inv, title) -> new AdvancedModularMachineScreen(menu, inv, title));

        // Generator
        event.register(ModMenus.GENERATOR_MENU.get(),
                (menu, inv, title) -> new GeneratorScreen(menu, inv, title));

        // Battery
        event.register(ModMenus.BATTERY_MENU.get(),
                (menu, inv, title) -> new BatteryScreen(menu, inv, title));


        // Railgun
        event.register(ModMenus.RAILGUN_MENU.get(),
                (menu, inv, title) -> new RailgunScreen(menu, inv, title));

        // Receiver
        event.register(ModMenus.RECEIVER_MENU.get(),
                (menu, inv, title) -> new ReceiverScreen(menu, inv, title));

        // Regen
        event.register(ModMenus.REGEN_MENU.get(),
                (menu, inv, title) -> new RegenScreen(menu, inv, title));
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // Passes the whole event on to ModKeyMappings.register; this handler adds no bindings
        // itself.
        ModKeyMappings.register(event);
    }

    /**
     * Each call pairs an entity or block entity type with a factory that the game calls with a
     * renderer context when it creates renderers. Method references such as
     * ReceiverBlockEntityRenderer::new receive that context.
     */
    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntityTypes.DRONE.get(), DroneRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.REGEN.get(), RegenRenderer::new);

        // The railgun renderer is built without the context, so the lambda ignores it.
        event.registerBlockEntityRenderer(ModBlockEntities.RAILGUN_BE.get(),
                ctx -> new RailgunBlockEntityRenderer());

        event.registerBlockEntityRenderer(ModBlockEntities.RECEIVER_BE.get(),
                ReceiverBlockEntityRenderer::new);

        event.registerBlockEntityRenderer(ModBlockEntities.CAPACITOR_BE.get(),
                BaseCapacitorBlockEntityRenderer::new);

        event.registerBlockEntityRenderer(ModBlockEntities.INFUSED_CAPACITOR_BE.get(),
                InfusedCapacitorBlockEntityRenderer::new);

        event.registerBlockEntityRenderer(ModBlockEntities.EXTENDER_BE.get(),
                CollectorExtenderBlockEntityRenderer::new);

        event.registerBlockEntityRenderer(ModBlockEntities.SELTANIX_ASSEMBLER.get(),
                SeltanixAssemblerBlockEntityRenderer::new);

        event.registerBlockEntityRenderer(ModBlockEntities.TRANSFORMER_BE.get(),
                TransformerBlockEntityRenderer::new);

        // The solar generator and the generator use GeckoLib's generic block renderer instead of a
        // dedicated renderer class, each with a fresh instance of its own model.
        event.registerBlockEntityRenderer(ModBlockEntities.SOLAR_GENERATOR.get(),
                ctx -> new GeoBlockRenderer<>(new SolarGeneratorModel()));

        event.registerBlockEntityRenderer(ModBlockEntities.GENERATOR.get(),
                ctx -> new GeoBlockRenderer<>(new GeneratorModel()));

        // Seltanix Cable and Battery
        event.registerBlockEntityRenderer(ModBlockEntities.SELTANIX_CABLE.get(),
                SeltanixCableBlockEntityRenderer::new);

        event.registerBlockEntityRenderer(ModBlockEntities.SELTANIX_BATTERY.get(),
                SeltanixBatteryBlockEntityRenderer::new);

        // Seltanix Lamp
        event.registerBlockEntityRenderer(ModBlockEntities.SELTANIX_LAMP_BE.get(),
                SeltanixLampBlockEntityRenderer::new);

        // Draconic Evolution Compat
        if (ModList.get().isLoaded("draconicevolution")) {
            // The compat block entity type is referenced only inside this branch, so it is read
            // only when Draconic Evolution is loaded.
            event.registerBlockEntityRenderer(com.seltanix.compat.draconicevolution.DraconicEvolutionCompat.INFUSION_BRIDGE_BE.get(),
                    InfusionBridgeBlockEntityRenderer::new);
        }
    }
}
