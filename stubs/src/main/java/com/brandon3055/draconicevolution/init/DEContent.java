// Stand-in for Draconic Evolution's DEContent: its blocks, items and tile types that other mods use.
package com.brandon3055.draconicevolution.init;

import com.brandon3055.draconicevolution.blocks.reactor.tileentity.TileReactorCore;
import com.brandon3055.draconicevolution.blocks.reactor.tileentity.TileReactorStabilizer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Three deferred registers under the draconicevolution namespace hold the blocks, items and block
 * entity types, and init hands all three to the mod bus so that their entries get registered. The
 * reactor core and the stabilizer share one block class, whose flag picks which tile it creates.
 * Each tile type is built from its matching block.
 */
public final class DEContent {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("draconicevolution");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("draconicevolution");
    private static final DeferredRegister<BlockEntityType<?>> TILES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "draconicevolution");

    public static final DeferredBlock<Block> AWAKENED_DRACONIUM_BLOCK = BLOCKS.register("awakened_draconium_block",
            () -> new Block(Block.Properties.of()));
    public static final DeferredBlock<Block> REACTOR_CORE = BLOCKS.register("reactor_core", () -> new TileBlock(false));
    public static final DeferredBlock<Block> REACTOR_STABILIZER = BLOCKS.register("reactor_stabilizer", () -> new TileBlock(true));
    public static final DeferredItem<BlockItem> AWAKENED_DRACONIUM_BLOCK_ITEM = ITEMS.registerSimpleBlockItem("awakened_draconium_block",
            AWAKENED_DRACONIUM_BLOCK);
    public static final DeferredItem<Item> INGOT_DRACONIUM_AWAKENED = ITEMS.registerItem("awakened_draconium_ingot", Item::new);
    public static final DeferredItem<Item> NUGGET_DRACONIUM_AWAKENED = ITEMS.registerItem("awakened_draconium_nugget", Item::new);
    public static final DeferredItem<Item> CHAOS_FRAG_LARGE = ITEMS.registerItem("large_chaos_frag", Item::new);
    public static final DeferredItem<Item> CHAOS_FRAG_MEDIUM = ITEMS.registerItem("medium_chaos_frag", Item::new);
    public static final DeferredItem<Item> CHAOS_FRAG_SMALL = ITEMS.registerItem("small_chaos_frag", Item::new);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TileReactorCore>> TILE_REACTOR_CORE = TILES.register("reactor_core",
            () -> BlockEntityType.Builder.of(TileReactorCore::new, REACTOR_CORE.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TileReactorStabilizer>> TILE_REACTOR_STABILIZER =
            TILES.register("reactor_stabilizer", () -> BlockEntityType.Builder.of(TileReactorStabilizer::new, REACTOR_STABILIZER.get()).build(null));

    private DEContent() {
    }

    public static void init(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TILES.register(modBus);
    }

    /** The reactor core and stabilizer blocks, each holding its tile. */
    private static final class TileBlock extends Block implements EntityBlock {
        private final boolean stabilizer;

        TileBlock(boolean stabilizer) {
            super(Properties.of());
            this.stabilizer = stabilizer;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return stabilizer ? new TileReactorStabilizer(pos, state) : new TileReactorCore(pos, state);
        }
    }
}
