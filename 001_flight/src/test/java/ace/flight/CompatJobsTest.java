/*
 * Runs game tests in which blocks built on the flight API, and blocks from other installed mods,
 * are linked to a flight control computer or redstone proxy and then flown. Each test builds a
 * craft with helpers from FlightJobs such as craft, set, gun, goggles, body and game. It links
 * blocks with gun, advances time with game.tick, and checks the body's pose, goggle text, computer
 * screen text or logged output. Rocket and Mount implement the thruster and swivel mount
 * interfaces directly, while the other tests use real blocks looked up by registry id. The helpers
 * place, use and computerScreen act on the shared level and player, and each test builds at its
 * own coordinates.
 */
package ace.flight;

import ace.flight.api.IFCCSwivelMount;
import ace.flight.api.IFCCThruster;
import ace.flight.api.SonicBoomSettingsHolder;
import ace.flight.block.ForwardIndicatorLinkTarget;
import ace.flight.block.FlightControlRedstoneProxyBlockEntity;
import ace.flight.block.IntegratedSailMenu;
import ace.flight.block.NavigationProfileBuilderBlockEntity;
import ace.flight.compat.afn.AfnVariableReceiveStatus;
import ace.flight.control.BodyForwardFacing;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileDraft;
import ace.flight.neoforge.FlightBlocksNeoForge;
import com.createafn.api.channel.AFNChannelApi;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.verr1.synaxis.compat.sableblueprint.weld.WeldConstraintService;
import com.verr1.synaxis.content.blocks.flap.CompactFlapBlockEntity;
import com.verr1.synaxis.foundation.physics.constraint.ConstraintKey;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import com.createafn.api.channel.ChannelEndpoint;
import com.createafn.api.channel.ChannelFrequencyPair;
import com.createafn.api.channel.ChannelIdentity;
import com.createafn.api.channel.ChannelMode;
import com.createafn.api.channel.ChannelValue;
import ace.flight.physics.FccDiagnostics;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.physics.SynaxisFlapDiagnostics;
import ace.flight.redstone.FaceAssignment;
import ace.flight.redstone.ProxyFace;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Half B's public API (E) and the adapters and mixins for other mods (1-16). */
class CompatJobsTest extends FlightJobs {
    /**
     * A block entity type built directly rather than through a registry, with a factory that
     * returns null and an empty set of valid blocks; Rocket and Mount use it, so neither is of a
     * type this mod registers.
     */
    static final BlockEntityType<BlockEntity> OTHER_MOD = new BlockEntityType<>((pos, state) -> null, Set.of(), null);

    /** Another mod's rocket: a flight computer thruster pushing up with what the computer allots it. */
    static class Rocket extends BlockEntity implements IFCCThruster, BlockEntitySubLevelActor {
        /**
         * Position of the computer that linked this rocket; null means unlinked, which is exactly
         * what isFCCLinked tests.
         */
        BlockPos computer;
        /**
         * Last force the computer allotted, as x, y, z; the test later reads index 1 as newtons of
         * lift. It starts at zero, so a rocket that is never allotted anything pushes nothing.
         */
        double[] force = new double[3];

        /**
         * Built on the stone default state, which matches the stone block that place puts under
         * it.
         */
        Rocket(BlockPos pos) {
            super(OTHER_MOD, pos, Blocks.STONE.defaultBlockState());
        }

        /**
         * The rocket's own position passed as the first argument is ignored; only the computer's
         * position is kept.
         */
        public void setFCCLinked(BlockPos self, BlockPos computer) { this.computer = computer; }
        public void clearFCCLinked() { computer = null; }
        public boolean isFCCLinked() { return computer != null; }
        public BlockPos getFCCLinkedComputerPos() { return computer; }
        /**
         * The fixed downward nozzle, zero half angle and zero thrust centre offset mean the
         * computer can only push this rocket straight up, with at most 4000.
         */
        public Direction getFCCNozzleDir() { return Direction.DOWN; }
        public float getFCCMaxThrust() { return 4000; }
        public float getFCCHalfAngleDeg() { return 0; }
        public float[] getFCCThrustCenterOffset() { return new float[3]; }
        public boolean isFCCActive() { return true; }
        /**
         * Clones the array, so later writes by the caller to its own array do not change what the
         * next physics tick applies.
         */
        public void setFCCAllocatedForce(double[] allocated) { force = allocated.clone(); }

