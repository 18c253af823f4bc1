/*
 * Bootstraps the mod. The constructor registers the common config, the registries, the capability
 * and network-payload listeners, the optional Draconic Evolution compat and the game-bus event
 * handlers. Once common setup fires, it binds three ability items to their Ability
 * implementations. Most registration goes to the mod bus that the loader passes in, and only
 * ModEvents goes to the global NeoForge bus. The ability bindings read registered item values, so
 * they wait for setup instead of running in the constructor.
 */
package com.seltanix;

import com.seltanix.ability.AbilityRegistry;
import com.seltanix.ability.SeltanixBlinkStrikeAbility;
import com.seltanix.ability.SeltanixDroneAbility;
import com.seltanix.ability.SeltanixWarpAbility;
import com.seltanix.client.DysonConfigScreenFactory;
import com.seltanix.compat.draconicevolution.DraconicEvolutionCompat;
import com.seltanix.config.DysonConfig;
import com.seltanix.event.ModEvents;
import com.seltanix.network.ModNetworking;
import com.seltanix.registry.ModAttachments;
import com.seltanix.registry.ModBlockEntities;
import com.seltanix.registry.ModBlocks;
import com.seltanix.registry.ModCapabilities;
import com.seltanix.registry.ModCreativeTabs;
import com.seltanix.registry.ModDataComponents;
import com.seltanix.registry.ModEntityTypes;
import com.seltanix.registry.ModItems;
import com.seltanix.registry.ModMenus;
import com.seltanix.registry.ModRecipes;
import com.seltanix.registry.ModSounds;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@Mod(SeltanixMod.MODID)
public class SeltanixMod {
    public static final String MODID = "seltanix";

    public SeltanixMod(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, DysonConfig.SPEC);
        // The screen factory comes from the client package, so it is attached only on the physical
        // client and a dedicated server never touches it.
        if (FMLEnvironment.dist.isClient()) {
            container.registerExtensionPoint(
                    IConfigScreenFactory.class, DysonConfigScreenFactory.WITH_CONFIG_SCREEN);
        }

        ModItems.register(modBus);
        ModDataComponents.register(modBus);
        ModMenus.register(modBus);
        ModCreativeTabs.register(modBus);
        ModAttachments.register(modBus);
        ModEntityTypes.register(modBus);
        ModBlocks.register(modBus);
        ModBlockEntities.register(modBus);
        ModRecipes.register(modBus);
        ModSounds.register(modBus);
        // Capabilities are wired through a listener rather than a direct call, so ModCapabilities
        // runs only when the loader fires RegisterCapabilitiesEvent.
        modBus.addListener(RegisterCapabilitiesEvent.class, ModCapabilities::register);

        // Draconic Evolution compat, only set up if the mod is present.
        if (ModList.get().isLoaded("draconicevolution")) {
            DraconicEvolutionCompat.init(modBus);
        }

        modBus.addListener(
                RegisterPayloadHandlersEvent.class,
                ModNetworking::register);

        // Registering the class object, not an instance, subscribes its static handler methods to
        // game events.
        NeoForge.EVENT_BUS.register(ModEvents.class);

        // ModItems values are read here, after registration has run, rather than in the
        // constructor. An item with no binding here makes AbilitySlotResolver.resolve return
        // empty.
        modBus.addListener(FMLCommonSetupEvent.class, event -> {
            AbilityRegistry.register(ModItems.SELTANIX_DRONE.get(), new SeltanixDroneAbility());
            AbilityRegistry.register(ModItems.SELTANIX_WARP.get(), new SeltanixWarpAbility());
            AbilityRegistry.register(ModItems.SELTANIX_BLINK_STRIKE.get(), new SeltanixBlinkStrikeAbility());
        });
    }
}
