// Stand-in for Sable's BlockSubLevelLiftProvider: a block (such as a sail) that gives lift and drag to the sub-level carrying it.
package dev.ryanhcode.sable.api.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockSubLevelLiftProvider {
    Direction sable$getNormal(BlockState state);

    double sable$getParallelDragScalar();

    double sable$getDirectionlessDragScalar();
}
