// Stand-in for Synaxis's WeldConstraintService: welds the Sable sub-levels of two blocks where they are, as Synaxis's
// weld tool does on the two blocks it is used on, with a fixed constraint whose key tells it is a weld.
package com.verr1.synaxis.compat.sableblueprint.weld;

import com.verr1.synaxis.foundation.physics.SynaxisPhysics;
import com.verr1.synaxis.foundation.physics.constraint.ConstraintKey;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import java.util.UUID;

public final class WeldConstraintService {
    private static final String SERVICE = "weld";

    private WeldConstraintService() {
    }

    public static boolean isWeldKey(ConstraintKey key) {
        return SERVICE.equals(key.service());
    }

    /** Welds the sub-levels that hold the two blocks; null (nothing welded) unless they are two different sub-levels. */
    public static ConstraintKey weld(ServerLevel level, BlockPos first, BlockPos second) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        LevelPlot a = container.getPlot(new ChunkPos(first));
        LevelPlot b = container.getPlot(new ChunkPos(second));
        if (a == null || b == null || a == b) {
            return null;
        }
        ConstraintKey key = new ConstraintKey(SERVICE, UUID.randomUUID());
        SynaxisPhysics.constraintGraph().declare(level, key, (ServerSubLevel) a.getSubLevel(), (ServerSubLevel) b.getSubLevel());
        return key;
    }

    /** Breaks the weld. */
    public static void unweld(ConstraintKey key) {
        SynaxisPhysics.constraintGraph().remove(key);
    }
}
