package ace.flight;

import ace.flight.block.NavigationProfileBuilderBlockEntity;
import ace.flight.block.NavigationProfileBuilderMenu;
import ace.flight.compat.afn.AfnFrequencyAddress;
import ace.flight.navigation.FcMapSource;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileDraft;
import ace.flight.neoforge.FlightBlocksNeoForge;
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
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/** The navigation profile builder: a template written onto the profile held (J20); map sources (J22). */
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

    /** A builder at pos, opened by the player, with a blank profile put in its slot. */
    static NavigationProfileBuilderBlockEntity builderHoldingAProfile(BlockPos pos) {
        return builderHoldingAProfile(level, player, pos);
    }

    static NavigationProfileBuilderBlockEntity builderHoldingAProfile(ServerLevel level, ServerPlayer player, BlockPos pos) {
        level.setBlockAndUpdate(pos, FlightBlocksNeoForge.NAVIGATION_PROFILE_BUILDER.get().defaultBlockState());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        NavigationProfileBuilderMenu menu = assertInstanceOf(NavigationProfileBuilderMenu.class, player.containerMenu);
        menu.getSlot(NavigationProfileBuilderMenu.PROFILE_SLOT).setByPlayer(new ItemStack(FlightBlocksNeoForge.NAVIGATION_PROFILE.get()));
        return (NavigationProfileBuilderBlockEntity) level.getBlockEntity(pos);
    }

    static List<String> tooltip(ItemStack stack) {
        return stack.getTooltipLines(Item.TooltipContext.EMPTY, player, TooltipFlag.NORMAL).stream().map(Component::getString).toList();
    }

    @Test
    void appliedRouteIsWrittenOntoTheHeldProfile() {
        NavigationProfileBuilderBlockEntity builder = builderHoldingAProfile(new BlockPos(0, 64, 3));
        assertEquals("Empty profile", tooltip(builder.getHeldItem()).get(1));
        NavigationProfileDraft draft = NavigationProfileDraft.defaultDraft();
        draft = new NavigationProfileDraft("Patrol", List.of(NavigationProfileDefinition.PathEntry.at(
                new NavigationProfileDefinition.Waypoint(10, 80, 10), NavigationProfileDefinition.FlightPreset.HOVER)),
                draft.endBehavior(), draft.hoverAttitude(), List.of(), true);
        assertEquals(NavigationProfileBuilderBlockEntity.ApplyStatus.APPLIED,
                builder.applyEditorDraft(builder.getConfigRevision(), draft).status());
        game.tick(1);
        assertEquals("Patrol", tooltip(builder.getHeldItem()).get(1));
        // a draft made against an older revision is refused
        assertEquals(NavigationProfileBuilderBlockEntity.ApplyStatus.STALE,
                builder.applyEditorDraft(builder.getConfigRevision() - 1, NavigationProfileDraft.defaultDraft()).status());
        player.closeContainer();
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
