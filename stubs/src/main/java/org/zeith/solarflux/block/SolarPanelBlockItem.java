// Stand-in for Solar Flux's SolarPanelBlockItem: the item of a solar panel block.
package org.zeith.solarflux.block;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;

public class SolarPanelBlockItem extends BlockItem {
    public SolarPanelBlockItem(Block block, Properties properties) {
        super(block, properties);
    }
}
