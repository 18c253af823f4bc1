package ace.flight;

import ace.flight.block.IntegratedSailMenu;
import ace.flight.neoforge.FlightBlocksNeoForge;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Half B's physics jobs (17-21) and the sail hooks into Sable's pipeline (9, 10), driven through a flying sub-level. */
class PhysicsJobsTest extends Craft {
    static double deflection(BlockPos sail) {
        String line = goggles(sail).lines().filter(l -> l.startsWith("Deflection: ")).findFirst().orElseThrow();
        return Double.parseDouble(line.substring(12, line.length() - 1));
    }

    /** The hover craft with an angular velocity coupler below the computer, so it also holds its attitude. */
    static BlockPos steadyCraft(double y) {
        BlockPos c = hoverCraft(y);
        set(c.below(), FlightBlocksNeoForge.ANGULAR_VELOCITY_COUPLER.get(), Direction.UP);
        gun(c, c.below());
        return c;
    }

    @Test
    void job17ComputerSharesTheWeightOverItsThrustersAndTheCraftHovers() {
        BlockPos c = steadyCraft(100);
        ServerSubLevel body = body(c);
        double y = body.logicalPose().position().y;
        game.tick(40);
        // seven blocks of 100 kg weigh 6867 N, shared over the four thrusters
        double total = 0;
        for (Direction side : SIDES) {
            String thrust = goggles(c.relative(side)).lines().filter(l -> l.startsWith("Thrust: ")).findFirst().orElseThrow();
            total += Double.parseDouble(thrust.substring(8));
        }
        assertEquals(6867, total, 100);
        assertTrue(goggles(c).contains("Active"), goggles(c));
    }

    /** A tier 3 sail facing up, switched on in its menu (and turned to SYMMETRIC when asked). */
    static BlockPos sail(BlockPos pos, boolean symmetric) {
        set(pos, FlightBlocksNeoForge.INTEGRATED_SAIL_TIER_3.get(), Direction.UP);
        if (symmetric) useAndClick(pos, IntegratedSailMenu.BUTTON_TOGGLE_ENABLED, IntegratedSailMenu.BUTTON_NEXT_MODE);
        else useAndClick(pos, IntegratedSailMenu.BUTTON_TOGGLE_ENABLED);
        return pos;
    }

    @Test
    void job9SailsPushAgainstTheAirEverySubstepSoASailedCraftFallsSlower() {
        BlockPos plain = craft(200);
        set(plain, FlightBlocksNeoForge.INTEGRATED_SAIL_TIER_3.get(), Direction.UP);
        BlockPos sailed = sail(craft(200), false);
        game.tick(40);
        double plainY = body(plain).logicalPose().position().y;
        double sailedY = body(sailed).logicalPose().position().y;
        // free fall for two seconds: 19.6 m; the switched-on sail's drag holds its craft back by a metre
        assertEquals(200.5 - 19.6, plainY, 0.5);
        assertTrue(sailedY - plainY > 0.8, sailedY + " vs " + plainY);
        assertTrue(goggles(sailed).contains("Enabled"));
    }

    @Test
    void job19TheComputerSetsASymmetricSailsDeflectionUntilThePlayerSwitchesTheSailOff() {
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
        assertTrue(goggles(sail).contains("Computer control: No\n") || goggles(sail).endsWith("Computer control: No"), goggles(sail));
        assertEquals(0, deflection(sail));
    }

    @Test
    void job10ASlopedSailKeepsItsBoxesButOutlinesAPrism() {
        BlockPos pos = new BlockPos(0, 80, 40);
        set(pos, FlightBlocksNeoForge.INTEGRATED_SAIL.get(), Direction.UP);
        player.setShiftKeyDown(true);
        useAndClick(pos);
        player.setShiftKeyDown(false);
        VoxelShape outline = level.getBlockState(pos).getShape(level, pos, CollisionContext.empty());
        VoxelShape collision = level.getBlockState(pos).getCollisionShape(level, pos, CollisionContext.empty());
        // the outline holds the collision's voxel data, read through the accessor
        AABB a = collision.bounds();
        AABB b = outline.bounds();
        assertArrayEquals(new double[]{a.minX, a.minY, a.minZ, a.maxX, a.maxY, a.maxZ}, new double[]{b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ});
        assertTrue(a.maxY - a.minY < 1);
        int[] edges = {0};
        outline.forAllEdges((x0, y0, z0, x1, y1, z1) -> edges[0]++);
        assertEquals(9, edges[0]);
    }
}
