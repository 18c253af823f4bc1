/*
 * Checks the flight redstone proxy and the mouse flight controller inside one game started once
 * for the whole class. Each test builds a craft at its own x so the tests share no blocks, places
 * a proxy at the craft's centre, links it with the tool gun and gives a face a target offset and
 * an action. A redstone block set beside that face powers it. The test then ticks the game and
 * reads the result from goggle tooltip text or from the body's height and orientation.
 */
package ace.flight;

import ace.flight.block.FlightControlRedstoneProxyBlockEntity;
import ace.flight.neoforge.FlightBlocksNeoForge;
import ace.flight.redstone.FaceAssignment;
import ace.flight.redstone.ProxyFace;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLoader;
import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The redstone proxy: linking, routing, rotation and removal; the mouse flight controller's actions. */
class RedstoneProxyTest {
    static StandInLoader game;
    static ServerLevel level;
    static ServerPlayer player;

    /**
     * Runs once before all tests, so every test shares this level and player, and whatever a test
     * leaves behind, such as the player's position or held item, carries into the next.
     */
    @BeforeAll
    static void start() {
        game = StandInLoader.start("001_flight");
        level = game.level();
        player = game.player();
    }

    static String goggles(BlockPos pos) {
        return goggles(level, pos);
    }

    /**
     * A position with no block entity gives null, and the call then throws a NullPointerException;
     * a block entity without goggle information fails the cast instead.
     */
    static String goggles(ServerLevel level, BlockPos pos) {
        List<Component> lines = new ArrayList<>();
        ((IHaveGoggleInformation) level.getBlockEntity(pos)).addToGoggleTooltip(lines, false);
        // Lines are joined with newlines so a test can match text spanning two lines, such as
        // "Default: On\nState: Active".
        return String.join("\n", lines.stream().map(Component::getString).toList());
    }

    /** A proxy facing north at the craft's centre, linked with the tool gun to the target. */
    static FlightControlRedstoneProxyBlockEntity proxyLinkedTo(Craft craft, BlockPos target) {
        // Facing north, the proxy's FRONT face is its north side: the tests power it with a
        // redstone block at offset (0, 0, -1), and BACK with one at (0, 0, 1).
        BlockPos pos = craft.set(FlightBlocksNeoForge.FLIGHT_CONTROL_REDSTONE_PROXY.get(), 0, 0, 0, Direction.NORTH);
        // The same tool gun use on a pair that is already linked unlinks it and returns
        // "Unlinked", as the first test shows.
        assertEquals("Linked", Craft.toolGun(player, pos, target));
        return (FlightControlRedstoneProxyBlockEntity) level.getBlockEntity(pos);
    }

    @Test
    void toolGunLinksAndUnlinksAProxyTarget() {
        Craft craft = Craft.at(level, 0, 200, 0);
        BlockPos controller = craft.set(FlightBlocksNeoForge.MOUSE_FLIGHT_CONTROLLER.get(), 2, 0, 0, Direction.UP);
        FlightControlRedstoneProxyBlockEntity proxy = proxyLinkedTo(craft, controller);
        // The controller is the proxy's first link, so its tooltip names entry #1.
        assertTrue(goggles(controller).contains("Linked to redstone proxy entry #1"), goggles(controller));
        assertEquals("Unlinked", Craft.toolGun(player, proxy.getBlockPos(), controller));
        assertFalse(goggles(controller).contains("redstone proxy"), goggles(controller));
        assertTrue(goggles(proxy.getBlockPos()).contains("No linked blocks"), goggles(proxy.getBlockPos()));
    }

    @Test
    void proxyRoutesARedstoneLevelToAThrottle() {
        Craft craft = Craft.at(level, 20, 200, 0);
        // The thruster sits straight under the proxy, so the face assignment's offset (0, -1, 0)
        // names it.
        BlockPos thruster = craft.set(FlightBlocksNeoForge.SMART_VECTOR_THRUSTER.get(), 0, -1, 0, Direction.UP);
        FlightControlRedstoneProxyBlockEntity proxy = proxyLinkedTo(craft, thruster);
        proxy.setFaceAssignment(ProxyFace.FRONT, new FaceAssignment(new BlockPos(0, -1, 0), "throttle"));
        game.tick(1);
        double before = craft.worldCenter().y;
        // This block is on the proxy's north side, so it powers the FRONT face that drives the
        // throttle.
        craft.set(Blocks.REDSTONE_BLOCK, 0, 0, -1, Direction.UP);
        game.tick(20);
        // 2000 N up under 300 kg: a second's fall of some two blocks, where falling freely takes it five
        assertTrue(craft.worldCenter().y > before - 3, "falls: " + craft.worldCenter());
    }