        /**
         * Each physics step turns the held force into impulses over dt: linear is force × dt and
         * angular is (arm × force) × dt, with the arm running from the body's mass centre to this
         * block's centre. Example: force (0, 1962, 0), block 1 m east of the mass centre and dt
         * 0.05 give a linear impulse of (0, 98.1, 0) and an angular one of (0, 0, 98.1).
         */
        @Override
        public void sable$physicsTick(ServerSubLevel body, RigidBodyHandle handle, double dt) {
            Vector3d push = new Vector3d(force[0], force[1], force[2]);
            Vector3d arm = new Vector3d(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5)
                    .sub(FlightPhysicsController.getMassCenter(body));
            // push is copied before mul, so the cross product still uses the unscaled force; cross
            // changes arm in place, which is not used again.
            handle.applyLinearAndAngularImpulse(new Vector3d(push).mul(dt), arm.cross(push).mul(dt), true);
        }
    }

    /** Another mod's swivel mount carrying rockets. */
    static class Mount extends BlockEntity implements IFCCSwivelMount {
        /**
         * Positions of the thrusters the mount reports as carried, kept as the list given.
         */
        final List<BlockPos> carried;

        Mount(BlockPos pos, List<BlockPos> carried) {
            super(OTHER_MOD, pos, Blocks.STONE.defaultBlockState());
            this.carried = carried;
        }

        /**
         * Reports no computer and ignores every link and clear call, so the mount only exposes
         * which thrusters it carries.
         */
        public BlockPos getFCCMountLinkedComputerPos() { return null; }
        public void setFCCMountLinked(BlockPos pos, BlockPos computer) { }
        public void clearFCCMountedThrusters() { }
        public void clearFCCMountedSensors() { }
        public void clearFCCMountLinked() { }
        public void removeFCCMountedThruster(BlockPos pos) { }
        public void removeFCCMountedFlapBearingReferenceOnly(BlockPos pos) { }
        public List<BlockPos> getFCCMountedThrusters() { return carried; }
        public List<BlockPos> getFCCMountedFlapBearings() { return List.of(); }
        /**
         * Here level is the inherited BlockEntity field, which shadows the test's level, so the
         * lookup needs the mount to have been added to a level.
         */
        public BlockEntity getFCCMountedThrusterBlockEntity(BlockPos pos) { return level.getBlockEntity(pos); }
    }

    /**
     * Sets stone at the position first, then adds the block entity, matching the stone state the
     * entity was built with; returns the entity so calls can be mapped into lists.
     */
    static <T extends BlockEntity> T place(T blockEntity) {
        level.setBlockAndUpdate(blockEntity.getBlockPos(), Blocks.STONE.defaultBlockState());
        level.setBlockEntity(blockEntity);
        return blockEntity;
    }

    @Test
    void jobEAnotherModsRocketsAndSwivelMountFlyUnderTheComputer() {
        // The craft holds eight 100 kg blocks: the computer, two couplers, four rockets and the
        // mount.
        BlockPos c = craft(100);
        set(c, FlightBlocksNeoForge.FLIGHT_CONTROL_COMPUTER.get(), Direction.UP);
        set(c.above(), FlightBlocksNeoForge.VELOCITY_COUPLER.get(), Direction.UP);
        set(c.below(), FlightBlocksNeoForge.ANGULAR_VELOCITY_COUPLER.get(), Direction.UP);
        // One rocket goes on each of the four sides; north and south are linked directly, east and
        // west only through the mount.
        List<Rocket> rockets = SIDES.stream().map(side -> place(new Rocket(c.relative(side)))).toList();
        place(new Mount(c.above(2), List.of(c.east(), c.west())));
        // the north and south rockets are linked to the computer; the mount carries the east and west ones
        assertEquals(List.of("Selected", "Linked", "Linked", "Linked", "Linked", "Linked"),
                gun(c, c.above(), c.below(), c.north(), c.south(), c.above(2)));
        // One tick lets the body form before the reference height is taken; the height must then
        // hold within 0.1 block over 40 ticks, so thrust balances weight.
        ServerSubLevel body = body(c);
        game.tick(1);
        double y = body.logicalPose().position().y;
        game.tick(40);
        assertEquals(y, body.logicalPose().position().y, 0.1);
        // eight blocks of 100 kg: each rocket lifts a quarter of 7848 N
        for (Rocket rocket : rockets) {
            // Worked: 8 × 100 kg × 9.81 m/s² = 7848 N, and over four rockets that is 1962 N each,
            // checked on the y component within 100 N.
            assertEquals(1962, rocket.force[1], 100, () -> rocket.getBlockPos().toString());
        }
    }

    /**
     * Counts every warden sonic boom the client's sound manager has played so far, so tests
     * compare counts before and after instead of expecting zero.
     */
    static long booms() {
        return Minecraft.getInstance().getSoundManager().getPlayed().stream()
                .filter(sound -> sound.getLocation().getPath().equals("entity.warden.sonic_boom")).count();
    }

