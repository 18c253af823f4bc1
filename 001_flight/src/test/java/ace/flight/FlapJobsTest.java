package ace.flight;

import ace.flight.block.FlightControlComputerMenu;
import ace.flight.block.IntegratedSailMenu;
import ace.flight.neoforge.FlightBlocksNeoForge;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The flight computer's flap steering (18), fixed-wing readouts (20) and Sable velocity semantics (21). */
class FlapJobsTest extends FlightJobs {
    static double number(String goggles, String label) {
        String line = goggles.lines().filter(l -> l.startsWith(label)).findFirst().orElseThrow(() -> new AssertionError(goggles));
        return Double.parseDouble(line.substring(label.length(), line.length() - 1));
    }

    @Test
    void job18AFallingCraftsComputerTurnsItsFlapBroadsideAtTheBearingsRateAndLetsItGoWhenItStops() {
        // a symmetric sail, edge-on to the fall, on a Create bearing at the craft's centre of mass
        BlockPos c = craft(300);
        set(c.north(), FlightBlocksNeoForge.FLIGHT_CONTROL_COMPUTER.get(), Direction.UP);
        set(c.west().south(), FlightBlocksNeoForge.VELOCITY_COUPLER.get(), Direction.UP);
        level.setBlockAndUpdate(c.east().above(), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(c.east().below(), Blocks.STONE.defaultBlockState());
        set(c, FlightBlocksNeoForge.INTEGRATED_SAIL_TIER_3.get(), Direction.NORTH);
        useAndClick(c, IntegratedSailMenu.BUTTON_TOGGLE_ENABLED, IntegratedSailMenu.BUTTON_NEXT_MODE);
        BlockPos bearing = c.west();
        set(bearing, BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("create", "mechanical_bearing")), Direction.EAST);
        ((KineticBlockEntity) level.getBlockEntity(bearing)).setSpeed(16);
        useAndClick(bearing);
        gun(c.north(), c.west().south(), bearing);
        // falling, the computer asks for upward force: it turns the flap broadside, 24 degrees a second at most
        game.tick(20);
        String shown = goggles(bearing);
        assertTrue(shown.contains("Control: flight control computer"), shown);
        assertEquals(number(shown, "Target angle: "), number(shown, "Angle: "), 0.1, shown);
        assertTrue(Math.abs(number(shown, "Angle: ")) > 20 && Math.abs(number(shown, "Angle: ")) < 30, shown);
        game.tick(20);
        assertEquals(45, Math.abs(number(goggles(bearing), "Target angle: ")), 1e-6, goggles(bearing));
        // unlinked from its only controller the computer stops and lets the bearing turn past 45 with its shaft
        gun(c.north(), c.west().south());
        game.tick(2);
        shown = goggles(bearing);
        assertTrue(shown.endsWith("Control: rotation") && !shown.contains("Target angle"), shown);
        assertTrue(number(shown, "Angle: ") > 49, shown);
    }
}
