package ace.flight.platform;

import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.compat.afn.AfnFrequencyAddress;
import ace.flight.compat.afn.AfnPositionBroadcastSession;
import ace.flight.compat.afn.AfnVariableReceiverSession;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.Nullable;

/**
 * The seam between the common code and the loader. The registrar fills the block entity and menu
 * types before anything is constructed; the optional AFN adapter installs its sessions; the client
 * and server glue install the mouse flight hooks. Until a hook is installed its call does nothing
 * (or reports the feature as unavailable).
 */
public final class PlatformHooks {
    /**
     * Null until the registrar fills it. Read these only after registration, because constructing
     * a block entity or menu earlier would see null.
     */
    public static BlockEntityType<?> MOUSE_FLIGHT_CONTROLLER_BE_TYPE;
    public static BlockEntityType<?> FLIGHT_CONTROL_REDSTONE_PROXY_BE_TYPE;
    public static BlockEntityType<?> INTEGRATED_SAIL_BE_TYPE;
    public static BlockEntityType<?> NAVIGATION_PROFILE_BUILDER_BE_TYPE;
    public static BlockEntityType<?> NAVIGATION_TERMINAL_BE_TYPE;
    public static BlockEntityType<?> ATTITUDE_HOLD_BE_TYPE;
    public static BlockEntityType<?> ALTITUDE_HOLD_BE_TYPE;
    public static BlockEntityType<?> ATTITUDE_DISPLAY_BE_TYPE;
    public static BlockEntityType<?> VELOCITY_COUPLER_BE_TYPE;
    public static BlockEntityType<?> ANGULAR_VELOCITY_COUPLER_BE_TYPE;
    public static BlockEntityType<?> FLIGHT_CONTROL_COMPUTER_BE_TYPE;
    public static BlockEntityType<?> CREATIVE_FLIGHT_CONTROL_COMPUTER_BE_TYPE;
    public static BlockEntityType<?> SMART_VECTOR_THRUSTER_BE_TYPE;
    public static BlockEntityType<?> AERODYNAMIC_TRAIL_CREATOR_BE_TYPE;

    /**
     * Null until registration, like the block entity types above.
     */
    public static MenuType<?> CONTROL_COMPUTER_MENU_TYPE;
    public static MenuType<?> CREATIVE_CONTROL_COMPUTER_MENU_TYPE;
    public static MenuType<?> VELOCITY_COUPLER_MENU_TYPE;
    public static MenuType<?> ANGULAR_VELOCITY_COUPLER_MENU_TYPE;
    public static MenuType<?> ALTITUDE_HOLD_MENU_TYPE;
    public static MenuType<?> ATTITUDE_HOLD_MENU_TYPE;
    public static MenuType<?> ATTITUDE_DISPLAY_MENU_TYPE;
    public static MenuType<?> MOUSE_FLIGHT_CONTROLLER_MENU_TYPE;
    public static MenuType<?> REDSTONE_PROXY_MENU_TYPE;
    public static MenuType<?> INTEGRATED_SAIL_MENU_TYPE;
    public static MenuType<?> NAVIGATION_PROFILE_BUILDER_MENU_TYPE;
    public static MenuType<?> FCC_AFN_CONFIG_MENU_TYPE;
    public static MenuType<?> NAVIGATION_TERMINAL_MENU_TYPE;

    /**
     * Builds an AFN frequency address from the two frequency stacks, as the adapter reads them.
     */
    @FunctionalInterface
    public interface AfnFrequencyAddressFactory {
        AfnFrequencyAddress capture(ServerLevel level, ItemStack first, ItemStack second);
    }

    /**
     * Volatile so that a hook installed on the loader's thread is seen by game threads. Every
     * default reports AFN as absent.
     */
    private static volatile BooleanSupplier afnInstalled = () -> false;
    private static volatile BooleanSupplier afnOperational = () -> false;
    private static volatile Predicate<ItemStack> afnFrequencyBoard = stack -> false;
    private static volatile Predicate<ItemStack> afnAuthBoard = stack -> false;
    /**
     * The session suppliers and the factory stay null until the adapter installs them, so callers
     * must handle null.
     */
    @Nullable
    private static volatile Supplier<AfnPositionBroadcastSession> afnBroadcastSessions;
    @Nullable
    private static volatile Supplier<AfnVariableReceiverSession> afnReceiverSessions;
    @Nullable
    private static volatile AfnFrequencyAddressFactory afnFrequencyAddressFactory;

