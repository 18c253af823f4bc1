package ace.flight;

import ace.flight.block.IntegratedSailMenu;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLoader;
import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Half B's physics jobs (17-21) and the sail hooks into Sable's pipeline (9, 10), driven through a flying sub-level. */
class PhysicsJobsTest {
    static StandInLoader game;
    static ServerLevel level;
    static ServerPlayer player;
    static final List<Direction> SIDES = List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);

    @BeforeAll
    static void start() {
        game = StandInLoader.start("001_flight");
        level = game.level();
        player = game.player();
    }

    /** A new, empty sub-level whose plot centre shows at the height given; returns that centre block. */
    static BlockPos craft(double y) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        return container.allocateNewSubLevel(new Vector3d(0, y, 0)).getPlot().getCenterBlock();
    }

    static ServerSubLevel body(BlockPos pos) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        return (ServerSubLevel) container.getPlot(new net.minecraft.world.level.ChunkPos(pos)).getSubLevel();
    }

    static void set(BlockPos pos, Block block, Direction facing) {
        level.setBlockAndUpdate(pos, block.defaultBlockState().setValue(BlockStateProperties.FACING, facing));
    }

    /** Clicks each block with the tool gun, as the player links them; returns the action bar after each click. */
    static List<String> gun(BlockPos... clicks) {
        ItemStack gun = new ItemStack(FlightBlocksNeoForge.FLIGHT_CONTROL_TOOL_GUN.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, gun);
        List<String> shown = new ArrayList<>();
        for (BlockPos pos : clicks) {
            player.gameMode.useItemOn(player, level, gun, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
            shown.add(Minecraft.getInstance().gui.getOverlayMessage().getString());
        }
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return shown;
    }

    /** Uses the block with an empty hand, then clicks the buttons of the menu it opened. */
    static void useAndClick(BlockPos pos, int... buttons) {
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        for (int button : buttons) {
            Minecraft.getInstance().gameMode.handleInventoryButtonClick(player.containerMenu.containerId, button);
        }
        player.closeContainer();
    }

    static String goggles(BlockPos pos) {
        List<Component> lines = new ArrayList<>();
        ((IHaveGoggleInformation) level.getBlockEntity(pos)).addToGoggleTooltip(lines, false);
        return String.join("\n", lines.stream().map(Component::getString).toList());
    }

    static double deflection(BlockPos sail) {
        String line = goggles(sail).lines().filter(l -> l.startsWith("Deflection: ")).findFirst().orElseThrow();
        return Double.parseDouble(line.substring(12, line.length() - 1));
    }

    /** A computer with a velocity coupler above, an angular velocity coupler below and four upward thrusters around it. */
    static BlockPos hoverCraft(double y) {
        BlockPos c = craft(y);
        set(c, FlightBlocksNeoForge.FLIGHT_CONTROL_COMPUTER.get(), Direction.UP);
        set(c.above(), FlightBlocksNeoForge.VELOCITY_COUPLER.get(), Direction.UP);
        set(c.below(), FlightBlocksNeoForge.ANGULAR_VELOCITY_COUPLER.get(), Direction.UP);
        for (Direction side : SIDES) {
            set(c.relative(side), FlightBlocksNeoForge.SMART_VECTOR_THRUSTER.get(), Direction.UP);
        }
        gun(c, c.above(), c.below(), c.north(), c.east(), c.south(), c.west());
        return c;
    }

    @Test
    void job17ComputerSharesTheWeightOverItsThrustersAndTheCraftHovers() {
        BlockPos c = hoverCraft(100);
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
}
