/*
 * Declares the mod's blocks in one deferred block register under the "evritro" namespace: a
 * budding block and four cluster stages, each built lazily by a supplier rather than when the
 * class loads. The clusters share one property set through registerCluster and differ only in
 * height, xyOffset and light level. ModItems reads these holders to build matching block items.
 */
package com.evritro.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers all blocks for Glowstone Cluster mod.
 */
public class ModBlocks {
    /**
     * Each register call below adds an entry here; the suppliers run later, during the game's
     * block registration, not at this point.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("evritro");

    // Main budding block
    public static final DeferredHolder<Block, Block> BUDDING_GLOWSTONE = BLOCKS.register("budding_glowstone",
        () -> new BuddingGlowstoneBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.SAND)
            .sound(SoundType.AMETHYST)
            .strength(1.5f, 1.5f)
            .requiresCorrectToolForDrops()
            .noOcclusion()
            .lightLevel(state -> 7))
    );

    // Cluster growth stages: height, offset and light level increase per stage
    public static final DeferredHolder<Block, Block> GLOWSTONE_CLUSTER_1 = registerCluster("glowstone_cluster_1", 3, 4, 1);

    public static final DeferredHolder<Block, Block> GLOWSTONE_CLUSTER_2 = registerCluster("glowstone_cluster_2", 4, 3, 3);

    public static final DeferredHolder<Block, Block> GLOWSTONE_CLUSTER_3 = registerCluster("glowstone_cluster_3", 5, 3, 5);

    /**
     * Stage 4 jumps to light 15, the top of the game's 0 to 15 range, while stages 1 to 3 step by
     * 2 (1, 3, 5).
     */
    public static final DeferredHolder<Block, Block> GLOWSTONE_CLUSTER_4 = registerCluster("glowstone_cluster_4", 7, 3, 15);

    /**
     * Every stage gets randomTicks, instant breaking and PushReaction.DESTROY, so a piston
     * destroys a cluster rather than moving it.
     */
    private static DeferredHolder<Block, Block> registerCluster(String name, int height, int xyOffset, int lightLevel) {
        // The light lambda ignores the block state, so every state of a stage, whatever its
        // facing, gives off the same level.
        return BLOCKS.register(name, () -> new GlowstoneClusterBlock(height, xyOffset, BlockBehaviour.Properties.of()
            .mapColor(MapColor.SAND)
            .noOcclusion()
            .randomTicks()
            .instabreak()
            .sound(SoundType.AMETHYST_CLUSTER)
            .lightLevel(state -> lightLevel)
            .pushReaction(PushReaction.DESTROY)));
    }
}
