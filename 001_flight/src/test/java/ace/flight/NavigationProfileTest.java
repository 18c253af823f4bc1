/*
 * Drives the navigation profile builder's screen the way a player would, with clicks and typed
 * text at panel coordinates, then checks what the profile in its slot records and, in several
 * tests, how a craft flies that profile. One game, level and player are started once and shared by
 * every test. Each test places its own builder at a different position. builderHoldingAProfile
 * must run before a test's clicks, because it opens the screen and puts a blank profile into the
 * builder. AFN endpoints are created directly with item frequency pairs so that the screen's probe
 * slots have channels to hear. The flight tests copy the finished profile into the terminal under
 * a craft's computer, then tick the game and measure the craft's pose.
 */
package ace.flight;

import ace.flight.block.NavigationProfileBuilderBlockEntity;
import ace.flight.block.NavigationTerminalBlockEntity;
import ace.flight.compat.afn.AfnFrequencyAddress;
import ace.flight.navigation.FcMapSource;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.neoforge.FlightBlocksNeoForge;
import ace.flight.neoforge.client.NavigationProfileBuilderScreen;
import com.createafn.api.channel.AFNChannelApi;
import com.createafn.api.channel.ChannelEndpoint;
import com.createafn.api.channel.ChannelFrequencyPair;
import com.createafn.api.channel.ChannelIdentity;
import com.createafn.api.channel.ChannelMode;
import com.createafn.api.channel.ChannelValue;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLoader;
import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The navigation profile builder's screen: a route written onto the profile held, an AFN channel captured into it; map sources. */
class NavigationProfileTest {
    /**
     * Shared by every test and set once in start; tests only add blocks and items to them, so each
     * picks positions and inventory slots that the others' setups overwrite or leave alone.
     */
    static StandInLoader game;
    static ServerLevel level;
    static ServerPlayer player;

    @BeforeAll
    static void start() {
        // One game for the whole class, started under the "001_flight" id; level and player are
        // taken from it, so every test acts in the same world.
        game = StandInLoader.start("001_flight");
        level = game.level();
        player = game.player();
    }

    /** A builder at pos, opened by the player, who clicks a blank profile from the inventory into its slot. */
    static NavigationProfileBuilderBlockEntity builderHoldingAProfile(BlockPos pos) {
        // Places a fresh builder, replacing whatever block a test left at pos.
        level.setBlockAndUpdate(pos, FlightBlocksNeoForge.NAVIGATION_PROFILE_BUILDER.get().defaultBlockState());
        // With an empty main hand, useItemOn uses the block rather than an item, which opens the
        // builder's screen.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Slot 9 is where the following clicks pick the blank profile up from.
        player.getInventory().setItem(9, new ItemStack(FlightBlocksNeoForge.NAVIGATION_PROFILE.get()));
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        // One tick is needed before the client screen exists; the next line fails fast if it did
        // not open.
        game.tick(1);
        assertInstanceOf(NavigationProfileBuilderScreen.class, Minecraft.getInstance().screen);
        click(16, 92);
        click(88, 28);
        // The cast relies on the block placed above giving a builder block entity at pos.
        return (NavigationProfileBuilderBlockEntity) level.getBlockEntity(pos);
    }

    /** Clicks (x, y) of the builder's screen. */
    static void click(int x, int y) {
        // The panel size 360 by 280 is passed the same way here and in type, so coordinates from
        // both helpers refer to one frame of the builder's screen.
        FlightScreensTest.clickPanel(Minecraft.getInstance().screen, 360, 280, x, y);
    }

    /** Types into the builder screen's box at (x, y). */
    static void type(int x, int y, String text) {
        FlightScreensTest.typePanel(Minecraft.getInstance().screen, 360, 280, x, y, text);
    }

    /**
     * Reduces tooltip lines to plain strings; the tests read index 1, the line after the item's
     * name, which shows "Empty profile" or the route's name.
     */
    static List<String> tooltip(ItemStack stack) {
        return stack.getTooltipLines(Item.TooltipContext.EMPTY, player, TooltipFlag.NORMAL).stream().map(Component::getString).toList();
    }

