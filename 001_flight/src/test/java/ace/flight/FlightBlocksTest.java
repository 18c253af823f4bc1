/*
 * Checks that the mod starts and that its content and tool gun behave. A game is started once for
 * the class, and every test works at its own coordinates in that one shared level. The tests check
 * the loaded mods, the network payloads and the server config file, then the placed computer's
 * block entity and the creative tab, the drop from every mined block, and the mouse flight
 * controller's orientation and shape. Two helpers support them: place uses an item on a stone
 * face, and goggles reads a block entity's tooltip as text. Craft.toolGun drives the tool gun and
 * returns the action-bar message it leaves.
 */
package ace.flight;

import ace.flight.block.ControllerOrientation;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.block.MouseFlightControllerMenu;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import net.minecraft.network.chat.Component;
import ace.flight.neoforge.FlightBlocksNeoForge;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.StandInLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mod's start, its content and the mouse flight controller block. */
class FlightBlocksTest {
    /**
     * Shared by all tests; blocks from one test stay in the level, so each test uses positions the
     * others do not touch.
     */
    static StandInLoader game;
    static ServerLevel level;
    static ServerPlayer player;

    @BeforeAll
    static void start() {
        game = StandInLoader.start("001_flight");
        level = game.level();
        player = game.player();
    }