    private static volatile Consumer<MouseFlightControllerBlockEntity> mouseFlightClientTick = controller -> {
    };
    private static volatile Consumer<MouseFlightControllerBlockEntity> mouseFlightViewReset = controller -> {
    };

    private PlatformHooks() {
    }

    public static void setAfnInstalledSupplier(BooleanSupplier installed) {
        // A null argument restores the default rather than being stored, so getAsBoolean never
        // meets a null supplier.
        afnInstalled = installed == null ? () -> false : installed;
    }

    /**
     * Whether the AFN mod is present, even if its adapter failed to start.
     */
    public static boolean isAfnInstalled() {
        return afnInstalled.getAsBoolean();
    }

    public static void setAfnPositionBroadcastHooks(
            BooleanSupplier operational,
            Predicate<ItemStack> frequencyBoard,
            Supplier<AfnPositionBroadcastSession> broadcastSessions,
            Supplier<AfnVariableReceiverSession> receiverSessions,
            Predicate<ItemStack> authBoard) {
        // A null predicate or supplier falls back to its "unavailable" default. The two session
        // suppliers are stored as given, null included, and the create methods check for that.
        afnOperational = operational == null ? () -> false : operational;
        afnFrequencyBoard = frequencyBoard == null ? stack -> false : frequencyBoard;
        afnBroadcastSessions = broadcastSessions;
        afnReceiverSessions = receiverSessions;
        afnAuthBoard = authBoard == null ? stack -> false : authBoard;
    }

    /**
     * Installed and the adapter still working (its first API failure turns it off for good).
     */
    public static boolean isAfnOperational() {
        // The installed check gates the operational one, so this only reports true while the
        // installed supplier also does.
        return isAfnInstalled() && afnOperational.getAsBoolean();
    }

    public static boolean isAfnFrequencyBoard(ItemStack stack) {
        // Null and empty stacks are rejected here and never reach the adapter's predicate.
        return stack != null && !stack.isEmpty() && afnFrequencyBoard.test(stack);
    }

    public static boolean isAfnAuthBoard(ItemStack stack) {
        return stack != null && !stack.isEmpty() && afnAuthBoard.test(stack);
    }

    /**
     * A new sender session, or null when AFN is not operational.
     */
    @Nullable
    public static AfnPositionBroadcastSession createAfnPositionBroadcastSession() {
        // The volatile field is read once, so the null check and the call use the same supplier
        // even if it is replaced concurrently.
        Supplier<AfnPositionBroadcastSession> sessions = afnBroadcastSessions;
        return isAfnOperational() && sessions != null ? sessions.get() : null;
    }

    /**
     * A new receiver session, or null when AFN is not operational.
     */
    @Nullable
    public static AfnVariableReceiverSession createAfnVariableReceiverSession() {
        Supplier<AfnVariableReceiverSession> sessions = afnReceiverSessions;
        return isAfnOperational() && sessions != null ? sessions.get() : null;
    }

    public static void setAfnFrequencyAddressFactory(AfnFrequencyAddressFactory factory) {
        afnFrequencyAddressFactory = factory;
    }

    /**
     * @throws IllegalStateException when no AFN adapter installed a factory
     */
    public static AfnFrequencyAddress captureAfnFrequencyAddress(ServerLevel level, ItemStack first, ItemStack second) {
        // Read once for the same reason as the session suppliers.
        AfnFrequencyAddressFactory factory = afnFrequencyAddressFactory;
        if (factory == null) throw new IllegalStateException("afn_adapter_unavailable");
        return factory.capture(level, first, second);
    }

    public static void setMouseFlightClientTickHook(Consumer<MouseFlightControllerBlockEntity> hook) {
        // A null hook installs a no-op, so the tick call below never needs a null check.
        mouseFlightClientTick = hook == null ? controller -> { } : hook;
    }

    public static void setMouseFlightViewResetHook(Consumer<MouseFlightControllerBlockEntity> hook) {
        mouseFlightViewReset = hook == null ? controller -> { } : hook;
    }

    /**
     * Called from the controller's client tick; the client glue marks it selectable.
     */
    public static void tickMouseFlightControllerClient(MouseFlightControllerBlockEntity controller) {
        // Does nothing until the client glue installs a hook.
        mouseFlightClientTick.accept(controller);
    }

    /**
     * Called on the server; the server glue asks the seated player's client to reset its view to
     * the aircraft nose.
     */
    public static void requestMouseFlightViewReset(MouseFlightControllerBlockEntity controller) {
        mouseFlightViewReset.accept(controller);
    }
}
