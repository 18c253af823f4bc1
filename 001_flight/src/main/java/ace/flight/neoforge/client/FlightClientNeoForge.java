/*
 * Wires the flight blocks' client side in one pass. init hooks screen and renderer registration to
 * the mod's own event bus. It adds the mouse flight client's tick, HUD and camera-angle listeners
 * to the game bus and installs its block entity tick hook. It also fills the ClientHooks slots
 * with handlers, and each of those hands a payload to the matching open screen or menu and drops
 * it otherwise.
 */
package ace.flight.neoforge.client;

import ace.flight.block.NavigationTerminalMenu;
import ace.flight.core.CreateFlightControl;
import ace.flight.neoforge.FlightBlocksNeoForge;
import ace.flight.platform.PlatformHooks;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client init, run on the physical client only: the menu screens, the mouse flight client's tick,
 * HUD and camera hooks, its block entity tick hook, and the receivers of client-bound payloads.
 * It lives in this package because the mouse flight client's hooks are package-private.
 */
public final class FlightClientNeoForge {
    /**
     * Together with the synchronized init, this makes repeated calls register nothing new; without
     * it every listener would be added again and fire twice.
     */
    private static boolean initialized;

    private FlightClientNeoForge() {
    }

    public static synchronized void init() {
        if (initialized) return;
        initialized = true;
        // Null when no mod container has this mod's id.
        IEventBus modBus = ModList.get().getModContainerById(CreateFlightControl.MOD_ID)
                .map(ModContainer::getEventBus)
                .orElse(null);
        // Without a mod bus, screens and the renderer are not registered, but the game-bus
        // listeners below still are.
        if (modBus != null) modBus.addListener(FlightClientNeoForge::registerScreens);
        if (modBus != null) modBus.addListener(FlightClientNeoForge::registerRenderers);

        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, MouseFlightControllerClient::tick);
        NeoForge.EVENT_BUS.addListener(RenderGuiEvent.Post.class, MouseFlightControllerClient::render);
        NeoForge.EVENT_BUS.addListener(ViewportEvent.ComputeCameraAngles.class, MouseFlightControllerClient::cameraAngles);
        // The block entity tick hook is handed over through PlatformHooks, not an event bus.
        PlatformHooks.setMouseFlightClientTickHook(MouseFlightControllerClient::tickBlockEntity);

        // These are plain field assignments, so each slot holds one handler and a later assignment
        // replaces it.
        FlightBlocksNeoForge.ClientHooks.mouseFlightTarget = MouseFlightControllerClient::applyMouseFlightTargetSync;
        FlightBlocksNeoForge.ClientHooks.mouseFlightViewReset = MouseFlightControllerClient::resetView;
        FlightBlocksNeoForge.ClientHooks.redstoneProxySnapshot = payload -> {
            // Only the open editor for that container takes the snapshot.
            if (Minecraft.getInstance().screen instanceof FlightControlRedstoneProxyScreen screen) {
                screen.applyServerSnapshot(payload);
            }
        };
        // A capture result reaches only an open profile builder screen; with any other screen it
        // is ignored.
        FlightBlocksNeoForge.ClientHooks.builderAfnChannel = payload -> {
            if (Minecraft.getInstance().screen instanceof NavigationProfileBuilderScreen screen) {
                screen.applyCaptureResult(payload);
            }
        };
        FlightBlocksNeoForge.ClientHooks.terminalRedstoneEditor = payload -> {
            // The container id check skips snapshots meant for a different open menu, e.g. one
            // sent for a menu that has since been replaced.
            if (Minecraft.getInstance().player.containerMenu instanceof NavigationTerminalMenu menu
                    && menu.containerId == payload.containerId()) {
                menu.getEditor().accept(payload.snapshot());
            }
        };
    }

    /**
     * Maps each menu type to the constructor of its screen; the client uses this mapping when the
     * server opens that menu.
     */
    private static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(FlightBlocksNeoForge.VELOCITY_COUPLER_MENU.get(), VelocityCouplerScreen::new);
        event.register(FlightBlocksNeoForge.ANGULAR_VELOCITY_COUPLER_MENU.get(), AngularVelocityCouplerScreen::new);
        event.register(FlightBlocksNeoForge.ALTITUDE_HOLD_MENU.get(), AltitudeHoldScreen::new);
        event.register(FlightBlocksNeoForge.ATTITUDE_HOLD_MENU.get(), AttitudeHoldScreen::new);
        event.register(FlightBlocksNeoForge.ATTITUDE_DISPLAY_MENU.get(), AttitudeDisplayScreen::new);
        event.register(FlightBlocksNeoForge.CREATIVE_FLIGHT_CONTROL_COMPUTER_MENU.get(), CreativeFlightControlComputerScreen::new);
        event.register(FlightBlocksNeoForge.REDSTONE_PROXY_MENU.get(), FlightControlRedstoneProxyScreen::new);
        event.register(FlightBlocksNeoForge.INTEGRATED_SAIL_MENU.get(), IntegratedSailScreen::new);
        event.register(FlightBlocksNeoForge.MOUSE_FLIGHT_CONTROLLER_MENU.get(), MouseFlightControllerScreen::new);
        event.register(FlightBlocksNeoForge.FLIGHT_CONTROL_COMPUTER_MENU.get(), FlightControlComputerScreen::new);
        event.register(FlightBlocksNeoForge.FCC_AFN_CONFIG_MENU.get(), FccAfnConfigScreen::new);
        event.register(FlightBlocksNeoForge.NAVIGATION_PROFILE_BUILDER_MENU.get(), NavigationProfileBuilderScreen::new);
        event.register(FlightBlocksNeoForge.NAVIGATION_TERMINAL_MENU.get(), NavigationTerminalScreen::new);
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Only the attitude display block entity gets a renderer here.
        event.registerBlockEntityRenderer(FlightBlocksNeoForge.ATTITUDE_DISPLAY_BE.get(), AttitudeDisplayRenderer::new);
    }
}