    @Test
    void jobEAnotherModSwitchesAnOrdinaryComputersSonicBoomOnAndItsFallingCraftBooms() {
        BlockPos c = craft(90);
        set(c, FlightBlocksNeoForge.FLIGHT_CONTROL_COMPUTER.get(), Direction.UP);
        set(c.below(), FlightBlocksNeoForge.ANGULAR_VELOCITY_COUPLER.get(), Direction.UP);
        gun(c, c.below());
        ((SonicBoomSettingsHolder) level.getBlockEntity(c)).setSonicBoomSettings(true, 10, 1);
        player.setPos(0.5, 84, 0.5);
        // The baseline keeps booms played earlier in the run out of the check.
        long before = booms();
        // the working computer's craft falls past 10 blocks a second after a second, some five blocks down
        game.tick(30);
        // Worked: a free fall reaches 10 m/s after 10 / 9.81 ≈ 1.02 s, about 0.5 × 9.81 × 1.02² ≈
        // 5.1 blocks down, well inside 30 ticks (1.5 s at 20 ticks a second); exactly one boom
        // must play.
        assertEquals(before + 1, booms());
    }

    @Test
    void jobEAnotherModsForwardIndicatorSuppliesAMouseFlightControllersForward() {
        BlockPos pos = new BlockPos(34, 64, 30);
        // The forward comes only from the link set through ForwardIndicatorLinkTarget; no block is
        // placed at pos.east().
        level.setBlockAndUpdate(pos, FlightBlocksNeoForge.MOUSE_FLIGHT_CONTROLLER.get().defaultBlockState());
        ((ForwardIndicatorLinkTarget) level.getBlockEntity(pos)).setForwardIndicatorLink(pos.east(), BodyForwardFacing.EAST);
        assertTrue(goggles(pos).contains("Forward: East\nForward supplied by a forward indicator"), goggles(pos));
    }

    /** The player uses the item held on the block. */
    static void use(ItemStack stack, BlockPos pos) {
        // Puts the stack in the main hand, then uses it on the block's top face at its centre, as
        // a right click there would.
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    @Test
    void jobs2And3PropulsionSolidFuelThrustersHoldACraftUpOnTheComputersThrottle() {
        BlockPos c = craft(140);
        set(c, FlightBlocksNeoForge.FLIGHT_CONTROL_COMPUTER.get(), Direction.UP);
        set(c.above(), FlightBlocksNeoForge.VELOCITY_COUPLER.get(), Direction.UP);
        set(c.below(), FlightBlocksNeoForge.ANGULAR_VELOCITY_COUPLER.get(), Direction.UP);
        for (Direction side : SIDES) {
            set(c.relative(side), BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("propulsionsimulated", "solid_fuel_thruster")), Direction.UP);
            // Each solid fuel thruster is given one coal before any linking happens.
            use(new ItemStack(Items.COAL), c.relative(side));
        }
        // Six links follow the selection: the two couplers and the four thrusters.
        assertEquals(List.of("Selected", "Linked", "Linked", "Linked", "Linked", "Linked", "Linked"),
                gun(c, c.above(), c.below(), c.north(), c.east(), c.south(), c.west()));
        ServerSubLevel body = body(c);
        game.tick(1);
        double y = body.logicalPose().position().y;
        // Worked: seven 100 kg blocks weigh 7 × 981 = 6867 N, about 1717 N for each of the four
        // thrusters.
        game.tick(40);
        // seven blocks of 100 kg held up by the four thrusters, each on the throttle the computer sets
        assertEquals(y, body.logicalPose().position().y, 0.1);
    }

