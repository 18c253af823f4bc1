package ace.flight;

import ace.flight.block.FlightControlComputerMenu;
import ace.flight.block.IntegratedSailMenu;
import ace.flight.neoforge.FlightBlocksNeoForge;
import ace.flight.physics.FixedWingPerformance;
import ace.flight.physics.FixedWingStoppingDistance;
import ace.flight.physics.FixedWingTurnReference;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The flight computer's flap steering (18), fixed-wing readouts (20) and Sable velocity semantics (21). */
class FlapJobsTest extends FlightJobs {
    static double number(String goggles, String label) {
        String line = goggles.lines().filter(l -> l.startsWith(label)).findFirst().orElseThrow(() -> new AssertionError(goggles));
        // Drops the label and the line's last character before parsing; a missing label fails with
        // the whole goggle text.
        return Double.parseDouble(line.substring(label.length(), line.length() - 1));
    }

    @Test
    void fallingCraftsComputerTurnsItsFlapBroadsideAtTheBearingsRateAndLetsItGoWhenItStops() {
        // a symmetric sail, edge-on to the fall, on a Create bearing at the craft's centre of mass
        BlockPos c = craft(300);
        set(c.north(), FlightBlocksNeoForge.FLIGHT_CONTROL_COMPUTER.get(), Direction.UP);
        set(c.west().south(), FlightBlocksNeoForge.VELOCITY_COUPLER.get(), Direction.UP);
        // The stone pair sits above and below the same block, adding mass without shifting the
        // balance up or down.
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
        String shown = goggles(Minecraft.getInstance().level, bearing);
        assertTrue(shown.contains("Control: flight control computer"), shown);
        assertEquals(number(shown, "Target angle: "), number(shown, "Angle: "), 0.1, shown);
        assertTrue(Math.abs(number(shown, "Angle: ")) > 20 && Math.abs(number(shown, "Angle: ")) < 30, shown);
        game.tick(20);
        // settled, the client's goggles show the angle the server's bearing reached
        shown = goggles(Minecraft.getInstance().level, bearing);
        // Two seconds of 24 degrees a second would pass 45, so the target has stopped at its 45
        // degree limit.
        assertEquals(45, Math.abs(number(shown, "Target angle: ")), 1e-6, shown);
        assertEquals(45, Math.abs(number(shown, "Angle: ")), 1, shown);
        // the sail on the bearing's contraption pushes against the fall: four seconds in, it falls slower than g t, 39.5 m/s
        game.tick(40);
        double falling = fallSpeed(c);
        assertTrue(falling < 39, falling + "");
        // unlinked from its only controller the computer stops and lets the bearing turn past 45 with its shaft
        gun(c.north(), c.west().south());
        game.tick(2);
        shown = goggles(Minecraft.getInstance().level, bearing);
        assertTrue(shown.endsWith("Control: rotation") && !shown.contains("Target angle"), shown);
        // More than 49 shows the bearing moved on from its 45 degree hold under its own shaft
        // speed.
        assertTrue(number(shown, "Angle: ") > 49, shown);
    }

