package ace.flight;

import ace.flight.neoforge.FlightBlocksNeoForge;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import ace.flight.block.FlightControlComputerMenu;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLoader;
import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Flight control computers and controllers on Sable sub-levels. */
class FlightPhysicsTest {
    /**
     * Set once in start(), so all tests in this class share one game and level.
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

    /** A craft at height y with a computer at its centre, an altitude hold beside it and four upward thrusters at its
     *  corners, all linked with the tool gun. */
    static Craft hoverCraft(double x, double y) {
        Craft craft = Craft.at(level, x, y, 0);
        BlockPos computer = craft.set(FlightBlocksNeoForge.FLIGHT_CONTROL_COMPUTER.get(), 0, 0, 0, Direction.UP);
        BlockPos hold = craft.set(FlightBlocksNeoForge.ALTITUDE_HOLD.get(), 1, 0, 0, Direction.UP);
        BlockPos[] thrusters = new BlockPos[4];
        for (int i = 0; i < 4; i++) {
            // For i = 0..3 the thrusters sit at (-2, -2), (-2, 2), (2, -2) and (2, 2) in x and z,
            // one layer below the computer: the corners of a 5 x 5 square.
            thrusters[i] = craft.set(FlightBlocksNeoForge.SMART_VECTOR_THRUSTER.get(), i < 2 ? -2 : 2, -1, i % 2 == 0 ? -2 : 2, Direction.UP);
        }
        // The stone under the computer makes seven blocks, which is the weight checked by the menu
        // test.
        craft.set(Blocks.STONE, 0, -1, 0, Direction.UP);
        assertEquals("Linked", Craft.toolGun(player, computer, hold, thrusters[0], thrusters[1], thrusters[2], thrusters[3]));
        return craft;
    }

    @Test
    void computerHoldsTheCraftUpWithItsLinkedThrusters() {
        Craft craft = hoverCraft(0, 100);
        // an unlinked craft of the same blocks falls freely
        Craft loose = Craft.at(level, 50, 100, 0);
        loose.set(Blocks.STONE, 0, 0, 0, Direction.UP);
        BlockPos looseHold = loose.set(FlightBlocksNeoForge.ALTITUDE_HOLD.get(), 1, 0, 0, Direction.UP);
        // 60 ticks are three seconds; falling freely at 9.81, the craft drops about 44 blocks, to
        // near 56.
        game.tick(60);
        assertTrue(loose.worldCenter().y < 60, "free fall: " + loose.worldCenter());
        // its unlinked altitude hold's goggles follow the fall
        String shown = FlightJobs.goggles(Minecraft.getInstance().level, looseHold);
        // The number after the last ": " is the altitude shown; 80 leaves room for the half-second
        // lag.
        assertTrue(Double.parseDouble(shown.substring(shown.lastIndexOf(": ") + 2)) < 80, shown); // sent every half second
        Vector3d at = craft.worldCenter();
        // The centre of a block at height 100 is at 100.5.
        assertEquals(100.5, at.y, 1.0, "held: " + at);
    }

    @Test
    void aHoverStaysLevelWhicheverOrderItsThrustersTickIn() {
        // the west thrusters lie in the plot's chunk before the computer's and act before it, the east ones after it
        Craft craft = hoverCraft(200, 100);
        game.tick(200);
        assertEquals(100.5, craft.worldCenter().y, 0.1);
        Vector3d up = craft.body().logicalPose().orientation().transform(new Vector3d(0, 1, 0));
        // A y component above 0.9999 allows a tilt of under about 0.8 degrees.
        assertTrue(up.y > 0.9999, "up: " + up);
    }

    @Test
    void computerMenuShowsItsWorkingAllocation() {
        Craft craft = hoverCraft(100, 100);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(craft.center()), Direction.UP, craft.center(), false));
        FlightControlComputerMenu menu = assertInstanceOf(FlightControlComputerMenu.class, player.containerMenu);
        // Five ticks let the menu's synced values arrive.
        game.tick(5);
        assertTrue(menu.isWorking());
        assertEquals(4, menu.getThrusterCount());
        // One bit per thruster: all four active.
        assertEquals(0b1111, menu.getThrusterActiveBits());
        assertEquals(1, menu.getCtrlActiveCount());
        // the thrusters lift the weight of the seven blocks
        assertEquals(700 * 9.81, menu.getActualFY(), 100);
        player.closeContainer();
    }
}