    @Test
    void propulsionVectorThrustersMoveALevelCraftSidewaysAsFixedOnesCouldNot() {
        BlockPos c = craft(180);
        set(c, FlightBlocksNeoForge.FLIGHT_CONTROL_COMPUTER.get(), Direction.UP);
        set(c.above(), FlightBlocksNeoForge.VELOCITY_COUPLER.get(), Direction.UP);
        set(c.below(), FlightBlocksNeoForge.ANGULAR_VELOCITY_COUPLER.get(), Direction.UP);
        for (Direction side : SIDES) {
            set(c.relative(side), BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("propulsionsimulated", "vector_thruster")), Direction.UP);
        }
        gun(c, c.above(), c.below(), c.north(), c.east(), c.south(), c.west());
        // a redstone proxy on top, powered from the north, asks the velocity coupler for its full 10 m/s south
        BlockPos proxy = c.above(2);
        level.setBlockAndUpdate(proxy, FlightBlocksNeoForge.FLIGHT_CONTROL_REDSTONE_PROXY.get().defaultBlockState());
        // Links the proxy to the velocity coupler; the face assignment then names that same
        // coupler by offset.
        gun(proxy, c.above());
        ((FlightControlRedstoneProxyBlockEntity) level.getBlockEntity(proxy)).setFaceAssignment(ProxyFace.FRONT,
                new FaceAssignment(new BlockPos(0, -1, 0), "z_pos"));
        // The FRONT offset (0, -1, 0) is relative to the proxy at c.above(2), so it names
        // c.above(), the velocity coupler; the redstone block then powers the proxy from the
        // north.
        level.setBlockAndUpdate(proxy.north(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        ServerSubLevel body = body(c);
        game.tick(1);
        Vector3d start = new Vector3d(body.logicalPose().position());
        // Worked: 60 ticks is 3 s, and at the full 10 m/s that would be 30 blocks, so requiring
        // more than 8 blocks south leaves room for speeding up.
        game.tick(60);
        // the thrusters all face up, so only their turned nozzles push the craft south while it stays level and up
        Vector3d at = body.logicalPose().position();
        assertTrue(at.z - start.z > 8, "at: " + at);
        assertEquals(start.y, at.y, 0.5);
        // An up vector with y above 0.995 keeps the tilt under acos(0.995) ≈ 5.7 degrees.
        assertTrue(body.logicalPose().orientation().transform(new Vector3d(0, 1, 0)).y > 0.995);
    }

    @Test
    void anItemHeldOnASimulatedSwivelBearingLeavesItOnlyAnEmptyHandAssemblesIt() {
        BlockPos pos = new BlockPos(50, 64, 50);
        set(pos, BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("simulated", "swivel_bearing")), Direction.UP);
        SwivelBearingBlockEntity bearing = (SwivelBearingBlockEntity) level.getBlockEntity(pos);
        // Holding stone must leave the bearing unassembled; the empty hand on the next line is
        // what assembles it.
        use(new ItemStack(Items.STONE), pos);
        assertFalse(bearing.isAssembled());
        use(ItemStack.EMPTY, pos);
        assertTrue(bearing.isAssembled());
    }

    /**
     * Reads the angle straight from the Synaxis block entity; the cast fails if the block at pos
     * is not a compact flap.
     */
    static double flapAngle(BlockPos pos) {
        return ((CompactFlapBlockEntity) level.getBlockEntity(pos)).angle();
    }

    /** What the computer's screen, opened with an empty hand, shows once the server has filled it. */
    static List<String> computerScreen(BlockPos computer) {
        // An empty hand opens the computer's screen, and one tick lets the server fill it before
        // it is drawn.
        use(ItemStack.EMPTY, computer);
        game.tick(1);
        GuiGraphics graphics = new GuiGraphics();
        // Draws the screen once into a new GuiGraphics with the mouse at (0, 0), then closes it so
        // the next use opens it again; the strings it drew are returned.
        Minecraft.getInstance().screen.render(graphics, 0, 0, 0);
        Minecraft.getInstance().screen.onClose();
        return graphics.strings();
    }

