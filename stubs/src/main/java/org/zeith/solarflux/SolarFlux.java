// Stand-in for the Solar Flux mod's main class: registers the solar panel blocks (tiers 1 and 2) with their items, and upgrade items.
package org.zeith.solarflux;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;
import org.zeith.solarflux.block.SolarPanelBlockItem;

import java.util.List;

@Mod("solarflux")
public class SolarFlux {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("solarflux");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("solarflux");

    public SolarFlux(IEventBus modBus) {
        for (int tier = 1; tier <= 2; tier++) {
            // Plain blocks here, with no panel behaviour or block entity, unlike the mod's solar
            // panels.
            DeferredBlock<Block> panel = BLOCKS.register("sp_" + tier, () -> new Block(BlockBehaviour.Properties.of()));
            ITEMS.register("sp_" + tier, () -> new SolarPanelBlockItem(panel.get(), new Item.Properties()));
        }
        for (String upgrade : List.of("efficiency", "capacity")) {
            ITEMS.register(upgrade + "_upgrade", () -> new Item(new Item.Properties()));
        }
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }
}
