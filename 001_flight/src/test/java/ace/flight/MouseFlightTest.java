package ace.flight;

import ace.flight.computercraft.CreateFlightComputerCraftCompat;
import ace.flight.neoforge.FlightBlocksNeoForge;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.peripheral.PeripheralCapability;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInLoader;
import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Mouse flight: a seated player's look steers the craft; the server's rebase reaches the client; the HUD. */
class MouseFlightTest {
    static StandInLoader game;
    static ServerLevel level;
    static ServerPlayer player;
    /**
     * Tests drive the client as well: its player's look steers, and its level and HUD are drawn.
     */
    static final Minecraft mc = Minecraft.getInstance();

    @BeforeAll
    static void start() {
        game = StandInLoader.start("001_flight");
        level = game.level();
        player = game.player();
    }

    /** The player sits on a seat entity on the block (the server's and the client's player alike). */
    static void sit(Player player, BlockPos pos) {
        // A bare anonymous entity serves as the seat to ride.
        Entity seat = new Entity(null, player.level()) {
        };
        seat.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        player.level().addFreshEntity(seat);
        player.setPos(seat.position());
        player.startRiding(seat);
    }

    static CreateFlightComputerCraftCompat.ControllablePeripheral computerOn(Craft craft) {
        return (CreateFlightComputerCraftCompat.ControllablePeripheral) level.getCapability(PeripheralCapability.get(), craft.center(), Direction.UP);
    }

    /** A craft at x whose mouse flight controller, seat bound, a computer switches on with its view locked; the player sits. */
    static Craft seatedCraft(double x) throws LuaException {
        Craft craft = Craft.at(level, x, 150, 0);
        BlockPos controller = craft.set(FlightBlocksNeoForge.MOUSE_FLIGHT_CONTROLLER.get(), 0, 0, 0, Direction.UP);
        BlockPos seat = craft.set(Blocks.STONE, 0, 0, 1, Direction.UP);
        craft.set(Blocks.STONE, 0, 0, -1, Direction.UP);
        // The stone at z + 1 becomes the controller's bound seat, and the player sits on it below.
        assertEquals("Seat bound", Craft.toolGun(player, controller, seat));
        var peripheral = computerOn(craft);
        // Full strength 15 on both: the master switch on, and the view lock toggled.
        peripheral.setSignal("master_switch", 15);
        peripheral.setSignal("toggle_view_lock", 15);
        // Both the server's and the client's player must sit, since tests turn the client player's
        // look.
        sit(player, seat);
        sit(mc.player, seat);
        // Two frames let the seating settle before a test begins.
        frames(2);
        return craft;
    }

    /** Ticks, drawing a frame of the level after each. */
    static void frames(int ticks) {
        for (int i = 0; i < ticks; i++) {
            game.tick(1);
            // A zero partial tick draws the frame at the tick's own state.
            mc.gameRenderer.renderLevel(DeltaTracker.of(0));
        }
    }

    /** The heading (degrees, clockwise from north) of the craft's nose. */
    static double heading(Craft craft) {
        Vector3d nose = craft.body().logicalPose().orientation().transform(new Vector3d(0, 0, -1));
        // The nose is local -Z. atan2(x, -z) gives 0 for north (0, 0, -1) and 90 for east (1, 0,
        // 0).
        return Math.toDegrees(Math.atan2(nose.x, -nose.z));
    }

    @Test
    void seatedPlayersLookTurnsTheCraft() throws LuaException {
        Craft craft = seatedCraft(0);
        // the player looks 40 degrees to the right
        mc.player.setYRot(mc.player.getYRot() + 40);
        frames(100);
        // Within 5 degrees of the 40 the player turned.
        assertEquals(40, heading(craft), 5);
    }

    @Test
    void afterARedstoneYawTheTargetStaysOnTheNewNose() throws LuaException {
        // Each test builds at its own x (0, 30, 60) so the crafts stay apart.
        Craft craft = seatedCraft(60);
        computerOn(craft).setSignal("yaw_right", 15);
        frames(30);
        computerOn(craft).setSignal("yaw_right", 0);
        frames(10);
        double turned = heading(craft);
        frames(60);
        // the server handed the client the nose it turned to, so the craft holds it instead of turning back
        assertEquals(turned, heading(craft), 5);
        // Without a real turn, the hold check above would also pass on a craft that never moved.
        assertEquals(true, turned > 5, "turned " + turned);
    }

    @Test
    void hudShowsTheNoseCrosshairAndTheTarget() throws LuaException {
        seatedCraft(30);
        GuiGraphics graphics = new GuiGraphics();
        mc.gui.render(graphics, DeltaTracker.of(0));
        // Only file names are compared, in the order drawn: the nose crosshair, then the target.
        assertEquals(java.util.List.of("mouse_flight_aircraft_crosshair.png", "mouse_flight_target.png"),
                graphics.blits().stream().map(ResourceLocation::getPath).map(p -> p.substring(p.lastIndexOf('/') + 1)).toList());
    }
}
