package ace.flight;

import ace.flight.block.NavigationProfileBuilderBlockEntity;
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
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The navigation profile builder's screen: a route written onto the profile held (J20), an AFN channel captured into it (J21); map sources (J22). */
class NavigationProfileTest {
    static StandInLoader game;
    static ServerLevel level;
    static ServerPlayer player;

    @BeforeAll
    static void start() {
        game = StandInLoader.start("001_flight");
        level = game.level();
        player = game.player();
    }

    /** A builder at pos, opened by the player, who clicks a blank profile from the inventory into its slot. */
    static NavigationProfileBuilderBlockEntity builderHoldingAProfile(BlockPos pos) {
        level.setBlockAndUpdate(pos, FlightBlocksNeoForge.NAVIGATION_PROFILE_BUILDER.get().defaultBlockState());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.getInventory().setItem(9, new ItemStack(FlightBlocksNeoForge.NAVIGATION_PROFILE.get()));
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        game.tick(1);
        Screen screen = assertInstanceOf(NavigationProfileBuilderScreen.class, Minecraft.getInstance().screen);
        FlightScreensTest.clickPanel(screen, 360, 204, 16, 92);
        FlightScreensTest.clickPanel(screen, 360, 204, 88, 28);
        return (NavigationProfileBuilderBlockEntity) level.getBlockEntity(pos);
    }

    static List<String> tooltip(ItemStack stack) {
        return stack.getTooltipLines(Item.TooltipContext.EMPTY, player, TooltipFlag.NORMAL).stream().map(Component::getString).toList();
    }

    @Test
    void theBuildersScreenWritesTheEditedRouteOntoTheHeldProfile() {
        NavigationProfileBuilderBlockEntity builder = builderHoldingAProfile(new BlockPos(0, 64, 3));
        game.tick(1);
        Screen screen = assertInstanceOf(NavigationProfileBuilderScreen.class, Minecraft.getInstance().screen);
        assertEquals("Empty profile", tooltip(builder.getHeldItem()).get(1));
        FlightScreensTest.typePanel(screen, 360, 204, 184, 18, "Patrol");
        FlightScreensTest.typePanel(screen, 360, 204, 184, 58, "10");
        FlightScreensTest.typePanel(screen, 360, 204, 242, 58, "80");
        FlightScreensTest.clickPanel(screen, 360, 204, 300, 184);
        game.tick(1);
        assertEquals("Patrol", tooltip(builder.getHeldItem()).get(1));
        assertEquals(new NavigationProfileDefinition.Waypoint(10, 80, 0),
                builder.getTemplateDefinition().waypointRoute().paths().getFirst().waypoint());
        assertTrue(FlightScreensTest.draw(screen).contains("Revision 1"), FlightScreensTest.draw(screen).toString());
        screen.onClose();
    }

    @Test
    void theBuildersScreenCapturesTheChannelItsProbeHearsIntoTheRoute() {
        BlockPos pos = new BlockPos(4, 64, 3);
        NavigationProfileBuilderBlockEntity builder = builderHoldingAProfile(pos);
        ItemStack board = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("create_afn", "frequency_board")));
        player.getInventory().setItem(9, board.copy());
        game.tick(1);
        FlightScreensTest.clickPanel(Minecraft.getInstance().screen, 360, 204, 16, 92);
        FlightScreensTest.clickPanel(Minecraft.getInstance().screen, 360, 204, 52, 58); // the first probe slot
        ChannelEndpoint beacon = AFNChannelApi.createEndpoint(level, pos.offset(10, 0, 0), ChannelFrequencyPair.of(board, ItemStack.EMPTY),
                ChannelMode.SEND, new ChannelIdentity(UUID.randomUUID(), UUID.randomUUID()));
        beacon.attach();
        beacon.setTransmission(15, ChannelValue.location(1, 2, 3));
        game.tick(2);
        Screen screen = assertInstanceOf(NavigationProfileBuilderScreen.class, Minecraft.getInstance().screen);
        assertTrue(FlightScreensTest.draw(screen).contains("Probe: position"), FlightScreensTest.draw(screen).toString());
        FlightScreensTest.typePanel(screen, 360, 204, 184, 118, "beacon");
        FlightScreensTest.clickPanel(screen, 360, 204, 272, 118);
        assertTrue(FlightScreensTest.draw(screen).contains("Captured beacon (XYZ)"), FlightScreensTest.draw(screen).toString());
        FlightScreensTest.clickPanel(screen, 360, 204, 184, 138); // the waypoint follows it
        FlightScreensTest.typePanel(screen, 360, 204, 184, 18, "Beacon run");
        FlightScreensTest.clickPanel(screen, 360, 204, 300, 184);
        game.tick(1);
        NavigationProfileDefinition.WaypointRoute route = builder.getTemplateDefinition().waypointRoute();
        assertEquals(List.of("beacon"), route.afnChannels().stream().map(NavigationProfileDefinition.AfnChannel::name).toList());
        assertEquals(Optional.of(new NavigationProfileDefinition.AfnVariableReference("beacon",
                NavigationProfileDefinition.AfnVariableReference.Component.X)), route.paths().getFirst().xReference());
        screen.onClose();
    }

    @Test
    void aFireControlMapCannotBeBoundWithoutFireControl() {
        NavigationProfileBuilderBlockEntity builder = builderHoldingAProfile(new BlockPos(2, 64, 3));
        AfnFrequencyAddress frequency = new AfnFrequencyAddress(AfnFrequencyAddress.FrequencySelector.fromStack(ItemStack.EMPTY),
                AfnFrequencyAddress.FrequencySelector.fromStack(ItemStack.EMPTY));
        assertFalse(builder.bindFcMapSource(new FcMapSource(UUID.randomUUID(), frequency)));
        assertEquals(0, builder.getConfigRevision());
        player.closeContainer();
    }
}