    @Test
    void proxyLinkedToASimulatedSwivelBearingDrivesTheThrustersItCarries() {
        // a swivel bearing facing down under the proxy carries four upward thrusters; the player assembles it by hand
        Craft craft = Craft.at(level, 80, 200, 0);
        // A swivel bearing looked up by its registry id in the "simulated" namespace, facing down
        // one block under the proxy.
        BlockPos bearing = craft.set(BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("simulated", "swivel_bearing")), 0, -1, 0, Direction.DOWN);
        for (int dy = -2; dy >= -5; dy--) craft.set(FlightBlocksNeoForge.SMART_VECTOR_THRUSTER.get(), 0, dy, 0, Direction.UP);
        // The height is taken before anything is assembled, so the craft's fall during the editor
        // steps counts against the final check.
        double start = craft.worldCenter().y;
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(bearing), Direction.UP, bearing, false));
        BlockPos pos = craft.set(FlightBlocksNeoForge.FLIGHT_CONTROL_REDSTONE_PROXY.get(), 0, 0, 0, Direction.NORTH);
        // Linking to the bearing answers "Swivel mount linked" rather than "Linked".
        assertEquals("Swivel mount linked", Craft.toolGun(player, pos, bearing));
        // in the proxy's editor the player picks the bearing for the top face, then its thrusters' throttle
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        // The editor is read from the client's screen after two ticks.
        game.tick(2);
        Screen screen = Minecraft.getInstance().screen;
        FlightScreensTest.clickPanel(screen, 400, 278, 160, 183); // the top face's block
        FlightScreensTest.clickPanel(screen, 400, 278, 160, 208); // its first link, the bearing
        FlightScreensTest.clickPanel(screen, 400, 278, 160, 196); // the top face's action
        // The bearing's link lists the thruster it carries as a swivel mount entry, and the action
        // list offers the throttle.
        assertTrue(FlightScreensTest.draw(screen).containsAll(List.of("#1 Smart Vector Thruster (swivel mount)", "Throttle Level")),
                FlightScreensTest.draw(screen).toString());
        FlightScreensTest.clickPanel(screen, 400, 278, 160, 232); // the third action, the throttle
        FlightScreensTest.clickPanel(screen, 400, 278, 124, 256); // confirm
        // One tick follows the confirm before the screen is closed and the player is moved away
        // from the craft.
        game.tick(1);
        screen.onClose();
        player.setPos(0.5, 64, 0.5);
        // Redstone at (0, 1, 0) powers the proxy's top face, the face given the throttle in the
        // editor.
        craft.set(Blocks.REDSTONE_BLOCK, 0, 1, 0, Direction.UP);
        game.tick(100);
        // the proxy's top sets all four to full throttle: 8000 N lift seven blocks of 100 kg above where they started, having
        // fallen while the player set the proxy up
        assertTrue(craft.worldCenter().y > start + 1, "at: " + craft.worldCenter());
    }

    @Test
    void redstoneSwitchesTheMouseFlightControllerOnAndRollsTheCraft() {
        Craft craft = Craft.at(level, 40, 200, 0);
        // The face assignments below use the controller's offset (2, 0, 0) from the proxy.
        BlockPos controller = craft.set(FlightBlocksNeoForge.MOUSE_FLIGHT_CONTROLLER.get(), 2, 0, 0, Direction.UP);
        craft.set(Blocks.STONE, 3, 0, 0, Direction.UP);
        FlightControlRedstoneProxyBlockEntity proxy = proxyLinkedTo(craft, controller);
        // FRONT, powered from the north, takes the master switch; BACK, powered from the south,
        // takes roll left.
        proxy.setFaceAssignment(ProxyFace.FRONT, new FaceAssignment(new BlockPos(2, 0, 0), "master_switch"));
        proxy.setFaceAssignment(ProxyFace.BACK, new FaceAssignment(new BlockPos(2, 0, 0), "roll_left"));
        game.tick(1);
        // While unpowered, the controller reports its default as Off.
        assertTrue(goggles(controller).contains("Default: Off"), goggles(controller));
        craft.set(Blocks.REDSTONE_BLOCK, 0, 0, -1, Direction.UP);
        game.tick(2);
        // With the front face powered, the default reads On and the state reads Active.
        assertTrue(goggles(controller).contains("Default: On\nState: Active"), goggles(controller));
        craft.set(Blocks.REDSTONE_BLOCK, 0, 0, 1, Direction.UP);
        game.tick(20);
        Vector3d up = craft.body().logicalPose().orientation().transform(new Vector3d(0, 1, 0));
        // rolling left about the nose (north) tips the top to the west
        assertTrue(up.x < -0.05, "up: " + up);
    }

    @Test
    void rotatedProxyTurnsItsLinksAndBreakingItReleasesTheTarget() {
        Craft craft = Craft.at(level, 60, 200, 0);
        BlockPos controller = craft.set(FlightBlocksNeoForge.MOUSE_FLIGHT_CONTROLLER.get(), 2, 0, 0, Direction.UP);
        FlightControlRedstoneProxyBlockEntity proxy = proxyLinkedTo(craft, controller);
        BlockPos pos = proxy.getBlockPos();
        // Destroying the proxy without drops must also clear the link on the controller's side.
        level.destroyBlock(pos, false);
        assertFalse(goggles(controller).contains("redstone proxy"), goggles(controller));
        // a proxy placed turned a quarter (as a contraption puts it back) turns its links with it
        proxy = proxyLinkedTo(craft, controller);
        // The rotated state this call returns is not placed; the check reads the offsets stored in
        // the block entity.
        level.getBlockState(pos).getBlock().rotate(level.getBlockState(pos), level, pos, Rotation.CLOCKWISE_90);
        // A quarter turn clockwise seen from above takes east to south, so the offset (2, 0, 0)
        // becomes (0, 0, 2).
        assertEquals(List.of(new BlockPos(0, 0, 2)), proxy.getLinkedOffsets());
    }
}