    @Test
    void theBuildersScreenWritesTheEditedRouteOntoTheHeldProfile() {
        NavigationProfileBuilderBlockEntity builder = builderHoldingAProfile(new BlockPos(0, 64, 3));
        game.tick(1);
        Screen screen = assertInstanceOf(NavigationProfileBuilderScreen.class, Minecraft.getInstance().screen);
        // The baseline: the blank profile carries no route yet.
        assertEquals("Empty profile", tooltip(builder.getHeldItem()).get(1));
        // The box at y 58 takes x, y and z at 184, 242 and 300, so 10 and 80 below become the
        // waypoint's x and y.
        type(184, 18, "Patrol");
        type(184, 58, "10");
        type(242, 58, "80");
        // a yaw past 180 is no yaw: Apply does nothing while the box holds it
        type(300, 130, "200");
        // This is the Apply button, the same one every other test clicks to write its route.
        click(300, 246);
        game.tick(1);
        // Still empty: the bad yaw blocked the whole apply, the name and position included.
        assertEquals("Empty profile", tooltip(builder.getHeldItem()).get(1));
        type(300, 130, "150");
        click(300, 246);
        game.tick(1);
        // With yaw 150 the same inputs now apply, and the profile takes the typed name.
        assertEquals("Patrol", tooltip(builder.getHeldItem()).get(1));
        assertEquals(new NavigationProfileDefinition.Waypoint(10, 80, 0),
                builder.getTemplateDefinition().waypointRoute().paths().getFirst().waypoint());
        assertEquals(150, builder.getTemplateDefinition().waypointRoute().paths().getFirst().yaw());
        // Revision 1 after two Apply clicks shows that the refused apply did not count.
        assertTrue(FlightScreensTest.draw(screen).contains("Revision 1"), FlightScreensTest.draw(screen).toString());
        // Closes the screen, so no builder screen is left open when the test ends.
        screen.onClose();
    }

