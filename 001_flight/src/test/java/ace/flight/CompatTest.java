/*
 * Checks the ComputerCraft peripherals this mod registers. A game is started once for the class,
 * and one test places a flight control computer with a mouse flight controller directly east of
 * it, then asks each block for ComputerCraft's peripheral capability. The computer's peripheral
 * must report its type and keep an enabled flag written through it. The controller's peripheral
 * lists its actions, takes a signal for a listed action that then shows in the block's goggle
 * text, and throws LuaException for a name it does not list.
 */
package ace.flight;

import ace.flight.computercraft.CreateFlightComputerCraftCompat;
import ace.flight.neoforge.FlightBlocksNeoForge;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.peripheral.PeripheralCapability;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;


import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** With the optional mods: ComputerCraft peripherals. */
class CompatTest {
    /**
     * Static fields shared by every test in the class, filled once by start before any test runs.
     */
    static StandInLoader game;
    static ServerLevel level;
    static ServerPlayer player;

    @BeforeAll
    static void start() {
        game = StandInLoader.start("001_flight");
        level = game.level();
        player = game.player();
    }

    @Test
    void computersSwitchTheFlightComputerAndSignalAController() throws LuaException {
        BlockPos computer = new BlockPos(0, 64, 5);
        // The controller sits one block east of the computer, at (1, 64, 5).
        BlockPos controller = computer.east();
        level.setBlockAndUpdate(computer, FlightBlocksNeoForge.FLIGHT_CONTROL_COMPUTER.get().defaultBlockState());
        level.setBlockAndUpdate(controller, FlightBlocksNeoForge.MOUSE_FLIGHT_CONTROLLER.get().defaultBlockState());
        // The capability is asked for on the UP face; assertInstanceOf both checks the class and
        // returns the cast value, so the peripheral's own methods can be called directly.
        var flight = assertInstanceOf(CreateFlightComputerCraftCompat.ComputerPeripheral.class,
                level.getCapability(PeripheralCapability.get(), computer, Direction.UP));
        assertEquals("flight_control_computer", flight.getType());
        flight.setEnabled(false);
        assertFalse(flight.isEnabled());
        var controllable = assertInstanceOf(CreateFlightComputerCraftCompat.ControllablePeripheral.class,
                level.getCapability(PeripheralCapability.get(), controller, Direction.UP));
        // master_switch must be among the listed actions before it is driven below.
        assertTrue(controllable.getActions().contains("master_switch"));
        // A signal of 15, the top of redstone's 0 to 15 range, must leave the controller's goggle
        // text reading Default: On.
        controllable.setSignal("master_switch", 15);
        assertTrue(RedstoneProxyTest.goggles(level, controller).contains("Default: On"));
        // An action name missing from the list makes setSignal throw a LuaException rather than
        // pass silently.
        assertThrows(LuaException.class, () -> controllable.setSignal("warp", 15));
    }
}
