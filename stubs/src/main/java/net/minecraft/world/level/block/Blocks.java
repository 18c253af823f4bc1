// Stand-in for Minecraft's Blocks: the few vanilla blocks the parts and their tests use.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().replaceable().noCollission().air()));
    public static final Block STONE = register("stone", new Block(Properties.of().mapColor(MapColor.STONE).strength(1.5f, 6)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().mapColor(MapColor.WATER).replaceable().noCollission()));
    public static final Block SUGAR_CANE = register("sugar_cane", new SugarCaneBlock(Properties.of().mapColor(MapColor.PLANT).noCollission().randomTicks().instabreak()));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().mapColor(MapColor.STONE).strength(-1, 3600000)));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new PoweredBlock(Properties.of().mapColor(MapColor.STONE).strength(5, 6)));
    public static final Block DISPENSER = register("dispenser", new DispenserBlock(Properties.of().mapColor(MapColor.STONE).strength(3.5f, 3.5f)));

    static {
        for (DyeColor color : DyeColor.values()) {
            // These wool blocks keep the default stone sound and no map colour, whereas
            // Minecraft's wool uses the wool sound and the dye's colour.
            register(color.getName() + "_wool", new Block(Properties.of().strength(0.8f, 0.8f)));
        }
    }

    private Blocks() {
    }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, id, block);
    }
}
