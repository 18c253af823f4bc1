package ace.flight;

import ace.flight.block.FlightControlRedstoneProxyBlockEntity;
import ace.flight.block.IntegratedSailMenu;
import ace.flight.neoforge.FlightBlocksNeoForge;
import ace.flight.redstone.FaceAssignment;
import ace.flight.redstone.ProxyFace;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Half B's physics jobs (17-21) and the sail outline hook (10), driven through a flying sub-level. */
class PhysicsJobsTest extends FlightJobs {
    /**
     * Reads the "Deflection: " tooltip line; substring(12, ...) skips that 12-character prefix and
     * drops the one character after the number. Throws if the sail shows no such line.
     */
    static double deflection(BlockPos sail) {
        String line = goggles(sail).lines().filter(l -> l.startsWith("Deflection: ")).findFirst().orElseThrow();
        return Double.parseDouble(line.substring(12, line.length() - 1));
    }

    /** The hover craft with an angular velocity coupler below the computer, so it also holds its attitude. */
    static BlockPos steadyCraft(double y) {
        // Links the computer to the angular velocity coupler placed under it, so the craft also
        // holds its attitude.
        BlockPos c = hoverCraft(y);
        set(c.below(), FlightBlocksNeoForge.ANGULAR_VELOCITY_COUPLER.get(), Direction.UP);
        gun(c, c.below());
        return c;
    }

    @Test
    void anOffCentreLoadIsCarriedMostlyByTheThrustersUnderItAndTheCraftStaysLevel() {
        BlockPos c = steadyCraft(100);
        for (Direction side : SIDES) {
            // The clockwise turn of each side gives its corner: north, then east, is the
            // north-east corner. The four corners and the side blocks read below make the eight
            // thrusters that carry the load.
            BlockPos corner = c.relative(side).relative(side.getClockWise());
            set(corner, FlightBlocksNeoForge.SMART_VECTOR_THRUSTER.get(), Direction.UP);
            gun(c, corner);
        }
        // two blocks of cargo on the east side
        set(c.east().above(), FlightBlocksNeoForge.FLIGHT_CONTROL_COMPUTER.get(), Direction.UP);
        set(c.east().below(), FlightBlocksNeoForge.FLIGHT_CONTROL_COMPUTER.get(), Direction.UP);
        ServerSubLevel body = body(c);
        // The starting height is read after one tick, and 40 ticks later it must still be within
        // 0.2 blocks.
        game.tick(1);
        double y = body.logicalPose().position().y;
        game.tick(40);
        assertEquals(y, body.logicalPose().position().y, 0.2);
        // An up vector with y above 0.995 is a tilt under about 5.7 degrees.
        assertTrue(body.logicalPose().orientation().transform(new Vector3d(0, 1, 0)).y > 0.995);
        // thirteen blocks of 100 kg weigh 12753 N; the east row lifts more than the west row
        double east = thrust(c.east()) + thrust(c.east().north()) + thrust(c.east().south());
        double west = thrust(c.west()) + thrust(c.west().north()) + thrust(c.west().south());
        // 13 × 100 kg × 9.81 m/s² = 12753 N, give or take 200 N, summed over all eight thrusters.
        assertEquals(12753, east + west + thrust(c.north()) + thrust(c.south()), 200);
        assertTrue(east > west + 1000, east + " vs " + west);
    }

