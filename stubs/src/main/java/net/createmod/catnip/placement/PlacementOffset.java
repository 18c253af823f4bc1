// Stand-in for Catnip's PlacementOffset: where a placement helper would place, or that it can't.
package net.createmod.catnip.placement;

import net.minecraft.core.BlockPos;

public class PlacementOffset {
    private final boolean success;
    private final BlockPos pos;

    private PlacementOffset(boolean success, BlockPos pos) {
        this.success = success;
        this.pos = pos;
    }

    public static PlacementOffset fail() {
        return new PlacementOffset(false, null);
    }

    public static PlacementOffset success(BlockPos pos) {
        return new PlacementOffset(true, pos);
    }

    public boolean isSuccessful() {
        return success;
    }

    public BlockPos getBlockPos() {
        return pos;
    }
}
