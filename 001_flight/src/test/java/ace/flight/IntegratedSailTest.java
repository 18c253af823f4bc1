/*
 * Exercises integrated sail blocks in a running game: each test places or sets sails, acts on them
 * through simulated clicks, then reads back block state, collision shape or goggle tooltip text.
 * useOnTop is the shared input path, pointing the server player straight down and using a stack on
 * a block's top face, so placing, opening the screen and the sneak toggle all go through it.
 * clickMenu builds on it to open the screen, click a button by pixel position and return the drawn
 * text. All tests share one level and player, so each works at its own coordinates.
 */
package ace.flight;

import ace.flight.block.IntegratedSailBlock;
import ace.flight.block.IntegratedSailOutline;
import ace.flight.neoforge.FlightBlocksNeoForge;
import ace.flight.neoforge.client.IntegratedSailScreen;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.fml.loading.StandInLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Integrated sails: placing rows, editing the shape, lift and drag in flight, the screen and pick-block, their goggles. */
class IntegratedSailTest {
    /**
     * Started once for the whole class in start(), so every test runs in the same world; later
     * tests see blocks earlier ones left behind.
     */
    static StandInLoader game;
    static ServerLevel level;
    static ServerPlayer player;

    @BeforeAll
    static void start() {
        // The harness is started before any test touches level or player, which are taken from it
        // right after.
        game = StandInLoader.start("001_flight");
        level = game.level();
        player = game.player();
    }

