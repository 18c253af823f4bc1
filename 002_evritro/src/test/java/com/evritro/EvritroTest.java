/*
 * Checks the mod's budding glowstone and its four glowstone cluster stages in one game started
 * once for the class: growth through every stage, growth into a water source, placement facing and
 * light, breaking without support, drops, block and item pairing, and the creative tab. Growth is
 * random, since the budding block acts on one random tick in five and picks one of six faces. The
 * growth tests therefore tick up to millions of times and stop as soon as the awaited stage
 * appears. Each test works at its own coordinates in the shared level.
 */
package com.evritro;

import com.evritro.block.ModBlocks;
import com.evritro.item.ModCreativeTabs;
import com.evritro.item.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EvritroTest {
    static StandInLoader game;
    static ServerLevel level;
    static ServerPlayer player;

    /**
     * Runs once before all tests, so they share this level and this player, including whatever the
     * player last held.
     */
    @BeforeAll
    static void start() {
        game = StandInLoader.start("002_evritro");
        level = game.level();
        player = game.player();
    }

    /** The player right-clicks the given face of the block at pos with the stack in the main hand. */
    static void useOn(ItemStack stack, BlockPos pos, Direction face) {
        // The stack is put in the main hand first so the held item matches the one used.
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false));
    }

    /**
     * Stone on every other face leaves only the open face for growth, since the budding block
     * grows only into air, a water source or a cluster facing away from it.
     */
    static void surround(BlockPos pos, Direction open, Block openBlock) {
        for (Direction d : Direction.values()) {
            level.setBlockAndUpdate(pos.relative(d), (d == open ? openBlock : Blocks.STONE).defaultBlockState());
        }
    }

    @Test
    void buddingGlowstoneGrowsAClusterThroughTheFourStages() {
        BlockPos floor = new BlockPos(0, 60, 0);
        level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        // Using the item on the floor's top face places the budding block above the floor.
        useOn(new ItemStack(ModItems.BUDDING_GLOWSTONE.get()), floor, Direction.UP);
        BlockPos budding = floor.above();
        assertTrue(level.getBlockState(budding).is(ModBlocks.BUDDING_GLOWSTONE.get()));
        // The floor below is overwritten with stone again, so only the top face is left open.
        surround(budding, Direction.UP, Blocks.AIR);

        BlockPos bud = budding.above();
        List<Block> stages = List.of(ModBlocks.GLOWSTONE_CLUSTER_1.get(), ModBlocks.GLOWSTONE_CLUSTER_2.get(),
                ModBlocks.GLOWSTONE_CLUSTER_3.get(), ModBlocks.GLOWSTONE_CLUSTER_4.get());
        // seen advances only when the next stage in order appears at the bud, so a stage that is
        // skipped or grows out of order leaves it short of 4.
        int seen = 0;
        // The loop ends after two million ticks at most, or as soon as all four stages have been
        // seen.
        for (int i = 0; i < 2_000_000 && seen < 4; i++) {
            game.tick(1);
            BlockState state = level.getBlockState(bud);
            if (seen < 4 && state.is(stages.get(seen))) {
                assertEquals(Direction.UP, state.getValue(AmethystClusterBlock.FACING));
                seen++;
            }
        }
        assertEquals(4, seen, "grew through every stage in order");
        // The budding block has no step past stage 4, so a hundred thousand more ticks must leave
        // the cluster there.
        game.tick(100_000);
        assertTrue(level.getBlockState(bud).is(ModBlocks.GLOWSTONE_CLUSTER_4.get()), "stage 4 is the last");
    }

    @Test
    void clusterGrowsIntoAWaterSourceAndStaysWaterlogged() {
        BlockPos budding = new BlockPos(20, 60, 0);
        level.setBlockAndUpdate(budding, ModBlocks.BUDDING_GLOWSTONE.get().defaultBlockState());
        // The north face opens onto water, a source block, which the budding block treats like
        // air.
        surround(budding, Direction.NORTH, Blocks.WATER);
        BlockPos bud = budding.north();
        // Stops as soon as stage 4 stands at the bud, or after three million ticks.
        for (int i = 0; i < 3_000_000 && !level.getBlockState(bud).is(ModBlocks.GLOWSTONE_CLUSTER_4.get()); i++) {
            game.tick(1);
        }
        BlockState grown = level.getBlockState(bud);
        assertTrue(grown.is(ModBlocks.GLOWSTONE_CLUSTER_4.get()));
        assertEquals(Direction.NORTH, grown.getValue(AmethystClusterBlock.FACING));
        // Each step sets WATERLOGGED from the replaced block's fluid: the first step from the
        // water source, later ones from the waterlogged cluster, so the flag carries through to
        // stage 4.
        assertTrue(grown.getValue(AmethystClusterBlock.WATERLOGGED));
    }

    @Test
    void clustersFaceTheClickedFaceGlowByStageAndBreakWithoutSupport() {
        // Expected light emission of stages 1 to 4, in order.
        int[] light = {1, 3, 5, 15};
        List<BlockItem> items = List.of((BlockItem) ModItems.GLOWSTONE_CLUSTER_1.get(), (BlockItem) ModItems.GLOWSTONE_CLUSTER_2.get(),
                (BlockItem) ModItems.GLOWSTONE_CLUSTER_3.get(), (BlockItem) ModItems.GLOWSTONE_CLUSTER_4.get());
        for (int i = 0; i < 4; i++) {
            // Supports stand three blocks apart in x so each cluster has its own spot.
            BlockPos support = new BlockPos(40 + 3 * i, 60, 0);
            level.setBlockAndUpdate(support, Blocks.STONE.defaultBlockState());
            // Clicking the stone's east face puts the cluster east of it, facing east.
            useOn(new ItemStack(items.get(i)), support, Direction.EAST);
            BlockState placed = level.getBlockState(support.east());
            assertTrue(placed.is(items.get(i).getBlock()));
            assertEquals(Direction.EAST, placed.getValue(AmethystClusterBlock.FACING));
            assertEquals(light[i], placed.getLightEmission());

            // Removing the support must turn the cluster into air at once.
            level.removeBlock(support, false);
            assertTrue(level.getBlockState(support.east()).isAir(), "breaks when its support goes");
        }
    }

    /** The items lying where the block at pos was. */
    static List<Item> drops(BlockPos pos) {
        // Matches item entities by block position, so an entity that has moved off the block is
        // not counted.
        return level.getEntities().stream().filter(e -> e instanceof ItemEntity && e.blockPosition().equals(pos))
                .map(e -> ((ItemEntity) e).getItem().getItem()).toList();
    }

    @Test
    void minedBlocksDropThemselvesTheBuddingOneOnlyToAPickaxe() {
        BlockPos budding = new BlockPos(0, 60, 20);
        level.setBlockAndUpdate(budding, ModBlocks.BUDDING_GLOWSTONE.get().defaultBlockState());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // With an empty hand the budding block breaks but drops nothing.
        player.gameMode.destroyBlock(budding);
        assertTrue(level.getBlockState(budding).isAir());
        assertEquals(List.of(), drops(budding));
        // The pickaxe stays in hand for all five blocks below, and each of them must drop exactly
        // one item, itself.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        List<Item> items = List.of(ModItems.BUDDING_GLOWSTONE.get(), ModItems.GLOWSTONE_CLUSTER_1.get(), ModItems.GLOWSTONE_CLUSTER_2.get(),
                ModItems.GLOWSTONE_CLUSTER_3.get(), ModItems.GLOWSTONE_CLUSTER_4.get());
        for (int i = 0; i < items.size(); i++) {
            // Blocks stand two apart in x on row z 24, away from the empty-hand block, so their
            // drops don't mix.
            BlockPos pos = new BlockPos(2 * i, 60, 24);
            level.setBlockAndUpdate(pos, ((BlockItem) items.get(i)).getBlock().defaultBlockState());
            player.gameMode.destroyBlock(pos);
            assertEquals(List.of(items.get(i)), drops(pos));
        }
    }

    @Test
    void everyBlockHasItsBlockItem() {
        for (String id : List.of("budding_glowstone", "glowstone_cluster_1", "glowstone_cluster_2", "glowstone_cluster_3", "glowstone_cluster_4")) {
            ResourceLocation key = ResourceLocation.fromNamespaceAndPath("evritro", id);
            BlockItem item = (BlockItem) BuiltInRegistries.ITEM.get(key);
            // The cast fails for an item that is not a BlockItem, and the block under the same id
            // must be the item's block.
            assertEquals(BuiltInRegistries.BLOCK.get(key), item.getBlock());
        }
        assertEquals("Budding Glowstone", new ItemStack(ModItems.BUDDING_GLOWSTONE.get()).getHoverName().getString());
    }

    @Test
    void creativeTabListsBuddingThenClustersInOrder() {
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(ResourceLocation.fromNamespaceAndPath("evritro", "evritro"));
        assertEquals(ModCreativeTabs.EVRITRO_TAB.get(), tab);
        assertEquals("Evritro", tab.getDisplayName().getString());
        // Building with operator-only items off fills the display list read below.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false));
        // The display items must come in exactly this order, the budding block first.
        assertEquals(List.of(ModItems.BUDDING_GLOWSTONE.get(), ModItems.GLOWSTONE_CLUSTER_1.get(), ModItems.GLOWSTONE_CLUSTER_2.get(),
                        ModItems.GLOWSTONE_CLUSTER_3.get(), ModItems.GLOWSTONE_CLUSTER_4.get()),
                tab.getDisplayItems().stream().map(ItemStack::getItem).toList());
        assertTrue(tab.getIconItem().is(ModItems.BUDDING_GLOWSTONE.get()));
        assertFalse(tab.getDisplayItems().isEmpty());
    }
}