    @Test
    void theBuildersScreenCapturesTheChannelItsProbeHearsIntoTheRoute() {
        BlockPos pos = new BlockPos(4, 64, 3);
        NavigationProfileBuilderBlockEntity builder = builderHoldingAProfile(pos);
        // The board item is looked up by its registry id; a copy goes to the inventory, and the
        // original is kept as the frequency for the endpoint.
        ItemStack board = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("create_afn", "frequency_board")));
        player.getInventory().setItem(9, board.copy());
        game.tick(1);
        // Picks the board up from slot 9 and drops it into the first probe slot.
        click(16, 92);
        click(52, 58); // the first probe slot
        // Placed 10 blocks east of the builder and sending, on the board alone (the second item
        // empty), the same frequency the probe slot holds.
        ChannelEndpoint beacon = AFNChannelApi.createEndpoint(level, pos.offset(10, 0, 0), ChannelFrequencyPair.of(board, ItemStack.EMPTY),
                ChannelMode.SEND, new ChannelIdentity(UUID.randomUUID(), UUID.randomUUID()));
        beacon.attach();
        // Signal strength 15 carrying the location (1, 2, 3).
        beacon.setTransmission(15, ChannelValue.location(1, 2, 3));
        // Two ticks let the transmission reach the probe before the screen is drawn.
        game.tick(2);
        Screen screen = assertInstanceOf(NavigationProfileBuilderScreen.class, Minecraft.getInstance().screen);
        assertTrue(FlightScreensTest.draw(screen).contains("Probe: position"), FlightScreensTest.draw(screen).toString());
        type(8, 204, "beacon");
        // Captures the heard channel into the selected slot under the typed name; the XYZ kind
        // comes from the location value.
        click(96, 204);
        assertTrue(FlightScreensTest.draw(screen).contains("Captured beacon (XYZ)"), FlightScreensTest.draw(screen).toString());
        // a second slot cannot take a name the first holds
        click(50, 166);
        type(8, 204, "beacon");
        click(96, 204);
        game.tick(1);
        assertTrue(FlightScreensTest.draw(screen).contains("Not captured: another slot holds that name"), FlightScreensTest.draw(screen).toString());
        // Selects the first slot again, so the following click binds the waypoint to beacon rather
        // than to the refused second slot.
        click(8, 166);
        click(184, 222); // the waypoint follows it
        type(184, 18, "Beacon run");
        click(300, 246);
        game.tick(1);
        NavigationProfileDefinition.WaypointRoute route = builder.getTemplateDefinition().waypointRoute();
        // Only one channel was recorded, because the duplicate name was refused.
        assertEquals(List.of("beacon"), route.afnChannels().stream().map(NavigationProfileDefinition.AfnChannel::name).toList());
        // The waypoint's x is bound to the channel's X component instead of a typed number.
        assertEquals(Optional.of(new NavigationProfileDefinition.AfnVariableReference("beacon",
                NavigationProfileDefinition.AfnVariableReference.Component.X)), route.paths().getFirst().xReference());
        screen.onClose();
    }

    @Test
    void aWaypointsThrottleFrameAndAttitudeControlWrittenInTheScreenAreFlown() {
        BlockPos c = NavigationJobsTest.navCraft(340);
        NavigationProfileBuilderBlockEntity builder = builderHoldingAProfile(new BlockPos(6, 64, 3));
        game.tick(1);
        type(300, 58, "-24"); // 24 m north of where the route starts
        click(184, 182); // frame: the craft's start
        click(184, 98);
        click(184, 98); // hover attitude: the waypoint's
        type(300, 130, "120"); // yaw
        type(184, 162, "0.3"); // speed
        click(272, 182); // attitude control off
        click(300, 246);
        game.tick(1);
        // The whole path entry is compared, so any field the screen sets beyond those typed or
        // clicked here makes the test fail.
        assertEquals(new NavigationProfileDefinition.PathEntry(new NavigationProfileDefinition.Waypoint(0, 0, -24), 0, 0, 120, 0.3, 1,
                Optional.empty(), Optional.empty(), Optional.empty(), NavigationProfileDefinition.FlightPreset.HOVER, Optional.empty(),
                false, true), builder.getTemplateDefinition().waypointRoute().paths().getFirst());
        Minecraft.getInstance().screen.onClose();
        // flown at 0.3 of the 10 m/s hover speed, kept level, to 24 m north of where it started
        ServerSubLevel body = FlightJobs.body(c);
        Vector3d start = new Vector3d(body.logicalPose().position());
        ((NavigationTerminalBlockEntity) level.getBlockEntity(c.below())).getProfileContainer().setItem(0, builder.getHeldItem().copy());
        double fastest = 0;
        // Starts at 1, the up-vector's y when perfectly level, and only ever goes down.
        double lowestUp = 1;
        for (int t = 0; t < 240; t++) {
            Vector3d before = new Vector3d(body.logicalPose().position());
            game.tick(1);
            // The distance moved in one tick times 20 ticks a second gives metres per second.
            fastest = Math.max(fastest, before.distance(body.logicalPose().position()) * 20);
            lowestUp = Math.min(lowestUp, body.logicalPose().orientation().transform(new Vector3d(0, 1, 0)).y);
        }
        // 0.3 of 10 m/s is 3 m/s; 3.2 leaves a little slack over that.
        assertTrue(fastest < 3.2, "fastest " + fastest);
        // An up-vector y above 0.99 keeps the craft within about 8 degrees of level throughout.
        assertTrue(lowestUp > 0.99, "up " + lowestUp);
        assertTrue(body.logicalPose().position().distance(start.add(0, 0, -24)) < 1.5, body.logicalPose().position().toString());
    }

    @Test
    void aWaypointsYawWrittenInTheScreenTurnsTheNoseThere() {
        BlockPos c = NavigationJobsTest.navCraft(360);
        NavigationProfileBuilderBlockEntity builder = builderHoldingAProfile(new BlockPos(-2, 64, 3));
        game.tick(1);
        type(300, 58, "-12");
        click(184, 182); // 12 m north of the craft's start
        click(184, 98);
        click(184, 98); // hover attitude: the waypoint's
        type(300, 130, "120"); // yaw
        // A typed roll of -8 is expected to show as the right side raised by 8 degrees in bank.
        type(242, 130, "-8"); // roll
        click(300, 246);
        game.tick(1);
        Minecraft.getInstance().screen.onClose();
        ServerSubLevel body = FlightJobs.body(c);
        // The target is taken from the pose before the profile goes in, so it is 12 m north of
        // where the flight starts.
        Vector3d there = new Vector3d(body.logicalPose().position()).add(0, 0, -12);
        ((NavigationTerminalBlockEntity) level.getBlockEntity(c.below())).getProfileContainer().setItem(0, builder.getHeldItem().copy());
        for (int i = 0; i < 300; i++) {
            game.tick(1);
            // it leans only by the waypoint's roll (its right side up), never banking into the turn or pitching
            assertTrue(bank(body) > -0.5 && bank(body) < 8.5, "bank " + bank(body));
            // Pitch is the nose vector's angle above the horizon; it must stay within 2 degrees of
            // zero on every tick.
            assertEquals(0, Math.toDegrees(Math.asin(body.logicalPose().orientation().transform(new Vector3d(0, 0, -1)).y)), 2);
        }
        // there, the nose at 120 degrees (yaw 0 is north, 90 east), rolled 8 degrees
        assertTrue(body.logicalPose().position().distance(there) < 1.5, body.logicalPose().position().toString());
        Vector3d nose = body.logicalPose().orientation().transform(new Vector3d(0, 0, -1));
        // atan2(x, -z) turns the nose vector into a heading: a nose of (0, 0, -1) gives 0 and (1,
        // 0, 0) gives 90.
        assertEquals(120, Math.toDegrees(Math.atan2(nose.x, -nose.z)), 5, nose.toString());
        assertEquals(8, bank(body), 1);
    }

    /** How far the craft's right side is raised, in degrees. */
    static double bank(ServerSubLevel body) {
        // Worked through: level, right.y is 0 and the bank is 0; rolled by t, right.y is sin t and
        // up.y is cos t, so atan2 returns t.
        Vector3d right = body.logicalPose().orientation().transform(new Vector3d(1, 0, 0));
        return Math.toDegrees(Math.atan2(right.y, body.logicalPose().orientation().transform(new Vector3d(0, 1, 0)).y));
    }

    @Test
    void aCraftFacingItsCourseKeepsItsHeadingOnceArrived() {
        BlockPos c = NavigationJobsTest.navCraft(320);
        NavigationProfileBuilderBlockEntity builder = builderHoldingAProfile(new BlockPos(-6, 64, 3));
        game.tick(1);
        // 12 east and 12 north make a course heading of atan2(12, 12), which is 45 degrees, the
        // value checked after arrival.
        type(184, 58, "12");
        type(300, 58, "-12");
        click(184, 182); // 12 m east and 12 m north of the craft's start
        click(184, 98); // hover attitude: facing the course
        click(300, 246);
        game.tick(1);
        Minecraft.getInstance().screen.onClose();
        ServerSubLevel body = FlightJobs.body(c);
        ((NavigationTerminalBlockEntity) level.getBlockEntity(c.below())).getProfileContainer().setItem(0, builder.getHeldItem().copy());
        // 200 ticks are taken as enough to arrive; the heading is read once here and then held
        // against every later tick.
        game.tick(200);
        Vector3d arrived = body.logicalPose().orientation().transform(new Vector3d(0, 0, -1));
        assertEquals(45, Math.toDegrees(Math.atan2(arrived.x, -arrived.z)), 10, arrived.toString());
        for (int i = 0; i < 200; i++) {
            game.tick(1);
            Vector3d nose = body.logicalPose().orientation().transform(new Vector3d(0, 0, -1));
            // The angle between the current nose and the nose on arrival; Math.min keeps acos from
            // getting NaN when rounding pushes the dot product just past 1.
            assertEquals(0, Math.toDegrees(Math.acos(Math.min(1, nose.dot(arrived)))), 2, nose.toString());
        }
    }

    @Test
    void channelsCapturedIntoTheScreensSlotsPutAWaypointOnATowersFarSideAtAGaugesHeight() {
        BlockPos c = NavigationJobsTest.navCraft(380);
        // a tower turned 180 degrees tells its pose on stone + coal, a gauge 384.5 on stone alone
        ItemStack stone = new ItemStack(Items.STONE);
        ItemStack coal = new ItemStack(Items.COAL);
        ChannelEndpoint tower = AFNChannelApi.createEndpoint(level, new BlockPos(10, 220, 0), ChannelFrequencyPair.of(stone, coal),
                ChannelMode.SEND, new ChannelIdentity(UUID.randomUUID(), UUID.randomUUID()));
        tower.attach();
        // Seven reals: the first three are the tower's position, and the other four carry the pose
        // that the comment above describes as turned 180 degrees.
        tower.setTransmission(15, new ChannelValue.Real(List.of(10.5, 375.0, 0.5, 0.0, 1.0, 0.0, 0.0)));
        ChannelEndpoint gauge = AFNChannelApi.createEndpoint(level, new BlockPos(0, 220, 10), ChannelFrequencyPair.of(stone, ItemStack.EMPTY),
                ChannelMode.SEND, new ChannelIdentity(UUID.randomUUID(), UUID.randomUUID()));
        gauge.attach();
        // A single real, 384.5, which the waypoint later takes as its height.
        gauge.setTransmission(15, new ChannelValue.Real(List.of(384.5)));

        NavigationProfileBuilderBlockEntity builder = builderHoldingAProfile(new BlockPos(-4, 64, 3));
        // Stone and coal sit in slots 9 and 10, ready to be carried into the two probe slots.
        player.getInventory().setItem(9, stone.copy());
        player.getInventory().setItem(10, coal.copy());
        game.tick(1);
        type(8, 204, "g");
        // Before any probe slot holds an item, capturing fails with an invalid-frequency message.
        click(96, 204); // nothing in the probe slots yet
        assertTrue(FlightScreensTest.draw(Minecraft.getInstance().screen).contains("Not captured: invalid frequency"));
        click(16, 92);
        click(52, 58); // stone into the first probe slot: the gauge
        game.tick(2);
        click(96, 204); // into slot 1
        click(50, 166); // slot 2
        type(8, 204, "tower");
        click(96, 204); // still the gauge
        click(34, 92);
        click(124, 58); // coal into the second probe slot: the tower
        game.tick(2);
        click(96, 204); // recaptured into slot 2
        click(92, 166); // slot 3
        type(8, 204, "spare");
        click(96, 204);
        click(96, 224); // removed
        type(300, 58, "-10"); // 10 m ahead of the tower, in its frame
        click(184, 182);
        click(184, 182); // in the tower's frame
        for (int i = 0; i < 2; i++) click(184, 202); // X + tower.X
        click(242, 202); // Y + g.VALUE
        for (int i = 0; i < 4; i++) click(300, 202); // Z + tower.Z
        click(8, 166); // slot 1
        type(8, 204, "tower");
        click(8, 224); // a name slot 2 holds is refused
        assertTrue(FlightScreensTest.draw(Minecraft.getInstance().screen).contains("Not renamed: another slot holds that name"));
        type(8, 204, "gauge");
        click(8, 224); // renamed, and the Y reference with it
        click(300, 246);
        game.tick(1);
        // The gauge's single value is recorded as SCALAR, and the tower's seven values as POSE.
        assertEquals(List.of("gauge SCALAR", "tower POSE"), builder.getTemplateDefinition().waypointRoute().afnChannels().stream()
                .map(channel -> channel.name() + " " + channel.valueKind()).toList());
        Minecraft.getInstance().screen.onClose();
        // flown to 10 m south of the tower, which faces south, at the gauge's height
        ServerSubLevel body = FlightJobs.body(c);
        ((NavigationTerminalBlockEntity) level.getBlockEntity(c.below())).getProfileContainer().setItem(0, builder.getHeldItem().copy());
        game.tick(200);
        // Worked: the tower stands at x 10.5, z 0.5 and faces south, so 10 m ahead in its frame is
        // z 10.5; the height is the gauge's 384.5.
        assertTrue(body.logicalPose().position().distance(10.5, 384.5, 10.5) < 1.5, body.logicalPose().position().toString());
    }

    @Test
    void aFireControlMapCannotBeBoundWithoutFireControl() {
        NavigationProfileBuilderBlockEntity builder = builderHoldingAProfile(new BlockPos(2, 64, 3));
        // Both selectors are built from empty stacks.
        AfnFrequencyAddress frequency = new AfnFrequencyAddress(AfnFrequencyAddress.FrequencySelector.fromStack(ItemStack.EMPTY),
                AfnFrequencyAddress.FrequencySelector.fromStack(ItemStack.EMPTY));
        // Refused while no fire control is present, and the revision staying 0 shows that nothing
        // was recorded.
        assertFalse(builder.bindFcMapSource(new FcMapSource(UUID.randomUUID(), frequency)));
        assertEquals(0, builder.getConfigRevision());
        // Closes the builder's container that builderHoldingAProfile opened.
        player.closeContainer();
    }
}
