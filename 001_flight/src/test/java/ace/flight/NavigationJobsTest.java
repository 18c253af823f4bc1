/*
 * Flies navigation routes on test crafts and checks where they end up and what their terminals
 * report over redstone links. Each test builds a craft through navCraft or the inherited builders,
 * turns a route draft into a profile item and puts it straight into the terminal's profile slot,
 * which starts the route. Redstone output rules are set through a NavigationRedstoneEditor
 * session, whose row r takes its two frequency items in slots 2r and 2r+1, and are observed
 * through receiver arrays registered on Create's link network. Tests then advance the game by
 * fixed tick counts and assert on the body's pose, its distance to a waypoint or the levels the
 * receivers heard.
 */
package ace.flight;

import ace.flight.block.NavigationTerminalBlockEntity;
import ace.flight.computercraft.CreateFlightComputerCraftCompat;
import ace.flight.item.NavigationProfileItem;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileDraft;
import ace.flight.navigation.redstone.NavigationRedstoneEditor;
import ace.flight.navigation.redstone.NavigationRedstoneRule;
import ace.flight.navigation.CreativeFixedWingConfig;
import ace.flight.network.SetCreativeFlightControlComputerConfigPayload;
import ace.flight.neoforge.FlightBlocksNeoForge;
import ace.flight.platform.PlatformHooks;
import com.createafn.api.channel.AFNChannelApi;
import com.createafn.api.channel.ChannelEndpoint;
import com.createafn.api.channel.ChannelFrequencyPair;
import com.createafn.api.channel.ChannelIdentity;
import com.createafn.api.channel.ChannelMode;
import com.createafn.api.channel.ChannelValue;
import com.simibubi.create.Create;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.peripheral.PeripheralCapability;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import static ace.flight.navigation.NavigationProfileDefinition.AfnVariableReference.Component.X;
import static ace.flight.navigation.NavigationProfileDefinition.AfnVariableReference.Component.Y;
import static ace.flight.navigation.NavigationProfileDefinition.AfnVariableReference.Component.Z;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Half B's navigation jobs (22-26): a terminal flies a route through its flight computer and the controllers' command ports. */
class NavigationJobsTest extends FlightJobs {
    /**
     * The dimension the drafts are turned into waypoint routes for by profile().
     */
    static final ResourceLocation OVERWORLD = ResourceLocation.withDefaultNamespace("overworld");

    /** A hover route through the waypoints, facing along its course, stopping at the last. */
    static NavigationProfileDraft draft(String name, NavigationProfileDefinition.Waypoint... waypoints) {
        // Every waypoint gets the HOVER preset; the route ends with STOP, faces along its course
        // and uses no AFN channels (the empty list).
        return new NavigationProfileDraft(name, Arrays.stream(waypoints)
                .map(w -> NavigationProfileDefinition.PathEntry.at(w, NavigationProfileDefinition.FlightPreset.HOVER)).toList(),
                NavigationProfileDefinition.EndBehavior.STOP, NavigationProfileDefinition.HoverAttitude.FACE_COURSE, List.of(), true);
    }

    static ItemStack profile(NavigationProfileDraft draft) {
        ItemStack stack = new ItemStack(FlightBlocksNeoForge.NAVIGATION_PROFILE.get());
        // Each profile gets a fresh random UUID, so two profiles built from the same draft are
        // still distinct routes.
        NavigationProfileItem.writeDefinition(stack, NavigationProfileDefinition.createWaypointRoute(UUID.randomUUID(), 0,
                draft.toWaypointRoute(OVERWORLD)));
        return stack;
    }

