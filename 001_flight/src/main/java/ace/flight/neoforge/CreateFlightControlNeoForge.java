/*
 * Serves as the mod entry point that NeoForge builds when it loads the mod. The constructor first
 * initializes the shared core. It then wires up the optional integrations, the server config, the
 * registrations on the mod event bus and the gameplay hooks, and does client-only setup last.
 */
package ace.flight.neoforge;

import ace.flight.computercraft.CreateFlightComputerCraftCompat;
import ace.flight.core.CreateFlightControl;
import ace.flight.neoforge.client.FlightClientNeoForge;
import ace.flight.neoforge.compat.afn.AfnPositionBroadcastNeoForge;
import ace.flight.neoforge.compat.toolgun.ToolgunBlueprintRepairQueue;
import ace.flight.neoforge.compat.toolgun.ToolgunMixinConfigPlugin;
import ace.flight.neoforge.redstone.RedstoneOutputNeoForge;
import ace.flight.neoforge.sonic.SonicBoomConfig;
import ace.flight.neoforge.sonic.SonicBoomPhysicsHandler;
import ace.flight.physics.SubstepImpulseDiagnostics;
import ace.flight.platform.PlatformHooks;

import com.mojang.logging.LogUtils;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

@Mod("create_flight_control")
public final class CreateFlightControlNeoForge {
    private static final Logger LOGGER = LogUtils.getLogger();

    public CreateFlightControlNeoForge(IEventBus modEventBus, ModContainer modContainer) {
        CreateFlightControl.init();
        // When that mod is present, the flag is set before the adapter is installed, so a failing
        // adapter is only logged: loading continues and the flag stays true.
        if (ModList.get().isLoaded("create_afn")) {
            PlatformHooks.setAfnInstalledSupplier(() -> true);
            try {
                AfnPositionBroadcastNeoForge.install();
            } catch (RuntimeException | LinkageError error) {
                LOGGER.error("AFN is installed, but the optional CFC adapter failed to initialize", error);
            }
        }
        // The ComputerCraft integration is registered only when that mod is loaded.
        if (ModList.get().isLoaded("computercraft")) {
            CreateFlightComputerCraftCompat.register();
        }
        // Registers the sonic boom spec as a server-side config.
        modContainer.registerConfig(ModConfig.Type.SERVER, SonicBoomConfig.SPEC);
        FlightBlocksNeoForge.register(modEventBus);
        RedstoneOutputNeoForge.register(modEventBus);
        FlightControlToolGunInteractionHandler.register();
        CalculatorInteractions.register();
        MouseFlightControlAuthority.register();
        // The blueprint repair queue is registered only when the tool gun mixin compatibility is
        // enabled.
        if (ToolgunMixinConfigPlugin.isCompatibilityEnabled()) {
            ToolgunBlueprintRepairQueue.register();
        }
        SubstepImpulseDiagnostics.registerHooks();
        SonicBoomPhysicsHandler.registerHooks();
        // Client setup runs only on the physical client, so a dedicated server skips it.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            FlightClientNeoForge.init();
        }
    }
}
