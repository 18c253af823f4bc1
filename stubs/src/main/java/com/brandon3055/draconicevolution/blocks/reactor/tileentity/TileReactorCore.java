// Stand-in for Draconic Evolution's TileReactorCore: a reactor core with its fuel, fresh (reactable) and spent (converted).
package com.brandon3055.draconicevolution.blocks.reactor.tileentity;

import com.brandon3055.brandonscore.lib.datamanager.ManagedDouble;
import com.brandon3055.draconicevolution.init.DEContent;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class TileReactorCore extends BlockEntity {
    /**
     * Unlike Draconic Evolution's core, nothing here burns or converts fuel.
     */
    public final ManagedDouble reactableFuel = new ManagedDouble(0);
    public final ManagedDouble convertedFuel = new ManagedDouble(0);

    public TileReactorCore(BlockPos pos, BlockState state) {
        super(DEContent.TILE_REACTOR_CORE.get(), pos, state);
    }
}
