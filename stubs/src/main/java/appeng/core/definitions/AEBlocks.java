// Stand-in for AE2's AEBlocks: the AE2 blocks the parts name, with their items, registered under ae2: when first used.
package appeng.core.definitions;

import appeng.block.networking.CableBusBlock;
import appeng.blockentity.networking.CableBusBlockEntity;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;

public final class AEBlocks {
    /**
     * These are plain blocks here, whereas AE2 holds each one as a BlockDefinition whose block()
     * gives the block.
     */
    public static final Block QUARTZ_VIBRANT_GLASS = register("quartz_vibrant_glass", new Block(Properties.of()));
    public static final Block MYSTERIOUS_CUBE = register("mysterious_cube", new Block(Properties.of()));
    public static final CableBusBlock CABLE_BUS = register("cable_bus", new CableBusBlock(Properties.of()));

    static {
        BlockEntityType<CableBusBlockEntity>[] type = new BlockEntityType[1];
        type[0] = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("ae2", "cable_bus"),
                BlockEntityType.Builder.<CableBusBlockEntity>of((pos, state) -> new CableBusBlockEntity(type[0], pos, state), CABLE_BUS).build(null));
        CABLE_BUS.setBlockEntity(CableBusBlockEntity.class, type[0], null, null);
    }

    private AEBlocks() {
    }

    private static <T extends Block> T register(String id, T block) {
        ResourceLocation name = ResourceLocation.fromNamespaceAndPath("ae2", id);
        Registry.register(BuiltInRegistries.BLOCK, name, block);
        Registry.register(BuiltInRegistries.ITEM, name, new BlockItem(block, new Item.Properties()));
        return block;
    }
}
