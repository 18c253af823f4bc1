package ace.flight;

import ace.flight.neoforge.FlightBlocksNeoForge;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLoader;
import org.joml.Vector3d;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of half B's test classes: the game started once per class, crafts built as Sable sub-levels, the player's tool
 * gun, menus and goggles.
 */
abstract class FlightJobs {
    /**
     * Started once when the class is first used, so every test shares this level and player, and
     * blocks placed by one test are still there for the next.
     */
    static final StandInLoader game = StandInLoader.start("001_flight");
    static final ServerLevel level = game.level();
    static final ServerPlayer player = game.player();
    static final List<Direction> SIDES = List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);

    /** A new, empty sub-level whose plot centre shows at (0, y, 0); returns that centre block. */
    static BlockPos craft(double y) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // The returned centre is in plot coordinates, not at (0, y, 0); body() finds the sub-level
        // again from that position's chunk.
        return container.allocateNewSubLevel(new Vector3d(0, y, 0)).getPlot().getCenterBlock();
    }

    /**
     * Any block position inside a craft's plot finds that craft's sub-level, since the lookup goes
     * by chunk.
     */
    static ServerSubLevel body(BlockPos pos) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        return (ServerSubLevel) container.getPlot(new ChunkPos(pos)).getSubLevel();
    }

    /**
     * Only for blocks with a FACING property; setValue throws for a state without it.
     */
    static void set(BlockPos pos, Block block, Direction facing) {
        level.setBlockAndUpdate(pos, block.defaultBlockState().setValue(BlockStateProperties.FACING, facing));
    }

    /** Clicks each block with the tool gun, as the player links them; returns the action bar after each click. */
    static List<String> gun(BlockPos... clicks) {
        ItemStack gun = new ItemStack(FlightBlocksNeoForge.FLIGHT_CONTROL_TOOL_GUN.get());
        // The gun goes in the main hand, which is the hand useItemOn uses; each click hits the
        // block's centre from above.
        player.setItemInHand(InteractionHand.MAIN_HAND, gun);
        List<String> shown = new ArrayList<>();
        for (BlockPos pos : clicks) {
            player.gameMode.useItemOn(player, level, gun, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
            // Reads the client's action bar right after each click, so each entry is that click's
            // message.
            shown.add(Minecraft.getInstance().gui.getOverlayMessage().getString());
        }
        // The hand is emptied so that later block uses open menus instead of acting as gun clicks.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return shown;
    }

    /** Uses the block with an empty hand, then clicks the buttons of the menu it opened. */
    static void useAndClick(BlockPos pos, int... buttons) {
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        for (int button : buttons) {
            // The buttons go to whatever menu the use left open on the player.
            Minecraft.getInstance().gameMode.handleInventoryButtonClick(player.containerMenu.containerId, button);
        }
        // Closed so the next use starts with no menu open.
        player.closeContainer();
    }

    static String goggles(BlockPos pos) {
        return goggles(level, pos);
    }

    /** The goggles' lines for the block in that level (a player's goggles read the client's). */
    static String goggles(Level from, BlockPos pos) {
        List<Component> lines = new ArrayList<>();
        ((IHaveGoggleInformation) from.getBlockEntity(pos)).addToGoggleTooltip(lines, false);
        // One string, with lines joined by newlines; callers parse the last line.
        return String.join("\n", lines.stream().map(Component::getString).toList());
    }

    /** A computer with a velocity coupler above it and four upward thrusters around it, all linked. */
    static BlockPos hoverCraft(double y) {
        BlockPos c = craft(y);
        set(c, FlightBlocksNeoForge.FLIGHT_CONTROL_COMPUTER.get(), Direction.UP);
        set(c.above(), FlightBlocksNeoForge.VELOCITY_COUPLER.get(), Direction.UP);
        for (Direction side : SIDES) {
            set(c.relative(side), FlightBlocksNeoForge.SMART_VECTOR_THRUSTER.get(), Direction.UP);
        }
        // The computer is clicked first, then the coupler and the four thrusters in SIDES order.
        gun(c, c.above(), c.north(), c.east(), c.south(), c.west());
        return c;
    }
}
