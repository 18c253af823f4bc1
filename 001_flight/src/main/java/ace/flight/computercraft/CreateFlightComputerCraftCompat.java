/*
 * Adds ComputerCraft peripherals to the mod's blocks. `register` adds a listener on this mod's own
 * event bus. When RegisterCapabilitiesEvent is posted, that listener binds the peripheral
 * capability for the flight control computer type and for a fixed list of redstone-controllable
 * types, skipping any type that is null. Each provider checks the block entity's class at lookup
 * time and returns null, meaning no peripheral, when it does not match. Every Lua function runs on
 * the server thread.
 */
package ace.flight.computercraft;

import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.core.CreateFlightControl;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneControllable;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.peripheral.PeripheralCapability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import org.jetbrains.annotations.Nullable;

/**
 * ComputerCraft peripherals for the mod's blocks, present only with ComputerCraft installed. A
 * flight control computer offers its state and on/off switch; every redstone-controllable block
 * offers its redstone actions, which a computer drives just as a redstone proxy face would.
 */
public final class CreateFlightComputerCraftCompat {
    private CreateFlightComputerCraftCompat() {
    }

    public static void register() {
        // If the mod's container cannot be found, no listener is added and no block gets a
        // peripheral. The listener only sees the capability event if `register` runs before that
        // event is posted.
        IEventBus modBus = ModList.get().getModContainerById(CreateFlightControl.MOD_ID)
                .map(ModContainer::getEventBus)
                .orElse(null);
        if (modBus != null) modBus.addListener(CreateFlightComputerCraftCompat::registerCapabilities);
    }

    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        computer(event, PlatformHooks.FLIGHT_CONTROL_COMPUTER_BE_TYPE);
        // Every type in this list gets the same controllable provider. A block entity that does
        // not implement RedstoneControllable gets no peripheral.
        for (BlockEntityType<?> type : new BlockEntityType<?>[]{
                PlatformHooks.ATTITUDE_HOLD_BE_TYPE, PlatformHooks.MOUSE_FLIGHT_CONTROLLER_BE_TYPE,
                PlatformHooks.ALTITUDE_HOLD_BE_TYPE, PlatformHooks.VELOCITY_COUPLER_BE_TYPE,
                PlatformHooks.ANGULAR_VELOCITY_COUPLER_BE_TYPE, PlatformHooks.CREATIVE_FLIGHT_CONTROL_COMPUTER_BE_TYPE,
                PlatformHooks.SMART_VECTOR_THRUSTER_BE_TYPE, PlatformHooks.AERODYNAMIC_TRAIL_CREATOR_BE_TYPE}) {
            controllable(event, type);
        }
    }

    @SuppressWarnings("unchecked")
    private static void computer(RegisterCapabilitiesEvent event, @Nullable BlockEntityType<?> type) {
        if (type == null) return;
        // The cast is needed because registerBlockEntity is typed by block entity class; the
        // instanceof check inside the lambda does the real filtering. The side argument is
        // ignored, so every face offers the same peripheral.
        event.registerBlockEntity(PeripheralCapability.get(), (BlockEntityType<BlockEntity>) type,
                (be, side) -> be instanceof FlightControlComputerBlockEntity computer ? new ComputerPeripheral(computer) : null);
    }

    @SuppressWarnings("unchecked")
    private static void controllable(RegisterCapabilitiesEvent event, @Nullable BlockEntityType<?> type) {
        if (type == null) return;
        event.registerBlockEntity(PeripheralCapability.get(), (BlockEntityType<BlockEntity>) type,
                (be, side) -> be instanceof RedstoneControllable controllable ? new ControllablePeripheral(be, controllable) : null);
    }

    /**
     * "flight_control_computer": whether it works, its on/off default and its link counts.
     */
    public static final class ComputerPeripheral implements IPeripheral {
        private final FlightControlComputerBlockEntity computer;

        ComputerPeripheral(FlightControlComputerBlockEntity computer) {
            this.computer = computer;
        }

        @Override
        public String getType() {
            return "flight_control_computer";
        }

        /**
         * With mainThread set to true, ComputerCraft defers the call to the server thread, so
         * reading block entity fields stays in step with ticking.
         */
        @LuaFunction(mainThread = true)
        public final boolean isWorking() {
            return computer.working;
        }

        @LuaFunction(mainThread = true)
        public final boolean isEnabled() {
            return computer.isWorkingDefaultEnabled();
        }

        @LuaFunction(mainThread = true)
        public final void setEnabled(boolean enabled) {
            computer.setWorkingDefaultEnabled(enabled);
        }

        @LuaFunction(mainThread = true)
        public final Map<String, Object> getLinks() {
            Map<String, Object> links = new LinkedHashMap<>();
            links.put("engines", computer.getLinkedEngineCountForDisplay());
            // This is the number of controller positions, not the positions themselves.
            links.put("controllers", computer.getControllerPositions().size());
            links.put("mounts", computer.getLinkedMountCountForDisplay());
            return links;
        }

        @Override
        public boolean equals(@Nullable IPeripheral other) {
            // Two peripherals are equal when they wrap the very same block entity instance.
            return other instanceof ComputerPeripheral peripheral && peripheral.computer == computer;
        }
    }

    /**
     * "flight_controllable": lists the block's redstone actions and sets one to a signal level,
     * with the same edges a proxy face would send.
     */
    public static final class ControllablePeripheral implements IPeripheral {
        private final BlockEntity blockEntity;
        private final RedstoneControllable controllable;
        /**
         * Holds the last strength this peripheral object set for each action id. An id not yet set
         * counts as 0, so the first call above 0 is a rising edge.
         */
        private final Map<String, Integer> levels = new HashMap<>();

        ControllablePeripheral(BlockEntity blockEntity, RedstoneControllable controllable) {
            this.blockEntity = blockEntity;
            this.controllable = controllable;
        }

        @Override
        public String getType() {
            return "flight_controllable";
        }

        @LuaFunction(mainThread = true)
        public final List<String> getActions() {
            List<String> ids = new ArrayList<>();
            for (RedstoneAction action : controllable.getRedstoneActions()) ids.add(action.id());
            return ids;
        }

        /**
         * Strength 0..15; going from 0 to above it is a rising edge.
         */
        @LuaFunction(mainThread = true)
        public final void setSignal(String actionId, int strength) throws LuaException {
            if (blockEntity.isRemoved()) throw new LuaException("block removed");
            // Unknown ids are rejected before levels is touched, so the map only ever holds ids
            // the block offered.
            boolean known = controllable.getRedstoneActions().stream().anyMatch(action -> action.id().equals(actionId));
            if (!known) throw new LuaException("unknown action " + actionId);
            // Out-of-range input is clamped rather than rejected: 20 becomes 15 and -3 becomes 0.
            int level = Math.max(0, Math.min(15, strength));
            int previous = levels.getOrDefault(actionId, 0);
            levels.put(actionId, level);
            // Example: the previous level is 0 and the strength is 7, giving powered true, rising
            // true and level 7. A later call with 12 gives powered true and rising false. A call
            // with 0 then gives powered false.
            controllable.applyRedstoneSignal(actionId, level > 0, level > 0 && previous == 0, level,
                    null, null, null);
        }

        @Override
        public boolean equals(@Nullable IPeripheral other) {
            // Equality is by identity of the wrapped block entity, not by the controllable or the
            // stored levels.
            return other instanceof ControllablePeripheral peripheral && peripheral.blockEntity == blockEntity;
        }
    }
}
