package ace.flight;

import ace.flight.navigation.redstone.NavigationRedstoneEditor;
import ace.flight.neoforge.FlightBlocksNeoForge;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Routes flown to their end (jobs 23 and 25): written in the builder's screen, put into a terminal through its screen,
 * flown by a hover craft under an ordinary computer or a plane under the creative computer set up in its screen. The
 * longest flight, the landing, flies first, before other crafts fly on beside it; the hover crafts fly last: their
 * computers' allocation, which goes on after their tests, would slow the planes' tests.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NavigationRoutesTest extends FlightJobs {
    /** Uses the block with an empty hand, standing beside it; returns the screen it opened. */
    static Screen open(BlockPos pos) {
        // The player stands 2 blocks south of the block's centre, facing it, when using it.
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        game.tick(1);
        return Minecraft.getInstance().screen;
    }

    /**
     * A creative computer set up in its screen as a new user sets it for a plane: on the fixed-wing tab fixed wing on,
     * lift-off v1 10, rotation vr 15, climb 10, takeoff height 25, the approach height and glide given and turn radius
     * 25; on the velocity tab every limit 25 m/s.
     */
    static void plane(BlockPos computer, int approach, int glide) {
        Screen screen = open(computer);
        FlightScreensTest.clickPanel(screen, 360, 398, 8, 54);
        FlightScreensTest.clickPanel(screen, 360, 398, 14, 86);
        // The boxes run 24 apart from y 118: v1 118, vr 142, climb 166, takeoff 190, approach 214,
        // glide 238, turn radius 286; the seventh (index 6) is never typed.
        int[] wing = {10, 15, 10, 25, approach, glide, 0, 25};
        for (int i = 0; i < wing.length; i++) {
            if (i != 6) FlightScreensTest.typePanel(screen, 360, 398, 276, 118 + i * 24, String.valueOf(wing[i]));
        }
        FlightScreensTest.clickPanel(screen, 360, 398, 182, 30);
        // Three rows, 25 apart from y 166, each with two boxes at x 120 and 192: six limits in
        // all.
        for (int row = 0; row < 3; row++) {
            FlightScreensTest.typePanel(screen, 360, 398, 120, 166 + row * 25, "25");
            FlightScreensTest.typePanel(screen, 360, 398, 192, 166 + row * 25, "25");
        }
        FlightScreensTest.clickPanel(screen, 360, 398, 122, 370);
    }

    /**
     * The player writes a route in a profile builder's screen and takes the profile into inventory slot 9: each
     * waypoint's x, y and z typed ("+" adds the next, with the same preset), the first one's preset button clicked
     * preset times (HOVER, FIXED_WING, GROUND), the ending button end times (STOP, LOOP, ORBIT, LAND).
     */
    static void write(int preset, int end, double[]... waypoints) {
        // Every write uses a builder at this one spot, and a new blank profile in slot 9.
        BlockPos pos = new BlockPos(-4, 64, -4);
        level.setBlockAndUpdate(pos, FlightBlocksNeoForge.NAVIGATION_PROFILE_BUILDER.get().defaultBlockState());
        player.getInventory().setItem(9, new ItemStack(FlightBlocksNeoForge.NAVIGATION_PROFILE.get()));
        Screen screen = open(pos);
        FlightScreensTest.clickPanel(screen, 360, 280, 16, 92);
        FlightScreensTest.clickPanel(screen, 360, 280, 88, 28);
        game.tick(1);
        for (int i = 0; i < waypoints.length; i++) {
            // (280, 38) is "+", which adds the next waypoint.
            if (i > 0) FlightScreensTest.clickPanel(screen, 360, 280, 280, 38);
            for (int axis = 0; axis < 3; axis++) {
                FlightScreensTest.typePanel(screen, 360, 280, 184 + axis * 58, 58, String.valueOf(waypoints[i][axis]));
            }
            // The preset is clicked only on the first waypoint; the ones added later take it over.
            for (int k = 0; i == 0 && k < preset; k++) FlightScreensTest.clickPanel(screen, 360, 280, 184, 78);
        }
        for (int k = 0; k < end; k++) FlightScreensTest.clickPanel(screen, 360, 280, 272, 78);
        FlightScreensTest.clickPanel(screen, 360, 280, 300, 246);
        // One tick lets the applied route reach the held profile before it is taken out.
        game.tick(1);
        // Reverses the two clicks above, so the written profile ends back in slot 9 for load.
        FlightScreensTest.clickPanel(screen, 360, 280, 88, 28);
        FlightScreensTest.clickPanel(screen, 360, 280, 16, 92);
        screen.onClose();
    }

    /**
     * Through the terminal's screen the player links its ARRIVED, HOLDING and FAULT rules (rows 1 to 3) to the
     * frequencies of the item pairs given (carried from inventory slot 11 onto each rule's two slots), applies them
     * and puts in the profile from inventory slot 9; returns what a receiver of each of the three rules hears.
     */
    static int[][] load(BlockPos terminal, Item... pairs) {
        // The terminal's panel is 300 by 364; slot 11 sits at (108, 282) and slot 9 at (72, 282),
        // 18 apart per slot.
        Screen screen = open(terminal);
        for (int i = 0; i < pairs.length; i++) {
            player.getInventory().setItem(11, new ItemStack(pairs[i]));
            game.tick(1);
            FlightScreensTest.clickPanel(screen, 300, 364, 108, 282);
            // Item i goes to the left (249) or right (271) slot of rule 1 + i / 2; for example
            // item 2 goes to (249, rowY(2)).
            FlightScreensTest.clickPanel(screen, 300, 364, 249 + i % 2 * 22, NavigationRedstoneEditor.rowY(1 + i / 2));
            FlightScreensTest.clickPanel(screen, 300, 364, 108, 282);
        }
        // (152, 254) applies the rules; then the profile is carried from slot 9 to (28, 300).
        FlightScreensTest.clickPanel(screen, 300, 364, 152, 254);
        FlightScreensTest.clickPanel(screen, 300, 364, 72, 282);
        FlightScreensTest.clickPanel(screen, 300, 364, 28, 300);
        screen.onClose();
        // One result per pair of items; with no items given, the rules are only applied, the
        // profile is put in, and an empty array comes back.
        int[][] heard = new int[pairs.length / 2][];
        for (int i = 0; i < heard.length; i++) heard[i] = NavigationJobsTest.receiver(terminal, pairs[2 * i], pairs[2 * i + 1]);
        return heard;
    }

    @Test
    void aPlaneTurnsSquareOntoItsWaypointAndCirclesIt() {
        BlockPos c = craft(320);
        set(c, FlightBlocksNeoForge.CREATIVE_FLIGHT_CONTROL_COMPUTER.get(), Direction.UP);
        set(c.below(), FlightBlocksNeoForge.NAVIGATION_TERMINAL.get(), Direction.UP);
        plane(c, 30, 3);
        // one FIXED_WING waypoint 130 m east, square off the nose (north), ending ORBIT; HOLDING on quartz + stone
        write(1, 2, new double[]{130.5, 320.5, 0.5});
        // Pairs: ARRIVED gold + iron, HOLDING quartz + stone, FAULT iron + gold; index 1 is
        // HOLDING and index 2 is FAULT.
        int[][] lamps = load(c.below(), Items.GOLD_INGOT, Items.IRON_INGOT, Items.QUARTZ, Items.STONE, Items.IRON_INGOT, Items.GOLD_INGOT);
        ServerSubLevel body = body(c);
        // Waits up to 300 ticks for HOLDING to light.
        for (int i = 0; i < 300 && lamps[1][0] == 0; i++) game.tick(1);
        assertEquals(15, lamps[1][0]);
        assertEquals(0, lamps[2][0]);
        assertTrue(body.logicalPose().position().distance(130.5, 320.5, 0.5) < 8, body.logicalPose().position().toString());
        // having entered its orbit, it circles the waypoint at about its turn radius (and a fifth to spare), HOLDING lit
        game.tick(400);
        double swept = 0;
        double bearing = Math.atan2(body.logicalPose().position().z - 0.5, body.logicalPose().position().x - 130.5);
        for (int i = 0; i < 12; i++) {
            game.tick(20);
            Vector3d at = body.logicalPose().position();
            // The turn radius of 25 plus a fifth is 30, checked within 5 m.
            assertEquals(30, Math.hypot(at.x - 130.5, at.z - 0.5), 5, at.toString());
            double next = Math.atan2(at.z - 0.5, at.x - 130.5);
            // IEEEremainder wraps each step into -π..π, so crossing atan2's seam at ±π does not
            // count as a whole turn.
            swept += Math.abs(Math.IEEEremainder(next - bearing, 2 * Math.PI));
            bearing = next;
        }
        // 12 samples 20 ticks apart must sweep more than half a circle around the waypoint.
        assertTrue(swept > Math.PI, String.valueOf(swept));
        assertEquals(15, lamps[1][0]);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void aDescendingHoverLegSettlesWithinTheCaptureRadius() {
        BlockPos c = NavigationJobsTest.navCraft(180);
        // a HOVER waypoint 20 m east and 20 m down, written in the builder's screen (level, slowing down at the end)
        write(0, 0, new double[]{20.5, 160.5, 0.5});
        int[][] lamps = load(c.below(), Items.GOLD_INGOT, Items.QUARTZ, Items.IRON_INGOT, Items.QUARTZ, Items.IRON_INGOT, Items.STONE);
        ServerSubLevel body = body(c);
        boolean reached = false;
        for (int i = 0; i < 300 && lamps[0][0] == 0; i++) {
            game.tick(1);
            double off = body.logicalPose().position().distance(20.5, 160.5, 0.5);
            // Once within the 8 m capture radius, the craft must not leave it again before ARRIVED
            // lights.
            reached |= off < 8;
            assertTrue(!reached || off < 8, body.logicalPose().position().toString());
        }
        assertEquals(15, lamps[0][0]);
        assertTrue(body.logicalPose().position().distance(20.5, 160.5, 0.5) < 1.5, body.logicalPose().position().toString());
    }

    /** A creative computer over a navigation terminal on a new craft whose centre block shows at (x, y, z); returns the computer. */
    static BlockPos creativeCraft(double x, double y, double z) {
        // The terminal is one block below the computer, so the returned position's below() is the
        // terminal.
        Craft craft = Craft.at(level, x, y, z);
        craft.set(FlightBlocksNeoForge.NAVIGATION_TERMINAL.get(), 0, -1, 0, Direction.UP);
        return craft.set(FlightBlocksNeoForge.CREATIVE_FLIGHT_CONTROL_COMPUTER.get(), 0, 0, 0, Direction.UP);
    }

    /** A stone runway in the level: blocks x0..x1 and z0..z1 whose top is at height top. */
    static void runway(int x0, int x1, int z0, int z1, int top) {
        for (int x = x0; x <= x1; x++) {
            // Blocks at top - 1 have their upper face at top; for example top 279 places stone at
            // y 278.
            for (int z = z0; z <= z1; z++) level.setBlockAndUpdate(new BlockPos(x, top - 1, z), Blocks.STONE.defaultBlockState());
        }
    }

    @Test
    @Order(1)
    void aPlaneLandsOnItsRunwayAndRollsToAStop() {
        BlockPos c = creativeCraft(-300, 295, 0);
        // a runway whose top lies 15 below the craft's keel, from 20 m before the touchdown point to 10 m past the parking one
        runway(-301, -299, -290, -200, 279);
        plane(c, 30, 3);
        // a waypoint 80 m ahead, then touchdown 220 m ahead and 15 lower (the craft's centre resting on the runway), parking 60 m
        // beyond, ending LAND: the craft turns out and back onto its glide, 600 m long
        write(1, 3, new double[]{-299.5, 295, -80}, new double[]{-299.5, 280, -220}, new double[]{-299.5, 280, -280});
        // The same two items in opposite order (stone + gold for ARRIVED, gold + stone for
        // HOLDING) are given as two different rules' pairs.
        int[][] lamps = load(c.below(), Items.STONE, Items.GOLD_INGOT, Items.GOLD_INGOT, Items.STONE, Items.QUARTZ, Items.IRON_INGOT);
        ServerSubLevel body = body(c);
        double lowest = Double.MAX_VALUE;
        // Up to 2400 ticks, 2 minutes, for the 600 m flight to end in ARRIVED.
        for (int i = 0; i < 2400 && lamps[0][0] == 0; i++) {
            game.tick(1);
            lowest = Math.min(lowest, body.logicalPose().position().y);
        }
        // it touched down and rolled to a stop on the runway by the parking point, never sinking into it
        assertEquals(15, lamps[0][0]);
        assertEquals(0, lamps[2][0]);
        Vector3d at = body.logicalPose().position();
        // Within 10 m of the parking point, with the centre within 0.05 of the runway's top at
        // 280.
        assertTrue(at.distance(-299.5, 280, -280) < 10 && Math.abs(at.y - 280) < 0.05, at.toString());
        assertTrue(lowest > 279.99, String.valueOf(lowest));
    }

    @Test
    void aPlaneTakesOffFromItsRunwayAndClimbsOutStraight() {
        BlockPos c = creativeCraft(300, 250, 0);
        // resting on a runway 40 m long northward, its top under the craft's keel
        runway(299, 301, -40, 1, 249);
        plane(c, 30, 3);
        // a FIXED_WING waypoint 100 m east of the runway, 100 m ahead and 10 m up (below the takeoff height), ending ORBIT
        write(1, 2, new double[]{400.5, 260, -100});
        // Ending ORBIT, so the flight ends when HOLDING (index 1, stone + coal) lights.
        int[][] lamps = load(c.below(), Items.COAL, Items.STONE, Items.STONE, Items.COAL, Items.COAL, Items.GOLD_INGOT);
        ServerSubLevel body = body(c);
        Vector3d last = new Vector3d(body.logicalPose().position());
        double liftOff = Double.NaN;
        boolean up = false;
        for (int i = 0; i < 500 && lamps[1][0] == 0; i++) {
            game.tick(1);
            Vector3d at = new Vector3d(body.logicalPose().position());
            // it rolls along the runway and climbs straight out to the waypoint's height before it turns
            up |= at.y > 259.9;
            if (!up) assertEquals(300.5, at.x, 0.5, at.toString());
            // The speed on the first tick more than 1 m above the 250 start; 14 is the rotation
            // speed of 15 less 1.
            if (at.y > 251 && Double.isNaN(liftOff)) liftOff = last.distance(at) * 20;
            last = at;
        }
        // it left the ground at about its rotation speed and flew on to the waypoint
        assertTrue(liftOff > 14, String.valueOf(liftOff));
        assertEquals(15, lamps[1][0]);
        assertTrue(body.logicalPose().position().distance(400.5, 260, -100) < 8, body.logicalPose().position().toString());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void aWaypointFollowingABroadcastingCraftComesOntoItsTrackAndFollowsItToWhereItStops() {
        BlockPos c = NavigationJobsTest.navCraft(240);
        // the leader, 20 m north of the hover craft and 6 m above it, sends where it is on a frequency board put in its creative
        // computer's AFN screen, whose broadcast the player starts
        BlockPos lead = creativeCraft(0.5, 246.5, -19.5);
        ItemStack board = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("create_afn", "frequency_board")));
        player.getInventory().setItem(9, board.copy());
        // (180, 54) opens the leader computer's AFN screen.
        FlightScreensTest.clickPanel(open(lead), 360, 398, 180, 54);
        game.tick(1);
        Screen afn = Minecraft.getInstance().screen;
        FlightScreensTest.clickPanel(afn, 176, 166, 16, 92);
        FlightScreensTest.clickPanel(afn, 176, 166, 52, 58);
        // Clicks (40, 20) of the 176 by 166 AFN panel centred on the screen.
        FlightScreensTest.click(afn, (afn.width - 176) / 2 + 40, (afn.height - 166) / 2 + 20);
        afn.onClose();
        game.tick(2);
        // in a builder's screen the player captures its channel from a board in the probe slot, writes a HOVER waypoint 6 m
        // below it that follows it, and puts the profile into the hover craft's terminal, ARRIVED on coal + quartz
        BlockPos pos = new BlockPos(-8, 64, -4);
        level.setBlockAndUpdate(pos, FlightBlocksNeoForge.NAVIGATION_PROFILE_BUILDER.get().defaultBlockState());
        player.getInventory().setItem(9, new ItemStack(FlightBlocksNeoForge.NAVIGATION_PROFILE.get()));
        player.getInventory().setItem(10, board.copy());
        Screen screen = open(pos);
        FlightScreensTest.clickPanel(screen, 360, 280, 16, 92);
        FlightScreensTest.clickPanel(screen, 360, 280, 88, 28);
        FlightScreensTest.clickPanel(screen, 360, 280, 34, 92);
        // The board is taken from slot 10 (34, 92) into the probe slot.
        FlightScreensTest.clickPanel(screen, 360, 280, 52, 58);
        game.tick(2);
        FlightScreensTest.typePanel(screen, 360, 280, 8, 204, "lead");
        FlightScreensTest.clickPanel(screen, 360, 280, 96, 204);
        FlightScreensTest.typePanel(screen, 360, 280, 242, 58, "-6");
        // (184, 222) makes the waypoint follow the captured channel.
        FlightScreensTest.clickPanel(screen, 360, 280, 184, 222);
        FlightScreensTest.clickPanel(screen, 360, 280, 300, 246);
        game.tick(1);
        FlightScreensTest.clickPanel(screen, 360, 280, 88, 28);
        FlightScreensTest.clickPanel(screen, 360, 280, 16, 92);
        screen.onClose();
        // Only ARRIVED is linked, so the result holds one rule.
        int[][] lamps = load(c.below(), Items.COAL, Items.QUARTZ);
        // then the leader is sent 20 m east by its own terminal
        write(0, 0, new double[]{20.5, 246.5, -19.5});
        // No items: only the new profile goes into the leader's terminal.
        load(lead.below());
        ServerSubLevel body = body(c);
        double onto = Double.NaN;
        for (int i = 0; i < 800 && lamps[0][0] == 0; i++) {
            game.tick(1);
            Vector3d at = body.logicalPose().position();
            // The first x at which the follower is within 1 m of the leader's track line, 6 m
            // below (246.5 - 6 = 240.5, z -19.5).
            if (Double.isNaN(onto) && Math.hypot(at.y - 240.5, at.z + 19.5) < 1) onto = at.x;
        }
        // it came onto the leader's track (6 m under it) where the leader set off, not cutting across towards it, and
        // followed the track to 6 m under where the leader stopped
        assertTrue(onto < 8, String.valueOf(onto));
        assertEquals(15, lamps[0][0]);
        Vector3d stop = new Vector3d(body(lead).logicalPose().position()).sub(0, 6, 0);
        assertTrue(body.logicalPose().position().distance(stop) < 1.5, body.logicalPose().position() + " " + stop);
    }
}
