// Stand-in for Draconic Evolution's TileReactorStabilizer: a stabilizer, which serves the reactor core in line with it.
package com.brandon3055.draconicevolution.blocks.reactor.tileentity;

import com.brandon3055.draconicevolution.init.DEContent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class TileReactorStabilizer extends BlockEntity {
    public TileReactorStabilizer(BlockPos pos, BlockState state) {
        super(DEContent.TILE_REACTOR_STABILIZER.get(), pos, state);
    }

    /** The reactor core within 16 blocks in a straight line from the stabilizer, or null. */
    public TileReactorCore tryGetCore() {
        // Scans every side; Draconic Evolution's stabilizer uses the core it is bound to.
        for (Direction direction : Direction.values()) {
            for (int distance = 1; distance <= 16; distance++) {
                if (level.getBlockEntity(worldPosition.relative(direction, distance)) instanceof TileReactorCore core) {
                    return core;
                }
            }
        }
        return null;
    }
}
