package com.evritro;

import com.evritro.block.ModBlocks;
import com.evritro.item.ModCreativeTabs;
import com.evritro.item.ModItems;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

/**
 * Mod entry: hands the block, item and tab registers to the mod bus.
 */
@Mod("evritro")
public class Evritro {
    /**
     * All three registers go on the mod bus here; without that, their entries are never
     * registered.
     */
    public Evritro(IEventBus modBus) {
        ModBlocks.BLOCKS.register(modBus);
        ModItems.ITEMS.register(modBus);
        ModCreativeTabs.CREATIVE_MODE_TABS.register(modBus);
    }
}