    /** The player, looking straight down, uses the stack on the top of the block at pos, hitting it at (dx, dz) off its middle. */
    static void useOnTop(ItemStack stack, BlockPos pos, double dx, double dz) {
        // A pitch of 90 degrees looks straight down, matching the UP face given in the hit result
        // below.
        player.setXRot(90);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The hit point is the block centre raised 0.5 to the top face, then shifted by dx and dz;
        // dx 0.4 lands on the east half, since east is +x.
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos).add(dx, 0.5, dz), Direction.UP, pos, false));
    }

    /** The player opens the sail's screen and clicks its button (0 enabled, 1 mode); returns what the screen then shows. */
    static List<String> clickMenu(BlockPos sail, int button) {
        useOnTop(ItemStack.EMPTY, sail, 0, 0);
        // One tick lets the use open the screen before it is read back from the client.
        game.tick(1);
        Screen screen = assertInstanceOf(IntegratedSailScreen.class, Minecraft.getInstance().screen);
        // Assumes a 180 by 90 panel centred on screen: the click is 10 px in from its left edge
        // and 34 px down for button 0, or 60 px down for button 1.
        FlightScreensTest.click(screen, (screen.width - 180) / 2 + 10, (screen.height - 90) / 2 + 34 + 26 * button);
        game.tick(1);
        List<String> shown = FlightScreensTest.draw(screen);
        // Closing the screen here leaves no screen open for the next clickMenu or for other tests.
        screen.onClose();
        return shown;
    }

    static String goggles(BlockPos pos, boolean sneaking) {
        List<Component> lines = new ArrayList<>();
        ((IHaveGoggleInformation) level.getBlockEntity(pos)).addToGoggleTooltip(lines, sneaking);
        // Lines are joined with newlines, so a contains check such as "Tier I\nSail\nDisabled"
        // matches only consecutive tooltip lines.
        return String.join("\n", lines.stream().map(Component::getString).toList());
    }

    static double thickness(BlockPos sail) {
        // Reads the height of the collision shape's bounding box, so a thinned panel shows up as a
        // smaller difference between maxY and minY.
        AABB bounds = level.getBlockState(sail).getCollisionShape(level, sail, CollisionContext.empty()).bounds();
        return bounds.maxY - bounds.minY;
    }

    @Test
    void sailFacesThePlayerAndASecondOneLinesUpBesideIt() {
        BlockPos stone = new BlockPos(0, 64, 10);
        level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        useOnTop(new ItemStack(FlightBlocksNeoForge.INTEGRATED_SAIL.get()), stone, 0, 0);
        BlockPos sail = stone.above();
        assertEquals(Direction.UP, level.getBlockState(sail).getValue(IntegratedSailBlock.FACING));
        // used on the sail's east half, the next sail goes east of it, lined up
        useOnTop(new ItemStack(FlightBlocksNeoForge.INTEGRATED_SAIL.get()), sail, 0.4, 0);
        // Equal states mean the second sail copied the first one's properties, including FACING,
        // as well as being placed east of it.
        assertEquals(level.getBlockState(sail), level.getBlockState(sail.east()));
        // a new sail waits to be enabled in its menu
        assertTrue(goggles(sail, false).contains("Tier I\nSail\nDisabled"), goggles(sail, false));
    }

    @Test
    void sneakingTogglesTheSlopeAndTheToolGunThinsThePanel() {
        BlockPos sail = new BlockPos(4, 64, 10);
        level.setBlockAndUpdate(sail, FlightBlocksNeoForge.INTEGRATED_SAIL.get().defaultBlockState());
        // Taken before any change, so the final check can compare against a loss of exactly one
        // pixel.
        double thickness = thickness(sail);
        useOnTop(ItemStack.EMPTY, sail, 0, 0);
        assertTrue(goggles(sail, true).startsWith("Integrated Sail"));
        player.setShiftKeyDown(true);
        // Sneaking while using with an empty hand toggles the slope, whereas the unsneaked use
        // above showed the goggle text with sneaking on.
        useOnTop(ItemStack.EMPTY, sail, 0, 0);
        player.setShiftKeyDown(false);
        assertInstanceOf(IntegratedSailOutline.class, level.getBlockState(sail).getShape(level, sail, CollisionContext.empty()));
        assertTrue(goggles(sail, true).contains("Sloped"), goggles(sail, true));
        // with nothing selected, a plain tool gun click on the face along the normal takes a pixel off
        Craft.toolGun(player, sail);
        // One pixel is 1/16 of a block; the 1e-9 tolerance only absorbs floating-point error.
        assertEquals(thickness - 1 / 16.0, thickness(sail), 1e-9);
    }

    @Test
    void aFlatSailSlowsTheFallOfItsCraft() {
        // The bare craft is ten stone blocks in a row, as a reference falling from the same height
        // beside the sailed one.
        Craft bare = Craft.at(level, 20, 250, 100);
        for (int i = 0; i < 10; i++) {
            bare.set(Blocks.STONE, i, 0, 0, Direction.UP);
        }
        Craft sailed = Craft.at(level, 0, 250, 100);
        sailed.set(Blocks.STONE, 0, 0, 0, Direction.UP);
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                // Button 0 enables each sail, since a newly placed sail starts disabled.
                clickMenu(sailed.set(FlightBlocksNeoForge.INTEGRATED_SAIL_TIER_3.get(), i, 1, j, Direction.UP), 0);
            }
        }
        game.tick(60);
        // After 60 ticks the sailed craft must be more than three blocks higher than the bare one,
        // so the sails have to drag noticeably.
        assertTrue(sailed.worldCenter().y > bare.worldCenter().y + 3, sailed.worldCenter() + " vs " + bare.worldCenter());
    }

    @Test
    void aComputerTakesControlOfALinkedSail() {
        Craft craft = Craft.at(level, 40, 250, 100);
        BlockPos computer = craft.set(FlightBlocksNeoForge.FLIGHT_CONTROL_COMPUTER.get(), 0, 0, 0, Direction.UP);
        BlockPos hold = craft.set(FlightBlocksNeoForge.ALTITUDE_HOLD.get(), 1, 0, 0, Direction.UP);
        BlockPos sail = craft.set(FlightBlocksNeoForge.INTEGRATED_SAIL_TIER_3.get(), 0, 1, 0, Direction.UP);
        clickMenu(sail, 0);
        // a flat plate, whose push along its normal the computer can trim as the craft falls
        clickMenu(sail, 1);
        // The tool gun links the computer, altitude hold and sail in that order and reports
        // "Linked".
        assertEquals("Linked", Craft.toolGun(player, computer, hold, sail));
        game.tick(20);
        assertTrue(goggles(sail, false).contains("Computer control: Yes"), goggles(sail, false));
    }

    @Test
    void screenSwitchesTheModeAndAPickedSailKeepsIt() {
        BlockPos sail = new BlockPos(-4, 64, 10);
        level.setBlockAndUpdate(sail, FlightBlocksNeoForge.INTEGRATED_SAIL.get().defaultBlockState());
        assertTrue(clickMenu(sail, 1).contains("Mode: Symmetric"));
        assertTrue(goggles(sail, false).contains("Symmetric"), goggles(sail, false));
        // The clone stack is what pick-block gives; placing it below must carry the Symmetric mode
        // over to the new sail.
        ItemStack picked = level.getBlockState(sail).getBlock().getCloneItemStack(level, sail, level.getBlockState(sail));
        BlockPos stone = new BlockPos(-6, 64, 10);
        level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        useOnTop(picked, stone, 0, 0);
        assertTrue(goggles(stone.above(), false).contains("Symmetric"), goggles(stone.above(), false));
    }
}