    @Test
    void aComputerBrakesAFallWithItsThrusterAndItsFlapSailsTogetherAndKeepsTheCraftUp() {
        // two crafts fall side by side, each braked by one upward thruster too weak to hold it; one also carries three
        // symmetric sails on a bearing, linked as its flap, over its centre of mass
        BlockPos[] crafts = new BlockPos[2];
        // Both crafts are built alike, computer, coupler, thruster and bearing, so only the sails
        // linked as a flap tell them apart.
        for (int i = 0; i < 2; i++) {
            BlockPos c = crafts[i] = craft(100);
            set(c.north(), FlightBlocksNeoForge.FLIGHT_CONTROL_COMPUTER.get(), Direction.UP);
            set(c.west().south(), FlightBlocksNeoForge.VELOCITY_COUPLER.get(), Direction.UP);
            level.setBlockAndUpdate(c.east().east().above(), Blocks.STONE.defaultBlockState());
            level.setBlockAndUpdate(c.east().below(), Blocks.STONE.defaultBlockState());
            set(c.below(), FlightBlocksNeoForge.SMART_VECTOR_THRUSTER.get(), Direction.UP);
            set(c.west().west(), BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("create", "mechanical_bearing")), Direction.EAST);
            ((KineticBlockEntity) level.getBlockEntity(c.west().west())).setSpeed(16);
            gun(c.north(), c.west().south(), c.below());
        }
        BlockPos c = crafts[0];
        for (BlockPos sail : List.of(c.west(), c, c.east())) {
            set(sail, FlightBlocksNeoForge.INTEGRATED_SAIL_TIER_3.get(), Direction.NORTH);
            useAndClick(sail, IntegratedSailMenu.BUTTON_TOGGLE_ENABLED, IntegratedSailMenu.BUTTON_NEXT_MODE);
        }
        useAndClick(c.west().west());
        // Only the first craft's bearing is linked to its computer as the flap.
        gun(c.north(), c.west().west());
        game.tick(80);
        double flapped = body(c).logicalPose().position().y;
        double plain = body(crafts[1]).logicalPose().position().y;
        game.tick(1);
        // One tick is 0.05 s, so the drop over a tick divided by 0.05 gives blocks per second,
        // positive when falling.
        flapped = (flapped - body(c).logicalPose().position().y) / 0.05;
        plain = (plain - body(crafts[1]).logicalPose().position().y) / 0.05;
        // the flap's push is added to the saturated thruster's: the flapped craft falls slower, and the flap's turning
        // push never tips it over (its engine's share is blended toward holding the attitude)
        assertTrue(plain > 20 && flapped < plain - 1, flapped + " " + plain);
        Vector3d up = body(c).logicalPose().orientation().transform(new Vector3d(0, 1, 0));
        // An up vector with y above 0.95 means the craft leans less than about 18 degrees.
        assertTrue(up.y > 0.95, up.toString());
    }

    /** Opens the computer's menu with an empty hand and lets the server fill its data slots. */
    static FlightControlComputerMenu menu(BlockPos computer) {
        // An empty hand makes the use open the menu instead of placing or using an item.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(computer), Direction.UP, computer, false));
        // The server fills the menu's data slots on a tick, so values are read only after one.
        game.tick(1);
        return (FlightControlComputerMenu) player.containerMenu;
    }

    @Test
    void fixedWingComputersMenuShowsTrimSpeedsTurnAndStoppingDistanceOnceItHasWings() {
        // the player places a computer copied from a fixed-wing build under a velocity coupler, with four upward thrusters
        BlockPos c = craft(100);
        set(c.above(), FlightBlocksNeoForge.VELOCITY_COUPLER.get(), Direction.UP);
        CompoundTag fixedWing = new CompoundTag();
        // The airframe mode travels in the item's block entity data and must read back from the
        // menu as 1.
        fixedWing.putInt("airframeMode", 1);
        ItemStack computer = new ItemStack(FlightBlocksNeoForge.FLIGHT_CONTROL_COMPUTER.get().asItem());
        computer.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(fixedWing));
        player.setItemInHand(InteractionHand.MAIN_HAND, computer);
        // Sneaking places the computer instead of using the coupler; clicking the coupler's bottom
        // face puts it at c.
        player.setShiftKeyDown(true);
        player.gameMode.useItemOn(player, level, computer, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(c.above()), Direction.DOWN, c.above(), false));
        player.setShiftKeyDown(false);
        BlockPos[] sails = new BlockPos[4];
        for (int i = 0; i < 4; i++) {
            Direction side = SIDES.get(i);
            set(c.relative(side), FlightBlocksNeoForge.SMART_VECTOR_THRUSTER.get(), Direction.UP);
            // Each sail sits one step clockwise beside its thruster, so the four fill the corners
            // around c.
            sails[i] = c.relative(side).relative(side.getClockWise());
            set(sails[i], FlightBlocksNeoForge.INTEGRATED_SAIL_TIER_3.get(), Direction.UP);
            // Sails used as wings are only enabled, their mode left as placed.
            useAndClick(sails[i], IntegratedSailMenu.BUTTON_TOGGLE_ENABLED);
        }
        // Links the coupler and the four thrusters but no sails yet, so the menu must report
        // NO_WINGS.
        gun(c, c.above(), c.north(), c.east(), c.south(), c.west());
        FlightControlComputerMenu menu = menu(c);
        assertEquals(1, menu.getAirframeModeId());
        assertEquals(FixedWingPerformance.Status.NO_WINGS.ordinal(), menu.getWingStatus());
        player.closeContainer();
        // its enabled sails linked as wings: level flight needs the four sails' full lift, 4 rho v^2, to carry ten blocks of 100 kg
        gun(c, sails[0], sails[1], sails[2], sails[3]);
        menu = menu(c);
        // Ten blocks of 100 kg: 9810 N.
        double weight = 10 * 100 * 9.81;
        // Density falls off exponentially with height above sea level over a 256 block scale;
        // 100.5 is the craft's centre height. At 37.5 blocks above sea level it is 1.225 *
        // e^(-37.5/256), about 1.06.
        double rho = 1.225 * Math.exp(-(100.5 - level.getSeaLevel()) / 256);
        assertEquals(FixedWingPerformance.Status.READY.ordinal(), menu.getWingStatus());
        // V1 is the speed at which lift 4 rho v^2 carries 99.9% of the weight; checked to within
        // 1%.
        assertEquals(Math.sqrt(0.999 * weight / (4 * rho)), menu.getWingV1(), menu.getWingV1() * 0.01);
        assertEquals(1.2 * menu.getWingV1(), menu.getWingVR(), 0.01);
        double vr = menu.getWingVR();
        assertEquals(FixedWingTurnReference.Status.READY.ordinal(), menu.getWingTurnStatus());
        double bank = menu.getWingTurnBankDegrees();
        // The reported radius must exceed the level-turn radius vr^2 / (g tan bank) at that bank.
        assertTrue(bank > 0 && bank <= 45 && menu.getWingTurnRadius() > vr * vr / (9.81 * Math.tan(Math.toRadians(bank))), bank + " " + menu.getWingTurnRadius());
        // the upward thrusters, tilted to their 30 degree limit, brake at least half their 8000 N: 4 m/s^2 for 1000 kg
        assertEquals(FixedWingStoppingDistance.Status.READY.ordinal(), menu.getWingStopStatus());
        // Braking at 4 m/s^2 from VR takes vr^2 / (2 * 4) = vr^2 / 8, so any stronger braking
        // stops sooner.
        assertTrue(menu.getWingStopDistance() > 0 && menu.getWingStopDistance() < vr * vr / 8, menu.getWingStopDistance() + "");
        player.closeContainer();
    }

    @Test
    void inSablesDragTheComputerLetsItsVelocityCouplerBrakeAFallAtTheCouplersOwnRate() {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        SubLevelPhysicsSystem.Config physics = container.getPhysicsSystem().getConfig();
        // The drag is a setting of the level's shared physics system, so it is put back in finally
        // to keep other tests undragged.
        physics.universalDrag = 2.0;
        try {
            BlockPos c = craft(200);
            set(c, FlightBlocksNeoForge.FLIGHT_CONTROL_COMPUTER.get(), Direction.UP);
            set(c.above(), FlightBlocksNeoForge.VELOCITY_COUPLER.get(), Direction.UP);
            for (Direction side : SIDES) set(c.relative(side), FlightBlocksNeoForge.SMART_VECTOR_THRUSTER.get(), Direction.UP);
            gun(c, c.north(), c.east(), c.south(), c.west());
            // with no controller the computer idles and the craft falls
            game.tick(10);
            double falling = fallSpeed(c);
            gun(c, c.above());
            // Nineteen ticks plus the one fallSpeed runs make the twenty ticks, one second, after
            // the link.
            game.tick(19);
            // the coupler (kp 1) asks for a deceleration of v per second; the drag that already slows the craft is
            // taken off the thrust, so one second later the fall is e^-1 of what it was, not e^-3
            double later = fallSpeed(c);
            // If the coupler's rate were added on top of the drag of 2, the fall would decay by
            // e^-3, about 0.05; the test expects e^-1, about 0.37, within 0.02.
            assertEquals(Math.exp(-1), later / falling, 0.02);
        } finally {
            physics.universalDrag = 0.0;
        }
    }

    /** Blocks per second the craft sinks over the next tick. */
    static double fallSpeed(BlockPos c) {
        double y = body(c).logicalPose().position().y;
        game.tick(1);
        return (y - body(c).logicalPose().position().y) / 0.05;
    }
}
