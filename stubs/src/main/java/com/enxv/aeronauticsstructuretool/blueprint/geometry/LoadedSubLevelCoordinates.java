// Stand-in for the structure toolgun's LoadedSubLevelCoordinates: a blueprint position in a pasted sub-level's plot.
package com.enxv.aeronauticsstructuretool.blueprint.geometry;

import com.enxv.aeronauticsstructuretool.blueprint.model.LoadedSubLevel;
import net.minecraft.core.BlockPos;

public final class LoadedSubLevelCoordinates {
    private LoadedSubLevelCoordinates() {
    }

    /** Saved positions count from the plot's centre block. */
    public static BlockPos toGlobalBlockPos(LoadedSubLevel loaded, BlockPos savedPosition) {
        return loaded.subLevel().getPlot().getCenterBlock().offset(savedPosition);
    }
}