    @Test
    void theComputerFliesASimulatedSwivelBearingsThrustersAndFlapAndDropsEachAsItBreaks() {
        // under the computer and its couplers, a swivel bearing facing down carries two vector thrusters and a Synaxis flap
        BlockPos c = craft(240);
        set(c, FlightBlocksNeoForge.FLIGHT_CONTROL_COMPUTER.get(), Direction.UP);
        set(c.above(), FlightBlocksNeoForge.VELOCITY_COUPLER.get(), Direction.UP);
        set(c.below(), FlightBlocksNeoForge.ANGULAR_VELOCITY_COUPLER.get(), Direction.UP);
        BlockPos bearing = c.below(2);
        set(bearing, BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("simulated", "swivel_bearing")), Direction.DOWN);
        for (BlockPos thruster : List.of(c.below(3), c.below(4))) {
            set(thruster, BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("propulsionsimulated", "vector_thruster")), Direction.UP);
        }
        set(c.below(5), BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("synaxis", "compact_flap")), Direction.EAST);
        // The empty hand assembles the bearing, so the thrusters and flap below it ride on it
        // before anything is linked.
        use(ItemStack.EMPTY, bearing);
        // Only the bearing is linked; its thrusters and flap reach the computer through it, which
        // goggles count as one mount.
        assertEquals(List.of("Selected", "Linked", "Linked", "Linked"), gun(c, c.above(), c.below(), bearing));
        assertTrue(goggles(c).contains("Mounts: 1"), goggles(c));
        // seven blocks of 100 kg hang on the mounted thrusters alone
        ServerSubLevel body = body(c);
        game.tick(1);
        double y = body.logicalPose().position().y;
        game.tick(40);
        assertEquals(y, body.logicalPose().position().y, 0.1);
        assertTrue(computerScreen(c).contains("Mounts: 1, thrusters 2 (2 active)"), computerScreen(c).toString());
        // the player breaks one: the mount drops it, and falling, the computer turns the mounted flap towards broadside
        player.gameMode.destroyBlock(c.below(4));
        game.tick(20);
        // More than 20 degrees either way counts as turned towards broadside.
        assertTrue(Math.abs(flapAngle(c.below(5))) > 20, () -> "angle " + flapAngle(c.below(5)));
        List<String> shown = computerScreen(c);
        assertTrue(shown.contains("Mounts: 1, thrusters 1 (1 active)"), shown.toString());
        // then the bearing: the computer drops the mount, the thruster and the flap left on it are let go
        player.gameMode.destroyBlock(bearing);
        // Goggles show Mounts: 0 and the remaining thruster is unlinked with no tick in between;
        // the flap only returns to angle 0 after the following tick.
        assertTrue(goggles(c).contains("Mounts: 0"), goggles(c));
        assertFalse(((IFCCThruster) level.getBlockEntity(c.below(3))).isFCCLinked());
        game.tick(1);
        assertEquals(0, flapAngle(c.below(5)));
    }

    @Test
    void jobs7And14TheComputerTurnsASynaxisFlapKeepsItsLinkInACopyAndReleasesItWhenUnlinkedOrBroken() {
        BlockPos c = craft(160);
        set(c.north(), FlightBlocksNeoForge.FLIGHT_CONTROL_COMPUTER.get(), Direction.UP);
        set(c.south(), FlightBlocksNeoForge.VELOCITY_COUPLER.get(), Direction.UP);
        set(c, BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("synaxis", "compact_flap")), Direction.EAST);
        assertEquals(List.of("Selected", "Linked", "Linked"), gun(c.north(), c.south(), c));
        // falling, the computer turns the flap (edge-on at its own angle 0) towards broadside
        game.tick(20);
        assertTrue(Math.abs(flapAngle(c)) > 20, () -> "angle " + flapAngle(c));
        assertTrue(goggles(c.north()).contains("Flaps: 1"), goggles(c.north()));
        // saved and pasted with the structure tool, the copy's computer steers the copy's flap: the link is kept
        ItemStack tool = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("aeronauticsstructuretool", "structure_tool")));
        // The stone east and west of the flap joins the craft; using the tool on c.east() saves
        // it, and using it on the stone at (140, 64, 0) pastes the copy there.
        level.setBlockAndUpdate(c.east(), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(c.west(), Blocks.STONE.defaultBlockState());
        use(tool, c.east());
        level.setBlockAndUpdate(new BlockPos(140, 64, 0), Blocks.STONE.defaultBlockState());
        use(tool, new BlockPos(140, 64, 0));
        // the block it was pasted onto taken away, the copy falls
        level.destroyBlock(new BlockPos(140, 64, 0), false);
        // The newest sub-level is taken as the copy, and its plot's centre block as the copy of
        // the flap that sat at c.
        BlockPos copy = SubLevelContainer.<ServerSubLevelContainer>getContainer(level).getAllSubLevels().getLast().getPlot().getCenterBlock();
        game.tick(20);
        assertTrue(Math.abs(flapAngle(copy)) > 20, () -> "copy's angle " + flapAngle(copy));
        // unlinked, it goes back to its own angle
        assertEquals(List.of("Selected", "Unlinked"), gun(c.north(), c));
        game.tick(1);
        assertEquals(0, flapAngle(c));
        // linked again and broken, the computer lets it go at once
        gun(c.north(), c);
        // Relinked and given five ticks, then broken without drops; the flap count must already
        // read 0 with no further tick.
        game.tick(5);
        level.destroyBlock(c, false);
        assertTrue(goggles(c.north()).contains("Flaps: 0"), goggles(c.north()));
    }

    @Test
    void withSynaxisFlapDiagnosticsOnTheFlapsNativeTickIsTraced() {
        BlockPos c = craft(170);
        set(c.north(), FlightBlocksNeoForge.FLIGHT_CONTROL_COMPUTER.get(), Direction.UP);
        set(c, BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("synaxis", "compact_flap")), Direction.EAST);
        gun(c.north(), c);
        // System.err is swapped for a buffer for 20 ticks. The finally block restores it and
        // switches diagnostics off, so a failing tick cannot leave either in place for later
        // tests.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        SynaxisFlapDiagnostics.setEnabled(true);
        System.setErr(new PrintStream(log, true));
        try {
            game.tick(20);
        } finally {
            System.setErr(err);
            SynaxisFlapDiagnostics.setEnabled(false);
        }
        // Passes if any logged line carries the native flap trace in physics step context with
        // both the world normal and the world force fields; log::toString supplies the whole log
        // as the failure message.
        assertTrue(log.toString().lines().anyMatch(line -> line.contains("[SynaxisFlapNative] {\"context\":\"PhysicsStepContext\"")
                && line.contains("\"normalWorld\"") && line.contains("\"forceWorld\"")), log::toString);
    }

    @Test
    void craftSavedAndPastedWithTheStructureToolKeepsItsProxysLinks() {
        // Craft.at builds at (80, 220, 0), and craft.set takes offsets from there: the controller
        // at (2, 0, 0) and the proxy at the origin, facing north.
        Craft craft = Craft.at(level, 80, 220, 0);
        BlockPos controller = craft.set(FlightBlocksNeoForge.MOUSE_FLIGHT_CONTROLLER.get(), 2, 0, 0, Direction.UP);
        BlockPos proxy = craft.set(FlightBlocksNeoForge.FLIGHT_CONTROL_REDSTONE_PROXY.get(), 0, 0, 0, Direction.NORTH);
        assertEquals(List.of("Selected", "Linked"), gun(proxy, controller));
        ((FlightControlRedstoneProxyBlockEntity) level.getBlockEntity(proxy)).setFaceAssignment(ProxyFace.FRONT, new FaceAssignment(new BlockPos(2, 0, 0), "master_switch"));
        game.tick(1);
        ItemStack tool = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("aeronauticsstructuretool", "structure_tool")));
        // the player saves the craft by a block of it, then pastes it on the ground
        use(tool, craft.set(Blocks.STONE, 0, -1, 0, Direction.UP));
        level.setBlockAndUpdate(new BlockPos(120, 64, 0), Blocks.STONE.defaultBlockState());
        use(tool, new BlockPos(120, 64, 0));
        game.tick(5);
        // the copy's proxy switches the copy's controller on from its front face; the original stays off
        BlockPos copy = SubLevelContainer.<ServerSubLevelContainer>getContainer(level).getAllSubLevels().getLast().getPlot().getCenterBlock();
        // The copy's centre block is taken as the copied proxy: power reaches it from the north,
        // and its offset (2, 0, 0) points at the copied controller.
        level.setBlockAndUpdate(copy.north(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        game.tick(2);
        assertTrue(goggles(copy.offset(2, 0, 0)).contains("Default: On\nState: Active"), goggles(copy.offset(2, 0, 0)));
        // The original controller must still read Default: Off, so only the copy's link acted.
        assertTrue(goggles(controller).contains("Default: Off"), goggles(controller));
    }

    @Test
    void theAfnAdapterKeepsTheBuildersProbeWaitingUntilAChannelIsSentThenCapturesItForARoute() {
        BlockPos pos = new BlockPos(30, 64, 30);
        set(pos, FlightBlocksNeoForge.NAVIGATION_PROFILE_BUILDER.get(), Direction.UP);
        NavigationProfileBuilderBlockEntity builder = (NavigationProfileBuilderBlockEntity) level.getBlockEntity(pos);
        // The probe listens on the stone and quartz pair, and the capture right after must report
        // that nothing has been sent yet.
        builder.getAfnProbeItems().setItem(0, new ItemStack(Items.STONE));
        builder.getAfnProbeItems().setItem(1, new ItemStack(Items.QUARTZ));
        game.tick(1);
        // nothing is sent on stone + quartz yet
        assertEquals("afn_probe_waiting_for_payload", builder.captureAfnChannel(builder.getAfnProbeRevision(), "dock").reason());
        // A sender on the same pair, 40 blocks east with a random identity, is attached and then
        // given seven reals on index 0.
        ChannelEndpoint sender = AFNChannelApi.createEndpoint(level, pos.offset(40, 0, 0), ChannelFrequencyPair.of(new ItemStack(Items.STONE),
                new ItemStack(Items.QUARTZ)), ChannelMode.SEND, new ChannelIdentity(UUID.randomUUID(), UUID.randomUUID()));
        sender.attach();
        sender.setTransmission(0, new ChannelValue.Real(List.of(70.0, 64.0, 30.0, 0.0, 0.0, 0.0, 1.0)));
        // One tick lets the probe receive the value, and it must read it as a pose.
        game.tick(1);
        assertEquals(AfnVariableReceiveStatus.POSE, builder.getAfnProbeSample().status());
        // The capture is made against the current probe revision, and the captured channel keeps
        // the pose kind.
        NavigationProfileBuilderBlockEntity.CaptureAfnChannelResult captured = builder.captureAfnChannel(builder.getAfnProbeRevision(), "dock");
        assertEquals(NavigationProfileDefinition.AfnValueKind.POSE, captured.channel().valueKind());
        // a route may now fly in the captured channel's frame
        NavigationProfileDefinition.PathEntry docked = new NavigationProfileDefinition.PathEntry(
                new NavigationProfileDefinition.Waypoint(0, 5, 0), 0, 0, 0, 1, 1, Optional.empty(), Optional.empty(), Optional.empty(),
                NavigationProfileDefinition.FlightPreset.HOVER, Optional.of("dock"), true, false);
        // The draft lists the captured channel next to a hover entry that names dock, and it must
        // apply against the current config revision.
        assertEquals(NavigationProfileBuilderBlockEntity.ApplyStatus.APPLIED, builder.applyEditorDraft(builder.getConfigRevision(),
                new NavigationProfileDraft("dock", List.of(docked), NavigationProfileDefinition.EndBehavior.STOP,
                        NavigationProfileDefinition.HoverAttitude.LEVEL, List.of(captured.channel()), true)).status());
    }

    /**
     * Heading in degrees from the body's -Z nose: the unturned nose (0, 0, -1) gives atan2(0, 1) =
     * 0, a nose along +X gives 90 and one along -X gives -90.
     */
    static double heading(ServerSubLevel body) {
        Vector3d nose = body.logicalPose().orientation().transform(new Vector3d(0, 0, -1));
        return Math.toDegrees(Math.atan2(nose.x, -nose.z));
    }

    @Test
    void theComputerFliesASecondBodyWeldedToItsOwnWithSynaxisOnThatBodysThrustersAndFlap() {
        // the computer's body: the computer between a velocity coupler and an angular velocity coupler
        BlockPos c = craft(121);
        set(c, FlightBlocksNeoForge.FLIGHT_CONTROL_COMPUTER.get(), Direction.UP);
        set(c.above(), FlightBlocksNeoForge.VELOCITY_COUPLER.get(), Direction.UP);
        set(c.below(), FlightBlocksNeoForge.ANGULAR_VELOCITY_COUPLER.get(), Direction.UP);
        // a second body around its lower end: four upward vector thrusters, and under them a sail on a bearing as a flap
        BlockPos t = craft(120);
        // The second body's four thrusters all face up around t.
        for (Direction side : SIDES) {
            set(t.relative(side), BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("propulsionsimulated", "vector_thruster")), Direction.UP);
        }
        // A Create bearing under t, run at speed 16, turns a tier 3 integrated sail that is
        // switched on and moved to its next mode before the bearing itself is used.
        BlockPos bearing = t.below();
        set(bearing, BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("create", "mechanical_bearing")), Direction.DOWN);
        ((KineticBlockEntity) level.getBlockEntity(bearing)).setSpeed(16);
        set(bearing.below(), FlightBlocksNeoForge.INTEGRATED_SAIL_TIER_3.get(), Direction.NORTH);
        useAndClick(bearing.below(), IntegratedSailMenu.BUTTON_TOGGLE_ENABLED, IntegratedSailMenu.BUTTON_NEXT_MODE);
        useAndClick(bearing);
        // Before any weld, linking a block on the second body is refused with this message.
        assertEquals(List.of("Selected", "Not welded to this computer's body"), gun(c, t.north()));
        // welded with Synaxis's weld, the thrusters and the flap are linked across it (each link clears the selection)
        ConstraintKey weld = WeldConstraintService.weld(level, c, t.north());
        assertEquals(List.of("Selected", "Linked", "Linked", "Linked across the weld", "Selected", "Linked across the weld", "Selected",
                        "Linked across the weld", "Selected", "Linked across the weld", "Selected", "Linked across the weld"),
                gun(c, c.above(), c.below(), t.north(), c, t.east(), c, t.south(), c, t.west(), c, bearing));
        // a redstone proxy on top asks the angular velocity coupler for a yaw while powered from the north
        BlockPos proxy = c.above(2);
        // The proxy at c.above(2) with offset (0, -3, 0) names c.below(), the angular velocity
        // coupler, which gun also links.
        level.setBlockAndUpdate(proxy, FlightBlocksNeoForge.FLIGHT_CONTROL_REDSTONE_PROXY.get().defaultBlockState());
        gun(proxy, c.below());
        ((FlightControlRedstoneProxyBlockEntity) level.getBlockEntity(proxy)).setFaceAssignment(ProxyFace.FRONT,
                new FaceAssignment(new BlockPos(0, -3, 0), "y_pos"));
        ServerSubLevel body = body(c);
        ServerSubLevel other = body(t);
        // One tick lets both bodies form before the reference height is taken.
        game.tick(1);
        double y = body.logicalPose().position().y;
        // with the computer's diagnostics on, its weld group logs its state: ready, welded by a fixed constraint
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // As in the flap trace test, err is redirected for a single tick and restored, with
        // diagnostics off, in finally.
        FccDiagnostics.setEnabled(true);
        System.setErr(new PrintStream(log, true));
        try {
            game.tick(1);
        } finally {
            System.setErr(err);
            FccDiagnostics.setEnabled(false);
        }
        // All three fields must sit on the same WeldState line as the ready status.
        assertTrue(log.toString().lines().anyMatch(line -> line.contains("[WeldState]") && line.contains("\"status\":\"ready\"")
                && line.contains("\"kind\":\"FIXED\"") && line.contains("\"welded\":true")), log::toString);
        // the other body's thrusters hold both bodies up, level, and the computer steers the flap
        game.tick(40);
        assertEquals(y, body.logicalPose().position().y, 0.1);
        // An up vector with y above 0.999 keeps the tilt under acos(0.999) ≈ 2.6 degrees.
        assertTrue(body.logicalPose().orientation().transform(new Vector3d(0, 1, 0)).y > 0.999);
        // the player's goggles (the client's copy) show it running, and the weld group as it is
        assertTrue(goggles(Minecraft.getInstance().level, c).contains("Active\nWeld group: 2 bodies, 4 links, ready, 900 mass"),
                goggles(Minecraft.getInstance().level, c));
        assertTrue(goggles(bearing).contains("Control: flight control computer"), goggles(bearing));
        // powered, the proxy turns the welded craft as one, at its height
        level.setBlockAndUpdate(proxy.north(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        game.tick(40);
        // By the heading formula, a value below -30 means the nose has turned more than 30 degrees
        // towards -X.
        assertTrue(heading(body) < -30, heading(body) + "");
        // Both bodies' headings must agree to 1e-6, so the weld turns them as one.
        assertEquals(heading(body), heading(other), 1e-6);
        assertEquals(y, body.logicalPose().position().y, 0.5);
        // a thruster broken, its link goes and the other three hold the craft
        level.destroyBlock(t.west(), false);
        game.tick(20);
        assertTrue(goggles(c).contains("Weld group: 2 bodies, 3 links, ready"), goggles(c));
        assertEquals(y, body.logicalPose().position().y, 0.5);
        // the weld broken, the computer flies its own body alone, with no engine of its own: it falls
        WeldConstraintService.unweld(weld);
        // Worked: 20 ticks is 1 s, and a free fall drops about 0.5 × 9.81 × 1² ≈ 4.9 blocks in
        // that time, clearing the 2 blocks required.
        game.tick(20);
        assertTrue(goggles(Minecraft.getInstance().level, c).contains("Weld group: 1 bodies, 3 links, ready"),
                goggles(Minecraft.getInstance().level, c));
        assertTrue(body.logicalPose().position().y < y - 2, body.logicalPose().position() + "");
    }

    @Test
    void jobs1To8And11And15TheCompatMixinsApplyToCreateAndTheOtherModsInstalled() {
        // orElseThrow fails the test if the report has no line starting with mixins applied.
        String applied = game.report().stream().filter(line -> line.startsWith("mixins applied: ")).findFirst().orElseThrow();
        assertTrue(applied.contains("MechanicalBearingBEMixin -> com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlockEntity"), applied);
        assertTrue(applied.contains("ControlledContraptionControllerAccessor -> com.simibubi.create.content.contraptions.ControlledContraptionEntity"), applied);
        assertTrue(applied.contains("SolidFuelThrusterBEMixin -> dev.propulsionteam.propulsionsimulated.content.thruster.solid_fuel_thruster.SolidFuelThrusterBlockEntity"), applied);
        assertTrue(applied.contains("SwivelBearingBlockMixin -> dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock"), applied);
        assertTrue(applied.contains("ToolgunBlueprintPasteMixin -> com.enxv.aeronauticsstructuretool.blueprint.BlueprintPaster"), applied);
        // For the Synaxis and compact flap mixins, only the target package prefix is checked, not
        // the full class name.
        for (String synaxis : List.of("SynaxisCompactFlapBEMixin", "SynaxisCompactFlapBlockMixin", "SynaxisNetworkFlapLifecycleMixin",
                "SynaxisFlapForceQueueTraceMixin")) {
            assertTrue(applied.contains(synaxis + " -> com.verr1.synaxis."), applied);
        }
        for (String compactFlap : List.of("CompactFlapSwivelBearingBlockMixin", "CompactFlapSwivelBearingBEMixin", "CompactFlapAnalogSwivelBearingBEMixin")) {
            assertTrue(applied.contains(compactFlap + " -> dev.qwxon.compactflap."), applied);
        }
    }
}