    @Test
    void aClimbAskedBeyondTheThrustKeepsTheCraftUpright() {
        BlockPos c = steadyCraft(150);
        for (Direction side : SIDES) {
            BlockPos corner = c.relative(side).relative(side.getClockWise());
            set(corner, FlightBlocksNeoForge.SMART_VECTOR_THRUSTER.get(), Direction.UP);
            gun(c, corner);
        }
        // a redstone proxy on top, powered from the north, asks the velocity coupler for its full 10 m/s up:
        // thirteen blocks would need some 26 kN, the eight thrusters give 16
        BlockPos proxy = c.above(2);
        level.setBlockAndUpdate(proxy, FlightBlocksNeoForge.FLIGHT_CONTROL_REDSTONE_PROXY.get().defaultBlockState());
        gun(proxy, c.above());
        ((FlightControlRedstoneProxyBlockEntity) level.getBlockEntity(proxy)).setFaceAssignment(ProxyFace.FRONT,
                new FaceAssignment(new BlockPos(0, -1, 0), "y_pos"));
        level.setBlockAndUpdate(proxy.north(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        ServerSubLevel body = body(c);
        game.tick(200);
        Vector3d up = body.logicalPose().orientation().transform(new Vector3d(0, 1, 0));
        // Up y above 0.999 is a tilt under about 2.6 degrees, even though the thrust cannot give
        // the climb that was asked.
        assertTrue(up.y > 0.999, "up: " + up);
        // It must have climbed more than 10 blocks in 200 ticks.
        assertTrue(body.logicalPose().position().y > 160, "at: " + body.logicalPose().position());
    }

    /** The thrust the client's goggles show. */
    static double thrust(BlockPos thruster) {
        // This reads the client's level, not the server's. The 8-character "Thrust: " prefix is
        // cut off, and the rest must parse as a bare number.
        String line = goggles(Minecraft.getInstance().level, thruster).lines().filter(l -> l.startsWith("Thrust: ")).findFirst().orElseThrow();
        return Double.parseDouble(line.substring(8));
    }

    /** A tier 3 sail facing up, switched on in its menu (and turned to SYMMETRIC when asked). */
    static BlockPos sail(BlockPos pos, boolean symmetric) {
        set(pos, FlightBlocksNeoForge.INTEGRATED_SAIL_TIER_3.get(), Direction.UP);
        // The sail is enabled first, then the mode is stepped once to SYMMETRIC.
        if (symmetric) useAndClick(pos, IntegratedSailMenu.BUTTON_TOGGLE_ENABLED, IntegratedSailMenu.BUTTON_NEXT_MODE);
        else useAndClick(pos, IntegratedSailMenu.BUTTON_TOGGLE_ENABLED);
        return pos;
    }

    @Test
    void theComputerSetsASymmetricSailsDeflectionUntilThePlayerSwitchesTheSailOff() {
        BlockPos c = craft(300);
        set(c, FlightBlocksNeoForge.FLIGHT_CONTROL_COMPUTER.get(), Direction.UP);
        set(c.above(), FlightBlocksNeoForge.VELOCITY_COUPLER.get(), Direction.UP);
        BlockPos sail = sail(c.below(), true);
        gun(c, c.above(), sail);
        game.tick(20);
        // falling, the computer asks for all the sail's push against the fall
        assertTrue(goggles(sail).contains("Computer control: Yes"), goggles(sail));
        assertTrue(deflection(sail) > 90, goggles(sail));
        // switched off, the sail takes no command and pushes nothing
        useAndClick(sail, IntegratedSailMenu.BUTTON_TOGGLE_ENABLED);
        game.tick(2);
        // "No" must end a line or the whole tooltip, so a longer value that starts with "No" does
        // not pass.
        assertTrue(goggles(sail).contains("Computer control: No\n") || goggles(sail).endsWith("Computer control: No"), goggles(sail));
        assertEquals(0, deflection(sail));
    }

    @Test
    void slopedSailKeepsItsBoxesButOutlinesAPrism() {
        BlockPos pos = new BlockPos(0, 80, 40);
        set(pos, FlightBlocksNeoForge.INTEGRATED_SAIL.get(), Direction.UP);
        // The shift-use slopes the sail. Shift is released right after, so later uses are plain
        // clicks.
        player.setShiftKeyDown(true);
        useAndClick(pos);
        player.setShiftKeyDown(false);
        VoxelShape outline = level.getBlockState(pos).getShape(level, pos, CollisionContext.empty());
        VoxelShape collision = level.getBlockState(pos).getCollisionShape(level, pos, CollisionContext.empty());
        // the outline holds the collision's voxel data, read through the accessor
        AABB a = collision.bounds();
        AABB b = outline.bounds();
        // The outline and the collision shape must have identical bounds, and the collision box is
        // less than a block tall.
        assertArrayEquals(new double[]{a.minX, a.minY, a.minZ, a.maxX, a.maxY, a.maxZ}, new double[]{b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ});
        assertTrue(a.maxY - a.minY < 1);
        // A one-element array lets the lambda count edges.
        int[] edges = {0};
        outline.forAllEdges((x0, y0, z0, x1, y1, z1) -> edges[0]++);
        // A triangular prism has 3 + 3 + 3 = 9 edges.
        assertEquals(9, edges[0]);
    }
}