    /** A Create redstone link receiver on the two items' frequency at pos; element 0 holds what it hears. */
    static int[] receiver(BlockPos pos, Item first, Item second) {
        // A one-element array so the anonymous receiver can write what it hears into a value the
        // caller keeps reading.
        int[] heard = {0};
        // The linkable never transmits and always listens, so it acts only as a receiver;
        // setReceivedStrength stores each level it is given in heard[0].
        Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, new IRedstoneLinkable() {
            public int getTransmittedStrength() { return 0; }
            public void setReceivedStrength(int power) { heard[0] = power; }
            public boolean isListening() { return true; }
            public boolean isAlive() { return true; }
            public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() {
                // The frequency pair is built from the two items, so a receiver hears only the
                // rule whose two slots hold the same items in the same order.
                return Couple.create(RedstoneLinkNetworkHandler.Frequency.of(new ItemStack(first)),
                        RedstoneLinkNetworkHandler.Frequency.of(new ItemStack(second)));
            }
            public BlockPos getLocation() { return pos; }
        });
        return heard;
    }

    /** The hover craft with four more thrusters on its corners, a mouse flight controller and an altitude hold on top and a terminal below. */
    static BlockPos navCraft(double y) {
        // Starts from the inherited hover craft and returns its centre block, from which every
        // other part is placed at an offset.
        BlockPos c = hoverCraft(y);
        for (Direction side : SIDES) {
            set(c.relative(side).relative(side.getClockWise()), FlightBlocksNeoForge.SMART_VECTOR_THRUSTER.get(), Direction.UP);
            gun(c, c.relative(side).relative(side.getClockWise()));
        }
        set(c.above(2), FlightBlocksNeoForge.MOUSE_FLIGHT_CONTROLLER.get(), Direction.UP);
        set(c.above(3), FlightBlocksNeoForge.ALTITUDE_HOLD.get(), Direction.UP);
        set(c.below(), FlightBlocksNeoForge.NAVIGATION_TERMINAL.get(), Direction.UP);
        // The controller and altitude hold are passed to gun together with the centre after both
        // are placed.
        gun(c, c.above(2), c.above(3));
        return c;
    }

    /** Opens the block's screen with an empty hand, sends what its apply button sends, and closes it. */
    static void apply(BlockPos pos, CustomPacketPayload settings) {
        // Stands the player two blocks south of the block, close enough for the use below to open
        // its screen.
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        // The settings are sent while the screen is open, as its apply button would send them.
        PacketDistributor.sendToServer(settings);
        player.closeContainer();
        // Puts the player back at the spawn point so later steps do not start from the block's
        // position.
        player.setPos(0.5, 64, 0.5);
    }

    @Test
    void theTerminalsRouteCarriesTheCraftToEachWaypointAndEndsAtTheLast() {
        BlockPos c = navCraft(100);
        // a hopper puts the profile into the terminal: east 24 and up 6, then south 18
        NavigationTerminalBlockEntity terminal = (NavigationTerminalBlockEntity) level.getBlockEntity(c.below());
        terminal.getProfileContainer().setItem(0, profile(draft("east", new NavigationProfileDefinition.Waypoint(24.5, 106.5, 0.5),
                new NavigationProfileDefinition.Waypoint(24.5, 106.5, 18.5))));
        ServerSubLevel body = body(c);
        // 600 ticks is thirty seconds at the usual 20 ticks per second, the time allowed for both
        // legs.
        game.tick(600);
        // the craft stands level at the last waypoint
        Vector3d nose = body.logicalPose().orientation().transform(new Vector3d(0, 0, -1));
        // The nose is the body's local -z axis turned into world space; a vertical part under 0.05
        // means the craft ends nearly level.
        assertTrue(Math.abs(nose.y) < 0.05, nose.toString());
        assertTrue(body.logicalPose().position().distance(24.5, 106.5, 18.5) < 1.5, body.logicalPose().position().toString());
    }

    @Test
    void rulesSetInTheEditorReportTheRouteOnTheirFrequenciesAndAConcurrentEditIsRefused() {
        BlockPos c = navCraft(140);
        NavigationTerminalBlockEntity terminal = (NavigationTerminalBlockEntity) level.getBlockEntity(c.below());
        // the terminal's menu: ENGAGED (row 0) gets stone + redstone, a new PROGRESS rule (row 5) coal + quartz at 50 % of leg 1
        NavigationRedstoneEditor editor = new NavigationRedstoneEditor(terminal);
        // The session id ties each action to this editor's snapshot; APPLY checks it against the
        // terminal's current state.
        UUID session = editor.snapshot().session();
        editor.action(session, NavigationRedstoneEditor.PAGE, 0, 0);
        editor.click(0, 0, ClickType.PICKUP, new ItemStack(Items.STONE));
        editor.click(1, 0, ClickType.PICKUP, new ItemStack(Items.REDSTONE));
        // ADD appends row 5, so the THRESHOLD action that follows targets row 5 and sets it to 50
        // percent.
        editor.action(session, NavigationRedstoneEditor.ADD, 0, 0);
        editor.action(session, NavigationRedstoneEditor.THRESHOLD, 5, 50);
        editor.click(10, 0, ClickType.PICKUP, new ItemStack(Items.COAL));
        editor.click(11, 0, ClickType.PICKUP, new ItemStack(Items.QUARTZ));
        // Opened before APPLY, so its snapshot and session date from before the change.
        NavigationRedstoneEditor other = new NavigationRedstoneEditor(terminal);
        editor.action(session, NavigationRedstoneEditor.APPLY, 0, 0);
        // Six rules are the five stock rows 0 to 4 plus the PROGRESS row just added.
        assertEquals(6, terminal.redstoneOutput().rules().size());
        // a second player's editor, opened before that apply, cannot overwrite it
        other.action(other.snapshot().session(), NavigationRedstoneEditor.PAGE, 0, 0);
        other.action(other.snapshot().session(), NavigationRedstoneEditor.APPLY, 0, 0);
        // The stale session is refused and flagged as a conflict; the check below confirms row 5
        // was not overwritten.
        assertTrue(other.snapshot().conflict());
        assertEquals(NavigationRedstoneRule.Kind.PROGRESS, terminal.redstoneOutput().rules().get(5).kind());

        int[] engaged = receiver(c.below(), Items.STONE, Items.REDSTONE);
        int[] progress = receiver(c.below(), Items.COAL, Items.QUARTZ);
        game.tick(1);
        // With no profile in the terminal, no route is running, so ENGAGED stays dark.
        assertEquals(0, engaged[0]);
        // the first waypoint is 24 blocks south: the progress rule lights once the craft has flown half of that leg
        terminal.getProfileContainer().setItem(0, profile(draft("south", new NavigationProfileDefinition.Waypoint(0.5, 140.5, 24.5),
                new NavigationProfileDefinition.Waypoint(0.5, 140.5, 60))));
        // Twenty ticks is enough for the route to engage but not for 12 blocks of flight, half the
        // 24-block first leg.
        game.tick(20);
        assertEquals(15, engaged[0]);
        assertEquals(0, progress[0]);
        game.tick(120);
        assertEquals(15, progress[0]);
        // the profile taken out: the route stops and its rules go dark
        terminal.getProfileContainer().setItem(0, ItemStack.EMPTY);
        // One tick after the slot is emptied, the ENGAGED rule must already be off.
        game.tick(1);
        assertEquals(0, engaged[0]);
    }

    @Test
    void pilotsRedstoneOnTheMouseFlightControllerLightsTheManualOverrideRule() throws LuaException {
        BlockPos c = navCraft(260);
        NavigationTerminalBlockEntity terminal = (NavigationTerminalBlockEntity) level.getBlockEntity(c.below());
        // the MANUAL_OVERRIDE row (row 4) on gold + redstone
        NavigationRedstoneEditor editor = new NavigationRedstoneEditor(terminal);
        UUID session = editor.snapshot().session();
        editor.action(session, NavigationRedstoneEditor.PAGE, 0, 0);
        editor.click(8, 0, ClickType.PICKUP, new ItemStack(Items.GOLD_INGOT));
        editor.click(9, 0, ClickType.PICKUP, new ItemStack(Items.REDSTONE));
        editor.action(session, NavigationRedstoneEditor.APPLY, 0, 0);
        int[] manual = receiver(c.below(), Items.GOLD_INGOT, Items.REDSTONE);
        terminal.getProfileContainer().setItem(0, profile(draft("north", new NavigationProfileDefinition.Waypoint(0.5, 260.5, -30))));
        game.tick(20);
        // Flying the route alone must not count as a manual override.
        assertEquals(0, manual[0]);
        // a computer beside the mouse flight controller pitches it up
        ((CreateFlightComputerCraftCompat.ControllablePeripheral) level.getCapability(PeripheralCapability.get(), c.above(2), Direction.UP))
                .setSignal("pitch_up", 15);
        game.tick(2);
        // Two ticks are allowed for the input to reach the terminal's rule.
        assertEquals(15, manual[0]);
    }

    @Test
    void anAfnChannelPutsTheWaypointWhereItsSenderSays() {
        BlockPos c = navCraft(180);
        // another mod's AFN sender on stone + coal, on the ground some 107 blocks from the craft, tells a point east of it
        ItemStack stone = new ItemStack(Items.STONE);
        ItemStack coal = new ItemStack(Items.COAL);
        // The sender sits at (90, 150, 50); from the craft near (0.5, 180, 0.5) that is about
        // sqrt(90² + 30² + 50²), roughly 107 blocks away.
        ChannelEndpoint sender = AFNChannelApi.createEndpoint(level, new BlockPos(90, 150, 50), ChannelFrequencyPair.of(stone, coal),
                ChannelMode.SEND, new ChannelIdentity(UUID.randomUUID(), UUID.randomUUID()));
        sender.attach();
        // Slot 0 of the channel carries the location the route should reach.
        sender.setTransmission(0, ChannelValue.location(20.5, 180.5, 0.5));
        // The channel is named "beacon" and reads three coordinates from the frequency captured
        // for the same stone and coal pair.
        NavigationProfileDefinition.AfnChannel beacon = new NavigationProfileDefinition.AfnChannel("beacon",
                PlatformHooks.captureAfnFrequencyAddress(level, stone, coal), NavigationProfileDefinition.AfnValueKind.XYZ);
        // Builds one reference per component X, Y and Z, all naming the "beacon" channel, for the
        // waypoint's three coordinate slots.
        List<Optional<NavigationProfileDefinition.CoordinateVariableReference>> xyz = Arrays.stream(
                new NavigationProfileDefinition.AfnVariableReference.Component[]{X, Y, Z})
                .map(part -> Optional.<NavigationProfileDefinition.CoordinateVariableReference>of(
                        new NavigationProfileDefinition.AfnVariableReference("beacon", part))).toList();
        NavigationProfileDefinition.PathEntry toBeacon = new NavigationProfileDefinition.PathEntry(
                new NavigationProfileDefinition.Waypoint(0, 0, 0), 0, 0, 0, 1, 1, xyz.get(0), xyz.get(1), xyz.get(2),
                NavigationProfileDefinition.FlightPreset.HOVER, Optional.empty(), true, false);
        ((NavigationTerminalBlockEntity) level.getBlockEntity(c.below())).getProfileContainer().setItem(0, profile(
                new NavigationProfileDraft("beacon", List.of(toBeacon), NavigationProfileDefinition.EndBehavior.STOP,
                        NavigationProfileDefinition.HoverAttitude.FACE_COURSE, List.of(beacon), true)));
        game.tick(400);
        // Within 1.5 blocks of the transmitted location after 400 ticks.
        assertTrue(body(c).logicalPose().position().distance(20.5, 180.5, 0.5) < 1.5, body(c).logicalPose().position().toString());
    }

    @Test
    void creativeComputerFliesAFixedWingRouteWithItsFixedWingSettings() {
        // Built with the inherited craft builder instead of navCraft, so the creative computer is
        // the only controller this test adds.
        BlockPos c = craft(300);
        set(c, FlightBlocksNeoForge.CREATIVE_FLIGHT_CONTROL_COMPUTER.get(), Direction.UP);
        set(c.below(), FlightBlocksNeoForge.NAVIGATION_TERMINAL.get(), Direction.UP);
        // the creative screen: only the computer and its fixed-wing settings on (rotation at 10 m/s), the coupler's limits at 30 m/s
        apply(c, new SetCreativeFlightControlComputerConfigPayload(c, false, 0, 0, 1, 1, false, 0, false, 1, 1, 0,
                false, 1, 1, 1, 0, 0, 0, 30, 30, 30, 30, 30, 30, false, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1,
                true, false, 40, 1, new CreativeFixedWingConfig(true, 8, 10, 25, 30, 30, 3, 0), true));
        NavigationTerminalBlockEntity terminal = (NavigationTerminalBlockEntity) level.getBlockEntity(c.below());
        // the HOLDING row (row 2) on coal + snowball
        NavigationRedstoneEditor editor = new NavigationRedstoneEditor(terminal);
        UUID session = editor.snapshot().session();
        editor.action(session, NavigationRedstoneEditor.PAGE, 0, 0);
        // Slots 4 and 5 belong to row 2, the HOLDING rule.
        editor.click(4, 0, ClickType.PICKUP, new ItemStack(Items.COAL));
        editor.click(5, 0, ClickType.PICKUP, new ItemStack(Items.SNOWBALL));
        editor.action(session, NavigationRedstoneEditor.APPLY, 0, 0);
        int[] holding = receiver(c.below(), Items.COAL, Items.SNOWBALL);
        NavigationProfileDefinition.Waypoint north = new NavigationProfileDefinition.Waypoint(0.5, 300.5, -150.5);
        terminal.getProfileContainer().setItem(0, profile(new NavigationProfileDraft("north", List.of(NavigationProfileDefinition.PathEntry.at(
                north, NavigationProfileDefinition.FlightPreset.FIXED_WING)), NavigationProfileDefinition.EndBehavior.STOP,
                NavigationProfileDefinition.HoverAttitude.FACE_COURSE, List.of(), true)));
        ServerSubLevel body = body(c);
        // it flies north 150 blocks and, there, circles the end of its route at speed, as a fixed wing does
        for (int i = 0; i < 400 && holding[0] == 0; i++) game.tick(1);
        assertEquals(15, holding[0]);
        Vector3d there = new Vector3d(body.logicalPose().position());
        // Ten blocks of slack, looser than the hover tests' 1.5, since a fixed wing reaches the
        // point at speed.
        assertTrue(there.distance(0.5, 300.5, -150.5) < 10, there.toString());
        // having entered its orbit (its turn radius and a fifth, 12 blocks), it stays on it, going round
        game.tick(320);
        double swept = 0;
        // Bearings are taken around the waypoint: x - 0.5 and z + 150.5 are offsets from (0.5,
        // -150.5).
        double bearing = Math.atan2(body.logicalPose().position().z + 150.5, body.logicalPose().position().x - 0.5);
        for (int i = 0; i < 8; i++) {
            game.tick(10);
            Vector3d at = body.logicalPose().position();
            // Every sample must sit 12 blocks from the waypoint horizontally, give or take 4.
            assertEquals(12, Math.hypot(at.x - 0.5, at.z + 150.5), 4, at.toString());
            double next = Math.atan2(at.z + 150.5, at.x - 0.5);
            // IEEEremainder wraps each step into -π..π, so crossing the ±π seam counts as a small
            // step: going from 3.0 to -3.0 rad adds about 0.28, not 6.0.
            swept += Math.abs(Math.IEEEremainder(next - bearing, 2 * Math.PI));
            bearing = next;
        }
        // More than π of total sweep over the eight 10-tick samples means at least half a circle
        // in 80 ticks.
        assertTrue(swept > Math.PI, String.valueOf(swept));
        assertEquals(15, holding[0]);
    }

    @Test
    void secondTerminalOnTheSameComputerIsRefusedTheLeaseUntilTheFirstLetsGo() {
        BlockPos c = navCraft(220);
        // a second terminal on the computer, in the velocity coupler's place
        set(c.above(), FlightBlocksNeoForge.NAVIGATION_TERMINAL.get(), Direction.UP);
        NavigationTerminalBlockEntity first = (NavigationTerminalBlockEntity) level.getBlockEntity(c.below());
        NavigationTerminalBlockEntity second = (NavigationTerminalBlockEntity) level.getBlockEntity(c.above());
        // the second terminal's FAULT row (row 3) on snowball + redstone
        NavigationRedstoneEditor editor = new NavigationRedstoneEditor(second);
        UUID session = editor.snapshot().session();
        editor.action(session, NavigationRedstoneEditor.PAGE, 0, 0);
        editor.click(6, 0, ClickType.PICKUP, new ItemStack(Items.SNOWBALL));
        editor.click(7, 0, ClickType.PICKUP, new ItemStack(Items.REDSTONE));
        editor.action(session, NavigationRedstoneEditor.APPLY, 0, 0);
        int[] fault = receiver(c.above(), Items.SNOWBALL, Items.REDSTONE);
        first.getProfileContainer().setItem(0, profile(draft("one", new NavigationProfileDefinition.Waypoint(0.5, 220, 60))));
        // The first terminal starts its route two ticks before the second tries, so it holds the
        // computer's lease first.
        game.tick(2);
        second.getProfileContainer().setItem(0, profile(draft("two", new NavigationProfileDefinition.Waypoint(60, 220, 0.5))));
        game.tick(2);
        // The second terminal is refused the lease and signals FAULT at full strength.
        assertEquals(15, fault[0]);
        first.getProfileContainer().setItem(0, ItemStack.EMPTY);
        game.tick(2);
        // Emptying the first terminal releases the lease and the second terminal's fault clears
        // within two ticks.
        assertEquals(0, fault[0]);
    }
}