    /** The player uses the item on the face of a stone at on. */
    static BlockPos place(Item item, BlockPos on, Direction face) {
        // The stone gives the item a solid face to be used on; the new block lands on the
        // neighbour across that face.
        level.setBlockAndUpdate(on, Blocks.STONE.defaultBlockState());
        ItemStack stack = new ItemStack(item);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(on).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5), face, on, false));
        // The returned position is where the item's block should now stand, for example (0, 65, 0)
        // for UP on (0, 64, 0).
        return on.relative(face);
    }

    @Test
    void modStartsWithItsPayloadsConfigAndSableAndCreateBesideIt() {
        assertTrue(ModList.get().isLoaded("create_flight_control"));
        // with the optional mods the tests install
        assertTrue(game.report().contains("mods: create_afn, computercraft, propulsionsimulated, synaxis, aeronauticsstructuretool, simulated, "
                + "compactflap, create_flight_control, create, sable"), game.report().get(0));
        // One payloads line must name both a payload sent to the server and one sent to the
        // client.
        assertTrue(game.report().stream().anyMatch(line -> line.startsWith("payloads: ")
                && line.contains("create_flight_control:set_mouse_flight_target (to server)")
                && line.contains("create_flight_control:sync_redstone_proxy_editor_snapshot (to client)")));
        // The server config must exist as a file under the server directory once the game has
        // started.
        assertTrue(Files.exists(game.server().getServerDirectory().resolve("config/create_flight_control-server.toml")));
    }

    @Test
    void placedComputerHasItsBlockEntityAndTheTabListsEveryItem() {
        BlockPos pos = place(FlightBlocksNeoForge.FLIGHT_CONTROL_COMPUTER.get().asItem(), new BlockPos(0, 64, 0), Direction.UP);
        assertInstanceOf(FlightControlComputerBlockEntity.class, level.getBlockEntity(pos));
        CreativeModeTab tab = FlightBlocksNeoForge.TAB.get();
        // The tab's contents are built before getDisplayItems is read, since that list is what the
        // count is checked against.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false));
        // The tab must show as many items as the registry holds in the create_flight_control
        // namespace.
        assertEquals(BuiltInRegistries.ITEM.keySet().stream().filter(id -> id.getNamespace().equals("create_flight_control")).count(),
                tab.getDisplayItems().size());
    }

    @Test
    void everyBlockMinedDropsItsItem() {
        // x grows by 2 for each block item only, so blocks stand at x = 2, 4, 6 and so on at y 64,
        // z 20, with a free column between them.
        int x = 0;
        // An empty hand means each block is mined with no tool.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        for (ResourceLocation id : BuiltInRegistries.ITEM.keySet().stream().filter(id -> id.getNamespace().equals("create_flight_control")).toList()) {
            if (BuiltInRegistries.ITEM.get(id) instanceof BlockItem item) {
                BlockPos pos = new BlockPos(x += 2, 64, 20);
                level.setBlockAndUpdate(pos, item.getBlock().defaultBlockState());
                player.gameMode.destroyBlock(pos);
                // Exactly one item entity must lie at the mined position, holding the block's own
                // item; the item id is the failure message.
                assertEquals(List.of(item), level.getEntities().stream().filter(e -> e instanceof ItemEntity && e.blockPosition().equals(pos))
                        .map(e -> ((ItemEntity) e).getItem().getItem()).toList(), id.toString());
            }
        }
    }

    @Test
    void mouseFlightControllerTopsTheFacePlacedOnWithItsOwnShape() {
        // The first controller goes on top of stone at (4, 64, 0), landing at (4, 65, 0); the
        // second goes on the north face of (8, 64, 0), landing at (8, 64, -1).
        BlockPos up = place(FlightBlocksNeoForge.MOUSE_FLIGHT_CONTROLLER.get().asItem(), new BlockPos(4, 64, 0), Direction.UP);
        BlockPos north = place(FlightBlocksNeoForge.MOUSE_FLIGHT_CONTROLLER.get().asItem(), new BlockPos(8, 64, 0), Direction.NORTH);
        // The controller's top follows the face it was placed on.
        assertEquals(Direction.NORTH, ControllerOrientation.top(level.getBlockState(north)));
        assertInstanceOf(MouseFlightControllerBlockEntity.class, level.getBlockEntity(north));
        AABB upright = level.getBlockState(up).getShape(level, up, CollisionContext.empty()).bounds();
        AABB onWall = level.getBlockState(north).getShape(level, north, CollisionContext.empty()).bounds();
        // The shape must not be a full cube, or the height and depth compared below would both be
        // 1 whatever the turning.
        assertNotEquals(new AABB(0, 0, 0, 1, 1, 1), upright);
        // the shape is turned with the top: its height becomes its depth
        assertEquals(upright.maxY - upright.minY, onWall.maxZ - onWall.minZ, 1e-9);
        game.tick(2);
    }

    /**
     * Reads the server-side block entity's goggle lines without the sneak detail; the cast fails
     * if the block entity lacks goggle information.
     */
    static String goggles(BlockPos pos) {
        List<Component> lines = new ArrayList<>();
        ((IHaveGoggleInformation) level.getBlockEntity(pos)).addToGoggleTooltip(lines, false);
        // Lines are joined with newlines, so a check can span two lines, as the bearing test's
        // does.
        return String.join("\n", lines.stream().map(Component::getString).toList());
    }

    @Test
    void toolGunSelectsAComputerLinksAControllerAndClears() {
        BlockPos computer = new BlockPos(0, 70, 4);
        BlockPos hold = computer.east();
        level.setBlockAndUpdate(computer, FlightBlocksNeoForge.FLIGHT_CONTROL_COMPUTER.get().defaultBlockState());
        level.setBlockAndUpdate(hold, FlightBlocksNeoForge.ATTITUDE_HOLD.get().defaultBlockState());
        level.setBlockAndUpdate(computer.below(), Blocks.STONE.defaultBlockState());
        // With nothing selected, using the gun on plain stone only prompts for a selection.
        assertEquals("Select a computer, proxy or controller first", Craft.toolGun(player, computer.below()));
        // The first use selects the computer and the second links the attitude hold to it; only
        // the message left by the last use is returned.
        assertEquals("Linked", Craft.toolGun(player, computer, hold));
        // The first controller linked to a computer is numbered #1.
        assertTrue(goggles(hold).contains("Linked to a flight control computer as controller #1"), goggles(hold));
        // Using the gun on the already selected computer again clears the selection.
        assertEquals("Selection cleared", Craft.toolGun(player, computer, computer));
    }

    @Test
    void toolGunBindsAndUnbindsTheMouseFlightControllersSeat() {
        BlockPos controller = new BlockPos(0, 70, 8);
        BlockPos seat = controller.north();
        level.setBlockAndUpdate(controller, FlightBlocksNeoForge.MOUSE_FLIGHT_CONTROLLER.get().defaultBlockState());
        level.setBlockAndUpdate(seat, Blocks.STONE.defaultBlockState());
        // The controller first, then a block, binds that block as the seat; the same pair a second
        // time unbinds it.
        assertEquals("Seat bound", Craft.toolGun(player, controller, seat));
        // The seat is north of (0, 70, 8), so the goggles show (0, 70, 7).
        assertTrue(goggles(controller).contains("Seat bound at 0, 70, 7"), goggles(controller));
        assertEquals("Seat unbound", Craft.toolGun(player, controller, seat));
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // With an empty hand, using the controller opens its menu instead of a gun action.
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(controller), Direction.UP, controller, false));
        assertInstanceOf(MouseFlightControllerMenu.class, player.containerMenu);
        // The menu is closed so later tests do not start with it open.
        player.closeContainer();
    }

    @Test
    void createsMechanicalBearingLinksToAComputerAsAFlap() {
        BlockPos computer = new BlockPos(4, 70, 4);
        BlockPos bearing = computer.east();
        level.setBlockAndUpdate(computer, FlightBlocksNeoForge.FLIGHT_CONTROL_COMPUTER.get().defaultBlockState());
        level.setBlockAndUpdate(bearing, BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("create", "mechanical_bearing")).defaultBlockState());
        assertEquals("Linked", Craft.toolGun(player, computer, bearing));
        // The bearing's goggle text starts with the Flap Bearing heading, and the link line sits
        // directly under it.
        assertTrue(goggles(bearing).contains("Flap Bearing\nLinked to a flight control computer as flap #1"), goggles(bearing));
    }
}
